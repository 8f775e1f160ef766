package com.galbevel.RCTestTool.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import ridecontrol.RideControl;

/**
 * The plug-in's start, with this class playing Unity's part against one ride-control stand-in.
 * Each message that reaches Unity is printed as it arrives ("UnitySendMessage ..."). Run it with
 * mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private static final String BIKE = "C4:64:E3:00:00:01";

    @Test
    public void play() throws Exception {
        new UnityHost();
        RideControl bike = new RideControl(BIKE, "E-Bike");
        bike.folder(1, 2).add(new RideControl.TrackerFile("a ride the bike recorded".getBytes()));
        UnityPlugins.Init();
        UnityPlugins.StartScan();
        UnityHost.idle(200);
        UnityPlugins.StopScan();
        UnityPlugins.Connect(BIKE);
        UnityHost.idle(100);
        UnityPlugins.SendData(BIKE, "A5,21,01,02,03,04,05,06,07,08,09,0A,0B,0C,0D,0E,0F,10,01,00", "01");
        UnityHost.idle(100);
        File tracker = File.createTempFile("tracker", ".bin");
        UnityPlugins.GetTrackerFile(BIKE, tracker.getPath(), 1, 2, 0);
        UnityHost.idle(3000);
        System.out.println("Tracker file saved to " + tracker + ": " + new String(Files.readAllBytes(tracker.toPath())));
        UnityPlugins.Disconnect(BIKE);
        UnityHost.idle(100);
    }
}
