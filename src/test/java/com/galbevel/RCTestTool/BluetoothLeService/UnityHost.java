package com.galbevel.RCTestTool.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Unity's part for tests and the example: an activity as UnityPlayer.currentActivity, the
 * user granting what the plug-in asks for, and the plug-in loaded anew. It reads the messages
 * that reach Unity from the lines that the Unity stand-in prints.
 */
final class UnityHost {
    private static final String PREFIX = "UnitySendMessage UnityPlugins# ";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final Activity activity;

    UnityHost() throws Exception {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }
        }, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.MANAGE_EXTERNAL_STORAGE, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UnityPlayer.currentActivity = activity;
        // Unity loads the plug-in once per game; each test is a new game.
        Field player = UnityPlugins.class.getDeclaredField("mUnityplayer");
        player.setAccessible(true);
        player.set(null, activity);
        UnityPlugins.mBleService = null;
        UnityPlugins.m_UPDATE_set_L2 = null;
        UnityPlugins.m_UPDATE_set_v1 = null;
        UnityPlugins.m_UPDATE_set_v2 = null;
        UnityPlugins.m_Tracker_get_Single = null;
        UnityPlugins.m_Tracker_write_Single = null;
        UnityPlugins.m_Tracker_get_SyncFile = null;
        UnityPlugins.m_Tracker_write_SyncFile = null;
        BleService.BTDevice_List.clear();
    }

    /** Lets ms pass on the main looper, where Unity's calls, the timers and the Bluetooth answers run. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper's tasks one at a time until done, to act in the middle of a job. */
    static void runUntil(BooleanSupplier done) {
        while (!done.getAsBoolean())
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Unity's calls that find a bike and connect to it. */
    static void findAndConnect(String address) {
        UnityPlugins.StartScan();
        idle(200);
        UnityPlugins.StopScan();
        UnityPlugins.Connect(address);
        idle(100);
    }

    /** The messages that Unity got for one method, in order. */
    List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith(PREFIX + method + " "))
                found.add(line.substring(PREFIX.length() + method.length() + 1));
        }
        return found;
    }
}
