/*
 * Asks a BLE device to sync one file: Start_write_SyncFile stores the directory and file IDs and
 * sends one 0x8B frame. BLE_receive ends the request when the device answers with 0x8B or reports
 * an 0x80 error. State is kept in static fields, so all instances share one request and the event
 * sink of the most recently built instance.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.os.Handler;
import android.util.Log;

public class Tracker_write_SyncFile {

    private static final String TAG = "Tracker_write_SyncFile";
    /**
     * Static, so each new instance replaces the event sink for every instance.
     */
    private static TrackerEvent mTrackerEvent = null;
    private static boolean write_flag = false;
    private static String mAddress = "";
    private static int rollingCode = 0;
    private static int mRootDir = 0;
    private static int mChildDir = 0;
    private static int mFileID = 0;
    private final Handler handler;

    public Tracker_write_SyncFile(TrackerEvent trackerEvent){
        mTrackerEvent = trackerEvent;
        handler = new Handler();
    }

    public void Start_write_SyncFile(String address, int RootDir, int ChildDir, int FileID){
        write_flag = true;
        mAddress = address;

        mRootDir = RootDir;
        mChildDir = ChildDir;
        mFileID = FileID;
        Step(address, 0);
    }

    /**
     * Frames shorter than 20 bytes are dropped; an 0x80 error or an 0x8B reply ends the request,
     * and both cancel.
     */
    public void BLE_receive(String address, byte[] datas){
        if(!write_flag)
            return;

        //Collect single from BLE.
        if(datas.length < 20){
            return;
        }

        //Error state.
        if(datas[1] == (byte)0x80){
            mTrackerEvent.TrackerError(address, String.format("Get esim Fail :%02X, %02X%02X", datas[2] & 0xFF, datas[4] & 0xFF, datas[3] & 0xFF));
            cancel();
        }

        if(datas[1] == (byte)0x8B){
            //Complete sync file.
            mTrackerEvent.TrackerMsg(address, "Complete.");
            cancel();
        }
    }

    private void Step(String address, int STEP){
        switch (STEP){
            case 0:
            {
                byte[] send_byte = new byte[20];
                send_byte[0] = GetRollingCode();
                // Bytes 2–4 carry the root directory, child directory and file ID, bytes 5–6 are
                // fixed at 0x01 and 0x00, and byte 19 holds the UnityPlugins.create_crc value over
                // bytes 0–18.
                send_byte[1] = (byte)0x8B;
                send_byte[2] = (byte)mRootDir;
                send_byte[3] = (byte)mChildDir;
                send_byte[4] = (byte)mFileID;
                send_byte[5] = (byte)0x01;
                send_byte[6] = (byte)0x00;
                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);
                BleService.SendToRideControl(address, send_byte);

                break;
            }

            default:{
                Log.e(TAG, "Error Step :" + STEP);
                mTrackerEvent.TrackerError(address, "Fail :Step Error.");
                cancel();
                break;
            }
        }
    }

    /**
     * Clearing the flag makes later replies ignored; the directory fields keep their values until
     * the next start.
     */
    public void cancel(){
        write_flag = false;
        mAddress = "";
        rollingCode = 0;
        mFileID = 0;
    }

    /**
     * Returns 0 while the counter is 0; otherwise it advances the counter and resets it to 0 once
     * it passes 100.
     */
    private static byte GetRollingCode(){
        if(rollingCode == 0)
            return (byte)rollingCode;

        rollingCode++;
        if(rollingCode > 100)
            rollingCode = 0;

        return (byte)rollingCode;
    }


}
