/*
 * Checks Init and Destroy against the plug-in's static state. The first test follows one life
 * cycle: Init asks for permissions, builds the helper objects, the Bluetooth adapter and the DFU
 * notification channel, and starts relaying DFU progress broadcasts as DFUStatus; a second Init
 * keeps the same objects, Destroy clears the service and the L2 helper and stops the relay, and a
 * later Init builds new ones while v1 stays. The second test checks that calls Unity makes from
 * its own thread run on the main looper in the order made.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsInitTest {

    /**
     * sendBroadcastSync runs any registered receiver before returning, so the DFUStatus count can
     * be checked right after the call.
     */
    private static void dfuConnecting(Context context, String address) {
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_CONNECTING));
    }

    @Test
    public void initBuildsTheHelpersOnceAndDestroyDropsTheServiceAndTheDfuListener() throws Exception {
        UnityHost unity = new UnityHost();
        UnityPlugins.Init();
        // idle(0) runs what Init queued on the main looper before anything is checked.
        UnityHost.idle(0);

        assertTrue(Arrays.asList(shadowOf(unity.activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.BLUETOOTH_SCAN));
        assertNotNull(UnityPlugins.m_UPDATE_set_v1);
        assertNotNull(UnityPlugins.m_UPDATE_set_v2);
        assertNotNull(UnityPlugins.m_Tracker_get_Single);
        assertNotNull(UnityPlugins.m_Tracker_write_Single);
        assertNotNull(UnityPlugins.m_Tracker_get_SyncFile);
        assertNotNull(UnityPlugins.m_Tracker_write_SyncFile);
        assertNotNull(BleService.BTAdapter);
        NotificationManager notifications = unity.activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));
        dfuConnecting(unity.activity, "AA:BB:CC:DD:EE:01");
        // One progress broadcast becomes one DFUStatus line of address and state.
        assertEquals(Collections.singletonList("AA:BB:CC:DD:EE:01|Connecting"), unity.messages("DFUStatus"));

        BleService service = UnityPlugins.mBleService;
        UPDATE_set_L2 l2 = UnityPlugins.m_UPDATE_set_L2;
        UPDATE_set_v1 v1 = UnityPlugins.m_UPDATE_set_v1;
        // A second Init must reuse the service and the L2 helper rather than build new ones.
        UnityPlugins.Init();
        UnityHost.idle(0);
        assertSame(service, UnityPlugins.mBleService);
        assertSame(l2, UnityPlugins.m_UPDATE_set_L2);

        UnityPlugins.Destroy();
        assertNull(UnityPlugins.mBleService);
        assertNull(UnityPlugins.m_UPDATE_set_L2);
        // After Destroy the broadcast reaches no listener, so DFUStatus keeps its single line.
        dfuConnecting(unity.activity, "AA:BB:CC:DD:EE:02");
        assertEquals(1, unity.messages("DFUStatus").size());

        UnityPlugins.Init();
        UnityHost.idle(0);
        assertNotSame(service, UnityPlugins.mBleService);
        assertNotSame(l2, UnityPlugins.m_UPDATE_set_L2);
        // Only the service and the L2 helper are rebuilt; the v1 helper survives Destroy.
        assertSame(v1, UnityPlugins.m_UPDATE_set_v1);
    }

    @Test
    public void destroyRunsAfterTheCallsUnityMadeBeforeIt() throws Exception {
        new UnityHost();
        UnityPlugins.Init();
        UnityHost.idle(0);
        // Unity calls from its own thread; each call runs later on the UI thread.
        Thread game = new Thread(() -> {
            UnityPlugins.StartScan();
            UnityPlugins.AbortL2();
            UnityPlugins.Destroy();
        });
        // By join the three calls are only queued; idle(0) then runs them on the looper in the
        // order made.
        game.start();
        game.join();
        UnityHost.idle(0);
        // A scan callback still registered shows StartScan ran, while the service and the L2
        // helper were cleared by the Destroy queued after it.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertNull(UnityPlugins.mBleService);
        assertNull(UnityPlugins.m_UPDATE_set_L2);
    }
}
