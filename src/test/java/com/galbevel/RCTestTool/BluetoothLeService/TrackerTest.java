/*
 * Checks the tracker-file calls against a RideControl bike whose folders, chosen by two numbers,
 * hold TrackerFile entries. connect starts the plug-in and connects before every test. The tests
 * call GetTrackerFile, WriteTrackerFile and the unsynced-file pair through UnityPlugins, turn the
 * main looper long enough for the page exchange, and check the TrackerMsg and TrackerError lines
 * Unity got together with the bytes on the bike or on disk. The abort tests note how many writes
 * the bike had received at the abort and expect that count unchanged after the looper runs on.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class TrackerTest {
    private static final String BIKE = "C4:64:E3:00:00:01";
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private UnityHost unity;
    private RideControl bike;

    @Before
    public void connect() throws Exception {
        unity = new UnityHost();
        UnityPlugins.Init();
        bike = new RideControl(BIKE, "E-Bike");
        UnityHost.findAndConnect(BIKE);
    }

    /**
     * Seeding Random with the size gives each size the same content on every run, so a failure
     * repeats.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private List<String> trackerMessages() {
        return unity.messages("TrackerMsg");
    }

    @Test
    public void getTrackerFileSavesExactlyTheBikesBytes() throws Exception {
        // The two files sit at indexes 0 and 1 of folder (1, 2); GetTrackerFile's last argument
        // chooses between them.
        byte[] large = bytes(300), small = bytes(7);
        bike.folder(1, 2).add(new RideControl.TrackerFile(large));
        bike.folder(1, 2).add(new RideControl.TrackerFile(small));
        File first = new File(dir.getRoot(), "first.bin"), second = new File(dir.getRoot(), "second.bin");

        UnityPlugins.GetTrackerFile(BIKE, first.getPath(), 1, 2, 0);
        UnityHost.idle(3000);
        assertTrue(trackerMessages().contains(BIKE + "|Get File index(0) and total pages :24"));
        assertTrue(trackerMessages().contains(BIKE + "|Patching finished."));
        assertEquals(BIKE + "|Complete.", trackerMessages().get(trackerMessages().size() - 1));
        // The saved file must match exactly, so a partly filled last page may not add bytes.
        assertArrayEquals(large, Files.readAllBytes(first.toPath()));

        UnityPlugins.GetTrackerFile(BIKE, second.getPath(), 1, 2, 1);
        UnityHost.idle(3000);
        assertArrayEquals(small, Files.readAllBytes(second.toPath()));
    }

    @Test
    public void getTrackerFileReportsAFileTheBikeLacksAndAbortStopsTheRequests() {
        bike.folder(1, 2).add(new RideControl.TrackerFile(bytes(1300)));
        String save = new File(dir.getRoot(), "file.bin").getPath();

        // Asks for index 4 of a folder holding one file; TrackerError must get exactly this one
        // line.
        UnityPlugins.GetTrackerFile(BIKE, save, 1, 2, 4);
        UnityHost.idle(1000);
        assertEquals(Arrays.asList(BIKE + "|Get esim Fail :89, 0001"), unity.messages("TrackerError"));

        UnityPlugins.GetTrackerFile(BIKE, save, 1, 2, 0);
        // 600 ms is not enough for the 1300-byte file, so the abort comes while pages are still
        // being requested.
        UnityHost.idle(600);
        UnityPlugins.AbortGetTrackerFile();
        int sent = bike.received.size();
        UnityHost.idle(3000);
        assertEquals(sent, bike.received.size());
        // An aborted get leaves no file at the save path.
        assertFalse(new File(save).exists());
    }

    @Test
    public void writeTrackerFileLeavesTheSameBytesOnTheBike() throws Exception {
        byte[] content = bytes(31);
        File file = dir.newFile("ride.fit");
        Files.write(file.toPath(), content);

        // The 31 bytes go to folder (3, 4), whose first entry must then hold them exactly.
        UnityPlugins.WriteTrackerFile(BIKE, file.getPath(), 3, 4);
        UnityHost.idle(5000);
        List<String> said = trackerMessages();
        assertEquals(BIKE + "|Complete write file.", said.get(said.size() - 1));
        assertTrue(said.containsAll(Arrays.asList(BIKE + "|Patching finished.", BIKE + "|Start verify.")));
        assertArrayEquals(content, bike.folder(3, 4).get(0).bytes);

        // An empty file still runs through to Complete write file. and leaves an empty second
        // entry on the bike.
        File empty = dir.newFile("empty.fit");
        UnityPlugins.WriteTrackerFile(BIKE, empty.getPath(), 3, 4);
        UnityHost.idle(5000);
        assertEquals(BIKE + "|Complete write file.", trackerMessages().get(trackerMessages().size() - 1));
        assertEquals(0, bike.folder(3, 4).get(1).bytes.length);
    }

    @Test
    public void writeTrackerFileFailsOnAnUnreadablePathAndAbortStopsThePages() throws Exception {
        // A path with no file behind it fails with a read error and nothing is written.
        UnityPlugins.WriteTrackerFile(BIKE, new File(dir.getRoot(), "missing.fit").getPath(), 3, 4);
        UnityHost.idle(1000);
        assertEquals(Arrays.asList(BIKE + "|Fail :File read error."), unity.messages("TrackerError"));

        File file = dir.newFile("long.fit");
        // 420 bytes take longer than 300 ms to write, so the abort lands mid-transfer and folder
        // (3, 4) stays empty.
        Files.write(file.toPath(), bytes(14 * 30));
        UnityPlugins.WriteTrackerFile(BIKE, file.getPath(), 3, 4);
        UnityHost.idle(300);
        UnityPlugins.AbortWriteTrackerFile();
        int sent = bike.received.size();
        UnityHost.idle(5000);
        assertEquals(sent, bike.received.size());
        assertTrue(bike.folder(3, 4).isEmpty());
    }

    @Test
    public void unsyncedFilesAreListedUntilMarkedSynced() {
        List<RideControl.TrackerFile> folder = bike.folder(1, 2);
        folder.add(new RideControl.TrackerFile(bytes(20)));
        folder.add(new RideControl.TrackerFile(bytes(20)));
        folder.add(new RideControl.TrackerFile(bytes(20)));
        // Marking index 1 synced leaves 0 and 2 unsynced, while the total still counts all three
        // files.
        folder.get(1).synced = true;

        UnityPlugins.GetTrackerUnsyncFiles(BIKE, 1, 2);
        UnityHost.idle(1000);
        assertEquals(Arrays.asList(BIKE + "|Total File :3", BIKE + "|FileIndex :00", BIKE + "|FileIndex :02", BIKE + "|Complete."),
                trackerMessages());

        // Marks index 0 synced, so the second listing names only index 02.
        UnityPlugins.WriteTrackerUnsyncFiles(BIKE, 1, 2, 0);
        UnityHost.idle(1000);
        UnityPlugins.GetTrackerUnsyncFiles(BIKE, 1, 2);
        UnityHost.idle(1000);
        // subList(4, 8) skips the first listing's four lines; its first line is the write's own
        // Complete.
        assertEquals(Arrays.asList(BIKE + "|Complete.", BIKE + "|Total File :3", BIKE + "|FileIndex :02", BIKE + "|Complete."),
                trackerMessages().subList(4, 8));
    }

    @Test
    public void unsyncedFilesOfAFolderOfMoreThan127AreAllWaitedFor() {
        // 150 entries, more than the 127 the test's name sets as the bound.
        for (int i = 0; i < 150; i++)
            bike.folder(1, 2).add(new RideControl.TrackerFile(bytes(20)));

        UnityPlugins.GetTrackerUnsyncFiles(BIKE, 1, 2);
        UnityHost.idle(3000);
        assertEquals(BIKE + "|Total File :150", trackerMessages().get(0));
        // After 3000 ms the listing is still running and has not reported Complete.
        assertFalse(trackerMessages().contains(BIKE + "|Complete."));
        UnityHost.idle(1000);
        // One total line, 150 index lines and one Complete make 152.
        assertEquals(152, trackerMessages().size());
        assertEquals(BIKE + "|Complete.", trackerMessages().get(151));
    }
}
