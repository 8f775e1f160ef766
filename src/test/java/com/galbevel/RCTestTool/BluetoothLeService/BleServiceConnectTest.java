/*
 * Checks the plug-in's connection life cycle against RideControl bikes on Robolectric's simulated
 * Bluetooth: connecting, ignoring an address no bike answers for, disconnecting while the link's
 * report arrives, losing one of two links, and connecting a bike in its bootloader. Each test
 * builds a fresh UnityHost and calls Init, so the plug-in's static state starts empty, and the
 * bikes are created after that. Results are read back in order as the DeviceStateChange messages
 * Unity received, and from the writes each bike recorded in received.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import ridecontrol.RideControl;

@RunWith(RobolectricTestRunner.class)
public class BleServiceConnectTest {
    private static final String BIKE = "C4:64:E3:00:00:01";
    private UnityHost unity;
    private RideControl bike;

    @Before
    public void startThePlugin() throws Exception {
        unity = new UnityHost();
        UnityPlugins.Init();
        bike = new RideControl(BIKE, "E-Bike");
    }

    @Test
    public void connectSetsUpTheBikeAndDisconnectClosesTheLink() {
        // After a connect, the bike's first received write is the three bytes 0, 1, 2, and the
        // reconnect below expects that same write again.
        UnityHost.findAndConnect(BIKE);
        assertEquals(Collections.singletonList(BIKE + "|Connected"), unity.messages("DeviceStateChange"));
        assertArrayEquals(new byte[]{0, 1, 2}, bike.received.get(0));

        // No bike answers for this address, so after 100 ms there is still only the one Connected
        // message.
        UnityPlugins.Connect("C4:64:E3:00:00:09");
        UnityHost.idle(100);
        assertEquals(1, unity.messages("DeviceStateChange").size());

        UnityPlugins.Disconnect(BIKE);
        UnityHost.idle(100);
        assertEquals(Arrays.asList(BIKE + "|Connected", BIKE + "|Disconnect"), unity.messages("DeviceStateChange"));

        // Reconnecting after Disconnect adds a third state message and a second set-up write,
        // which shows a closed link can be opened again.
        UnityPlugins.Connect(BIKE);
        UnityHost.idle(100);
        assertEquals(BIKE + "|Connected", unity.messages("DeviceStateChange").get(2));
        assertEquals(2, bike.received.size());
        assertArrayEquals(new byte[]{0, 1, 2}, bike.received.get(1));
    }

    @Test
    public void disconnectWithstandsTheLinksReportArrivingWhileItWaits() throws Exception {
        UnityHost.findAndConnect(BIKE);
        BluetoothGatt gatt = BleService.getBLEObj(BIKE).m_BluetoothGatt;
        // On a phone, Disconnect waits on the UI thread while Bluetooth reports the link down on
        // its own thread. Here a thread plays the UI thread, and the test's looper Bluetooth's.
        Throwable[] failed = new Throwable[1];
        // BleService's call runs on this thread instead of being queued on the main looper, so its
        // wait can happen while the looper stands still.
        Thread ui = new Thread(() -> BleService.DisconnectDevice(BIKE));
        ui.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        ui.start();
        // Spins until the thread sits in its timed wait, so the link's report is delivered only
        // once Disconnect is already waiting.
        while (ui.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(1);
        Thread.sleep(100);
        // idle(0) runs the queued Bluetooth callbacks, so the link-down report lands while
        // DisconnectDevice is still waiting.
        UnityHost.idle(0);
        ui.join();
        // The handler above catches any exception on the waiting thread, so a failure shows up
        // here and not as a lost stack trace.
        assertNull(failed[0]);
        assertEquals(Arrays.asList(BIKE + "|Connected", BIKE + "|Disconnect"), unity.messages("DeviceStateChange"));
        // The GATT taken before the disconnect must end closed.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aDroppedLinkClosesOnlyItsOwnGatt() {
        // Seen in the scan but never connected, so it must add no state messages.
        new RideControl("C4:64:E3:00:00:02", "Passing bike");
        RideControl far = new RideControl("C4:64:E3:00:00:03", "Far bike");
        UnityPlugins.StartScan();
        UnityHost.idle(200);
        UnityPlugins.StopScan();
        UnityPlugins.Connect(BIKE);
        UnityPlugins.Connect(far.address);
        UnityHost.idle(100);
        BluetoothGatt near = BleService.getBLEObj(BIKE).m_BluetoothGatt, lost = BleService.getBLEObj(far.address).m_BluetoothGatt;

        // Only far loses its link: it gets one Disconnect, and near's GATT stays open.
        far.dropLink();
        UnityHost.idle(100);
        assertEquals(Arrays.asList(BIKE + "|Connected", far.address + "|Connected", far.address + "|Disconnect"),
                unity.messages("DeviceStateChange"));
        assertTrue(shadowOf(lost).isClosed());
        assertFalse(shadowOf(near).isClosed());
    }

    @Test
    public void aBikeInItsBootloaderConnectsWithoutTheSetUp() {
        // Its advertising, the DFU service and a five-letter name, matches the plug-in's second pattern.
        RideControl boot = new RideControl("C4:64:E3:00:00:04", "DfuTg");
        // With offersService off, the connect still reports Connected, and the empty received list
        // shows no set-up write was sent.
        boot.offersService = false;
        UnityHost.findAndConnect(boot.address);
        assertEquals(Collections.singletonList(boot.address + "|Connected"), unity.messages("DeviceStateChange"));
        assertTrue(boot.received.isEmpty());
    }
}
