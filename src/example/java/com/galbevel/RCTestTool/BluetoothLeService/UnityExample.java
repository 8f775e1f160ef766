package com.galbevel.RCTestTool.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        new RideControl(BIKE, "E-Bike");
        UnityPlugins.Init();
        UnityPlugins.StartScan();
        UnityHost.idle(200);
        UnityPlugins.StopScan();
        UnityPlugins.Connect(BIKE);
        UnityHost.idle(100);
        UnityPlugins.SendData(BIKE, "A5,21,01,02,03,04,05,06,07,08,09,0A,0B,0C,0D,0E,0F,10,01,00", "01");
        UnityHost.idle(100);
        UnityPlugins.Disconnect(BIKE);
        UnityHost.idle(100);
    }
}
