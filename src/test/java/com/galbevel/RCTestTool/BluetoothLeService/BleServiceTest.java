/*
 * Checks scanning and SendData against RideControl bikes. The scan test expects only a bike that
 * advertises the service and has a name to be reported, once, with its RSSI, and StopScan to leave
 * no LE scan callback registered. The SendData test follows a 0x21 frame from Unity's
 * comma-separated hex text to the AES-encrypted bytes the bike receives, and to the encoded and
 * decoded copies that come back to Unity.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ridecontrol.RideControl;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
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
    public void scanReportsEachNamedBikeOnceAndStopScanEndsIt() {
        // A bike without a name and one that does not advertise the service must both stay out of
        // OnReceiveDevice.
        new RideControl("C4:64:E3:00:00:02", null);
        new RideControl("C4:64:E3:00:00:03", "Heart rate").advertisesService = false;
        UnityPlugins.StartScan();
        UnityHost.idle(500);
        // Five hundred ms of scanning still yield a single line, so repeated adverts from one bike
        // are not reported again.
        assertEquals(Collections.singletonList(BIKE + "|E-Bike|-60"), unity.messages("OnReceiveDevice"));

        UnityPlugins.StopScan();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void sendDataEncryptsTheFrameAndUnityGetsItEncodedAndDecoded() {
        UnityHost.findAndConnect(BIKE);
        String frame = "A5,21,01,02,03,04,05,06,07,08,09,0A,0B,0C,0D,0E,0F,10,07,00";
        UnityPlugins.SendData(BIKE, frame, "07");
        UnityHost.idle(100);

        // Bytes 2 to 17 of the written frame must be the 16 payload bytes 1 to 16 encrypted with
        // key 7, the key given as SendData's third argument, and byte 19 must equal create_crc
        // over the first 19 bytes.
        byte[] sent = bike.received.get(bike.received.size() - 1);
        byte[] plain = new byte[16];
        for (int i = 0; i < 16; i++)
            plain[i] = (byte) (i + 1);
        assertArrayEquals(new AES().AES_Encode((byte) 7, plain), Arrays.copyOfRange(sent, 2, 18));
        assertEquals(UnityPlugins.create_crc(sent, 19), sent[19]);
        String decoded = unity.messages("OnReceiveDecodeRawData").get(0);
        // The decoded message repeats the frame's text without its last field.
        assertTrue(decoded, decoded.startsWith(BIKE + "|" + frame.substring(0, frame.length() - 3)));
        String encoded = unity.messages("OnReceiveEncodeRawData").get(unity.messages("OnReceiveEncodeRawData").size() - 1);
        // Splitting on | and , gives the address, A5, 21, then the first payload byte at index 3,
        // which must be sent[2] as two hex digits.
        assertEquals(String.format("%02X", sent[2]), encoded.split("[|,]")[3]);

        UnityPlugins.SendData(BIKE, "FB,11,00", "00");
        UnityHost.idle(100);
        List<String> relayed = unity.messages("OnReceiveEncodeRawData");
        assertEquals(BIKE + "|FB,11,EA", relayed.get(relayed.size() - 2));
        assertTrue(relayed.get(relayed.size() - 1).startsWith(BIKE + "|FC,11,"));

        int written = bike.received.size();
        // A field that is not hex throws in the caller and no frame reaches the bike.
        assertThrows(NumberFormatException.class, () -> UnityPlugins.SendData(BIKE, "A5,XY", "01"));
        UnityHost.idle(100);
        assertEquals(written, bike.received.size());
    }
}
