/*
 * Runs StartDFU and AbortDFU through the Nordic DFU library on Robolectric, with a RideControl
 * bike that has no DFU service. start writes a minimal firmware zip whose manifest names app.bin
 * and app.dat. Each test then plays Android's part by starting the DfuService that StartDFU
 * requested, and turns the main looper while the library works on its own thread, reading
 * DFUStatus and DFUError messages. Both tests end with the library giving up: with an error for
 * the missing service, or with Aborted after AbortDFU.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;
import ridecontrol.RideControl;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    private static final String BIKE = "C4:64:E3:00:00:01";
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private UnityHost unity;
    private String zip;

    @Before
    public void start() throws Exception {
        unity = new UnityHost();
        UnityPlugins.Init();
        new RideControl(BIKE, "E-Bike");
        File file = dir.newFile("fw.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest names the two entries written below, whose contents are only zeros.
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes());
            out.putNextEntry(new ZipEntry("app.dat"));
            out.write(new byte[32]);
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(new byte[1024]);
        }
        zip = file.getPath();
    }

    /** Android's part: the service that StartDFU asked for is started. */
    private void startTheDfuService() {
        // getNextStartedService removes the intent it returns, so a later call sees only services
        // started after this one.
        Intent intent = shadowOf(unity.activity.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), intent.getComponent().getClassName());
        // startCommand hands the intent to the service, after which the library works on the
        // service's own thread, as statusUntil expects.
        Robolectric.buildService(DfuService.class, intent).create().startCommand(0, 1);
    }

    /** Turns the main looper while the library works on its own thread, until it reports an end. */
    private List<String> statusUntil(String end) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time plus 10 ms of real sleep, about 20 s, ending
        // early once the end text appears or any DFUError arrives.
        for (int i = 0; i < 1000 && !String.join(" ", unity.messages("DFUStatus")).contains(end)
                && unity.messages("DFUError").isEmpty(); i++) {
            UnityHost.idle(10);
            Thread.sleep(10);
        }
        return unity.messages("DFUStatus");
    }

    @Test
    public void startDfuReportsStatusAndTheErrorOfABikeWithoutDfu() throws Exception {
        UnityPlugins.StartDFU(BIKE, zip);
        startTheDfuService();
        // The library reports no Connecting for its first connection; it connects, finds no DFU service and leaves.
        List<String> status = statusUntil("|Aborted");
        assertEquals(Arrays.asList(BIKE + "|Disconnecting", BIKE + "|Disconnected"), status);
        List<String> errors = unity.messages("DFUError");
        assertEquals(1, errors.size());
        // The error line carries the library's ERROR_SERVICE_NOT_FOUND code right after the
        // address.
        assertTrue(errors.get(0), errors.get(0).startsWith(BIKE + "|" + DfuBaseService.ERROR_SERVICE_NOT_FOUND + "|"));
    }

    @Test
    public void abortDfuReachesTheRunningServiceAndDoesNothingBeforeAStart() throws Exception {
        // With no DFU running, AbortDFU must not start the service.
        UnityPlugins.AbortDFU();
        UnityHost.idle(100);
        assertNull(shadowOf(unity.activity.getApplication()).getNextStartedService());

        UnityPlugins.StartDFU(BIKE, zip);
        startTheDfuService();
        // Called right after the service starts, so the abort reaches the library while it is
        // running.
        UnityPlugins.AbortDFU();
        List<String> status = statusUntil("|Aborted");
        assertTrue(status.toString(), status.contains(BIKE + "|Aborted"));
    }
}
