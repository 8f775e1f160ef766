/*
 * Checks the three firmware update paths, L2, L1 and V2, against a connected RideControl bike that
 * collects what it receives in firmware and reports a BLE version. connect writes a 600-byte
 * random file as fw.bin before each test. Each update is started through UnityPlugins and the
 * looper turned until its last message; the test then compares L1_UpdateMsg, L2_UpdateMsg and the
 * error lists, and checks the bytes the bike got. The bike's version decides which path refuses
 * it, and the abort tests stop part way and expect no further writes.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import ridecontrol.RideControl;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String BIKE = "C4:64:E3:00:00:01";
    /**
     * A BLE version that L2 and V2 refuse as too old and L1 accepts.
     */
    private static final String OLD_BLE = "20180321004";
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private UnityHost unity;
    private RideControl bike;
    private byte[] content;
    private String bin;

    @Before
    public void connect() throws Exception {
        unity = new UnityHost();
        UnityPlugins.Init();
        bike = new RideControl(BIKE, "E-Bike");
        UnityHost.findAndConnect(BIKE);
        content = new byte[600];
        // Seed 1 keeps the file's content the same on every run.
        new Random(1).nextBytes(content);
        File file = dir.newFile("fw.bin");
        Files.write(file.toPath(), content);
        bin = file.getPath();
    }

    private void assertTheBikeGotTheFile() {
        // Only the first 600 bytes are compared, since the bike may hold more; the L2 test sees
        // 768.
        assertArrayEquals(content, Arrays.copyOf(bike.firmware.toByteArray(), content.length));
    }

    private void abortInTheMiddleStopsThePackets(Runnable abort) {
        // Runs the looper one task at a time until 64 bytes have arrived, so the abort lands while
        // part of the 600-byte file is still unsent.
        UnityHost.runUntil(() -> bike.firmware.size() >= 64);
        abort.run();
        int sent = bike.received.size();
        UnityHost.idle(2000);
        assertEquals(sent, bike.received.size());
        assertTrue(bike.firmware.size() < content.length);
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    /** The update's last message is its completion, and the bike holds the file. */
    private void assertCompleted(List<String> said, String complete) {
        assertTrue(last(said), last(said).startsWith(BIKE + complete));
        assertTheBikeGotTheFile();
    }

    @Test
    public void l2UpdateSendsTheWholeFile() {
        UnityPlugins.StartL2(BIKE, "1A", bin);
        UnityHost.idle(2000);
        List<String> said = unity.messages("L2_UpdateMsg");
        assertEquals(Arrays.asList(BIKE + "|CMD 01 :OK", BIKE + "|CMD 18 :OK", BIKE + "|CMD A1 :OK"), said.subList(0, 3));
        assertTrue(said.contains(BIKE + "|50% 24 48"));
        assertEquals(Arrays.asList(BIKE + "|CMD A2 :Finish", BIKE + "|Complete"), said.subList(said.size() - 2, said.size()));
        // The 600-byte file arrives as 768 bytes, three times 256, and the prefix check covers the
        // file itself.
        assertEquals(3 * 256, bike.firmware.size());
        assertTheBikeGotTheFile();
    }

    @Test
    public void l2UpdateStopsOnAnOldBikeWhereV1CompletesAPathThatIsNoBinAndAbort() {
        // The .txt path produces no L2_UpdateError, since the list checked below holds only the
        // later refusal.
        UnityPlugins.StartL2(BIKE, "1A", bin.replace(".bin", ".txt"));
        UnityHost.idle(500);
        int sent = bike.received.size();
        bike.bleVersion = OLD_BLE;
        UnityPlugins.StartL2(BIKE, "1A", bin);
        UnityHost.idle(500);
        // Exactly one write reaches the old bike before L2 stops with BLE too old.
        assertEquals(sent + 1, bike.received.size());
        assertEquals(Arrays.asList(BIKE + "|Fail :BLE too old"), unity.messages("L2_UpdateError"));
        UnityPlugins.StartL1(BIKE, "1A", bin);
        UnityHost.idle(2000);
        assertCompleted(unity.messages("L1_UpdateMsg"), "|UPDATE Complete :");

        // reset empties the bike's firmware buffer so the abort check counts only this run's
        // bytes.
        bike.firmware.reset();
        bike.bleVersion = "20190402001";
        UnityPlugins.StartL2(BIKE, "1A", bin);
        abortInTheMiddleStopsThePackets(UnityPlugins::AbortL2);
    }

    @Test
    public void v1UpdateRefusesANewBikeWhereV2CompletesAndCompletesOnAnOldOne() {
        // With the bike's default version, L1 refuses it as too new.
        UnityPlugins.StartL1(BIKE, "1A", bin);
        UnityHost.idle(500);
        assertEquals(Arrays.asList(BIKE + "|Fail :BLE too new"), unity.messages("L1_UpdateError"));
        UnityPlugins.StartV2(BIKE, "1A", bin);
        UnityHost.idle(2000);
        assertCompleted(unity.messages("L2_UpdateMsg"), "|OK_UPDATE Complete:");

        bike.bleVersion = OLD_BLE;
        UnityPlugins.StartL1(BIKE, "1A", bin);
        UnityHost.idle(2000);
        List<String> said = unity.messages("L1_UpdateMsg");
        assertTrue(said.containsAll(Arrays.asList(BIKE + "|CMD 01 :OK", BIKE + "|Update2", BIKE + "|UPDATE Per 50% 19 38")));
        assertCompleted(said, "|UPDATE Complete :");
    }

    @Test
    public void v1BluetoothFirmwareUpdateRescansReconnectsAndCompletes() {
        bike.bleVersion = OLD_BLE;
        // With F0, the update drops and restores the link, so DeviceStateChange gains a Disconnect
        // and a second Connected; 10000 ms of looper time covers the rescan.
        UnityPlugins.StartL1(BIKE, "F0", bin);
        UnityHost.idle(10000);
        List<String> said = unity.messages("L1_UpdateMsg");
        assertTrue(said.containsAll(Arrays.asList(BIKE + "|Update v1", BIKE + "|Update2")));
        assertEquals(Arrays.asList(BIKE + "|Connected", BIKE + "|Disconnect", BIKE + "|Connected"), unity.messages("DeviceStateChange"));
        assertCompleted(said, "|UPDATE Complete :");
    }

    @Test
    public void v1AbortStopsThePackets() {
        bike.bleVersion = OLD_BLE;
        UnityPlugins.StartL1(BIKE, "1A", bin);
        abortInTheMiddleStopsThePackets(UnityPlugins::AbortL1);
    }

    @Test
    public void v2UpdateCompletesOnANewBikeAndRefusesAnOldOneWhereV1Completes() {
        UnityPlugins.StartV2(BIKE, "1A", bin);
        UnityHost.idle(2000);
        List<String> said = unity.messages("L2_UpdateMsg");
        assertTrue(said.containsAll(Arrays.asList(BIKE + "|CMD 01 :OK", BIKE + "|Updata2 v2", BIKE + "|UPDATE 50% 24 48", BIKE + "|Step4")));
        assertCompleted(said, "|OK_UPDATE Complete:");

        bike.bleVersion = OLD_BLE;
        UnityPlugins.StartV2(BIKE, "1A", bin);
        UnityHost.idle(500);
        assertEquals(Arrays.asList(BIKE + "|Fail :BLE too old"), unity.messages("L2_UpdateError"));
        UnityPlugins.StartL1(BIKE, "1A", bin);
        UnityHost.idle(2000);
        assertCompleted(unity.messages("L1_UpdateMsg"), "|UPDATE Complete :");
    }

    @Test
    public void v2UpdateResendsAGroupTheBikeFoundBadWithTheFilesBytes() {
        UnityPlugins.StartV2(BIKE, "1A", bin);
        UnityHost.idle(2000);
        // Clears the first run's bytes so the resent run must rebuild the whole file.
        bike.firmware.reset();
        // With badGroup 0, the update logs one Fail UPDATE error and resends, yet still completes
        // with the file intact.
        bike.badGroup = 0;
        UnityPlugins.StartV2(BIKE, "1A", bin);
        UnityHost.idle(2000);
        assertTrue(unity.messages("L2_UpdateError").get(0).startsWith(BIKE + "|Fail UPDATE error"));
        assertCompleted(unity.messages("L2_UpdateMsg"), "|OK_UPDATE Complete:");
    }

    @Test
    public void eachUpdateReportsAFileItCannotOpenAndSendsNothing() {
        String missing = new File(dir.getRoot(), "missing.bin").getPath();
        int sent = bike.received.size();
        // All three start together and none sends a packet; in call order, L2 reports
        // ReadBinFileFail and V2 Fail FileRead on L2_UpdateError, while L1 reports on its own
        // list.
        UnityPlugins.StartL2(BIKE, "1A", missing);
        UnityPlugins.StartL1(BIKE, "1A", missing);
        UnityPlugins.StartV2(BIKE, "1A", missing);
        UnityHost.idle(2000);
        assertEquals(sent, bike.received.size());
        assertEquals(Arrays.asList(BIKE + "|ReadBinFileFail", BIKE + "|Fail FileRead"), unity.messages("L2_UpdateError"));
        assertEquals(Arrays.asList(BIKE + "|ReadBinFileFail"), unity.messages("L1_UpdateError"));
    }

    @Test
    public void v2AbortStopsThePackets() {
        UnityPlugins.StartV2(BIKE, "1A", bin);
        abortInTheMiddleStopsThePackets(UnityPlugins::AbortV2);
    }

    @Test
    public void renameGivesTheBikeTheWholeName() {
        // Sets the name field and calls UPDATA_device_name on the helper directly, without a
        // UnityPlugins entry point.
        UnityPlugins.m_UPDATE_set_v2.str_device_name = "E-Bike Road Master 2";
        UnityPlugins.m_UPDATE_set_v2.UPDATA_device_name(BIKE, 0);
        UnityHost.idle(500);
        assertTrue(UnityPlugins.m_UPDATE_set_v2.Device_Name_setting_flag);

        UnityPlugins.StartScan();
        UnityHost.idle(500);
        // A new scan must report the full 20-character name, so it is not cut short on its way to
        // the bike.
        assertEquals(BIKE + "|E-Bike Road Master 2|-60", last(unity.messages("OnReceiveDevice")));
    }
}
