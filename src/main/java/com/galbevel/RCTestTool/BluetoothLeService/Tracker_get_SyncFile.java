/*
 * Asks a ride-control device over BLE how many files a directory holds, then logs the index of
 * each file it reports. Start_get_SyncFile sends a 0x88 request, and byte 5 of the 0x88 reply
 * gives the file count. Step 1 sends that count in a 0x89 request and arms CMD89_Timeout. Each
 * 0x89 reply whose byte 10 is zero is logged by its byte 2. The listing ends with "Complete." only
 * when the timeout fires, not when a number of replies has arrived; state is static and shared by
 * all instances, and cancel clears it and drops the pending timeout.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.os.Handler;
import android.util.Log;

public class Tracker_get_SyncFile {
    private final static String TAG = "Tracker_get_SyncFile";

    /**
     * Static, so the event passed to the most recently constructed instance receives messages from
     * every instance.
     */
    private static TrackerEvent mTrackerEvent = null;
    private final Handler handler;

    private static boolean get_flag = false;

    private static int rollingCode = 0;
    private static String mAddress = "";

    private static int mRootDir;
    private static int mChildDir;
    /**
     * Held as a signed byte; every read masks it with 0xFF so counts above 127 stay positive.
     */
    private static byte mFileAmount;

    public Tracker_get_SyncFile(TrackerEvent event) {
        mTrackerEvent = event;
        handler = new Handler();
    }

    public void Start_get_SyncFile(String address, int RootDir, int ChildDir) {
        get_flag = true;
        mAddress = address;
        mRootDir = RootDir;
        mChildDir = ChildDir;
        mFileAmount = 0;
        // An earlier listing's timeout must not end this one.
        handler.removeCallbacks(CMD89_Timeout);

        Step(mAddress, 0);
    }

    public void BLE_receive(String address, byte[] datas) {
        if (get_flag == true) {
            // Short frames are dropped before bytes up to index 10 are read.
            if (datas.length < 20)
                return;

            // Error
            if (datas[1] == (byte) 0x80) {
                // A device error shows byte 2 and bytes 4:3 in hex and ends the listing.
                mTrackerEvent.TrackerError(address, String.format("Get esim Fail :%02X, %02X%02X", (datas[2] & 0xFF), (datas[4] & 0xFF), (datas[3] & 0xFF)));
                cancel();
            }

            // get root directory
            if (datas[1] == (byte) 0x88) {
                // Receiving the count is what moves the listing on to the 0x89 request.
                mFileAmount = datas[5];
                mTrackerEvent.TrackerMsg(address, "Total File :" + (mFileAmount & 0xFF));
                Step(address, 1);
            }

            // get file
            if ((datas[1] == (byte) 0x89) && (datas[10] == (byte) 0x00)) {
                // Replies with a nonzero byte 10 are skipped; byte 2 is printed as two hex digits.
                mTrackerEvent.TrackerMsg(address, String.format("FileIndex :%02X", (datas[2] & 0xFF)));
            }
        }
    }

    private void Step(String address, int STEP) {
        switch (STEP) {
            case 0: {
                //send cmd:0x88 get root directory,get how many file in it.
                byte[] send_byte = new byte[20];

                // Returns 0 while rollingCode is 0; the increment and the wrap above 100 apply
                // only once it is nonzero.
                send_byte[0] = GetRollingCode();

                send_byte[1] = (byte) 0x88;
                send_byte[2] = (byte) mRootDir;
                send_byte[3] = (byte) mChildDir;

                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);

                BleService.SendToRideControl(address, send_byte);
            }
            break;

            case 1: {
                //send cmd:0x89 get file
                byte[] send_byte = new byte[20];

                send_byte[0] = GetRollingCode();

                send_byte[1] = (byte) 0x89;
                send_byte[2] = (byte) mRootDir;
                send_byte[3] = (byte) mChildDir;
                send_byte[4] = (byte) 0x00;
                // Byte 4 is 0 and byte 5 carries the file count taken from the 0x88 reply.
                send_byte[5] = mFileAmount;

                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);

                BleService.SendToRideControl(address, send_byte);

                // The wait grows by 20 ms per file on top of 500 ms; for example, 10 files gives
                // 700 ms. The count is unsigned, so 150 files gives 3500 ms.
                handler.postDelayed(CMD89_Timeout, (mFileAmount & 0xFF) * 20 + 500);
            }
            break;

            default: {
                Log.e(TAG, "Error Step :" + STEP);
                mTrackerEvent.TrackerError(address, "Fail :Step Error.");
                cancel();
            }
        }
    }

    /**
     * Completion depends only on time passing, so replies arriving after it fires are ignored once
     * get_flag is cleared.
     */
    Runnable CMD89_Timeout = new Runnable() {
        @Override
        public void run() {
            mTrackerEvent.TrackerMsg(mAddress, "Complete.");
            cancel();
        }
    };

    public void cancel() {
        get_flag = false;
        mAddress = "";
        rollingCode = 0;
        mFileAmount = 0;
        handler.removeCallbacks(CMD89_Timeout);
    }

    private static byte GetRollingCode() {
        if (rollingCode == 0)
            return (byte) rollingCode;
        else {
            rollingCode++;

            if (rollingCode > 100)
                rollingCode = 0;

            return (byte) rollingCode;
        }
    }
}
