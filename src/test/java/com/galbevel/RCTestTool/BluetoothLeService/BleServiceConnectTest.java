package com.galbevel.RCTestTool.BluetoothLeService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import ridecontrol.RideControl;

@RunWith(RobolectricTestRunner.class)
/** Its own class: the plug-in writes its set-up frame once per load, on the first connection. */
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
        UnityHost.findAndConnect(BIKE);
        assertEquals(Collections.singletonList(BIKE + "|Connected"), unity.messages("DeviceStateChange"));
        assertArrayEquals(new byte[]{0, 1, 2}, bike.received.get(0));

        UnityPlugins.Connect("C4:64:E3:00:00:09");
        UnityHost.idle(100);
        assertEquals(1, unity.messages("DeviceStateChange").size());

        UnityPlugins.Disconnect(BIKE);
        UnityHost.idle(100);
        assertEquals(Arrays.asList(BIKE + "|Connected", BIKE + "|Disconnect"), unity.messages("DeviceStateChange"));

        UnityPlugins.Connect(BIKE);
        UnityHost.idle(100);
        assertEquals(BIKE + "|Connected", unity.messages("DeviceStateChange").get(2));
    }
}
