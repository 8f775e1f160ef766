/*
 * Downloads one file from a ride-control device over BLE in 13-byte pages, checks it against a
 * CRC32 sent by the device, and writes it to a path. Start_get_Single sends a 0x89 info request.
 * The 0x89 reply fixes the byte count, the page count and the expected CRC, builds CheckList, and
 * starts a 500 ms polling loop on the handler. RequestFileData asks for pages in runs of up to 20,
 * and BLE_receive stores each 0x8A reply in CheckList by page index. Once every run has been sent,
 * missing pages are requested one at a time every 100 ms; when none are missing, Step 2 joins the
 * pages, checks the CRC and saves. All transfer state is static, so every instance shares one
 * transfer, and cancel clears it.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

public class Tracker_get_Single {
    private static final String TAG = "Tracker_get_Single";

    private TrackerEvent mTrackerEvent = null;
    private final Handler handler;

    /**
     * Gates BLE_receive: replies are ignored unless Start_get_Single has run and cancel has not
     * run since.
     */
    private static boolean get_flag = false;
    private static String mAddress = "";
    private static String mSavePath = "";
    private static int mRootDir = 0;
    private static int mChildDir = 2;
    private static int mFileIndex = 0;
    private static CRC32 mCrc32 = null;

    /**
     * Sent in byte 0 of each outgoing frame; callers read it through GetRollingCode and then
     * increment it.
     */
    private static int rollingCode = 0;

    private static int TotalPages = 0;
    /**
     * Set as a side effect of GetTotalPages and later used by GetAllContent to trim the last page.
     */
    private static int TotalBytes = 0;
    private static byte FileIndex = 0;

    /**
     * One entry per page, indexed by page number; null before the 0x89 reply and after cancel,
     * which makes BLE_receive drop 0x8A replies.
     */
    private static PageInfo[] CheckList;

    /**
     * Expected CRC32 of the whole file as sent by the device, compared in Step 2 with the CRC32 of
     * the joined pages.
     */
    private static long CRC32Cache = 0;

    /**
     * pageContent starts as 13 zero bytes and is replaced by the payload of a 0x8A reply; received
     * marks whether that page has arrived.
     */
    private class PageInfo {
        boolean received = false;
        byte fileIndex;
        int pageIndex;
        byte[] pageContent = new byte[13];
    }


    public Tracker_get_Single(TrackerEvent event) {
        // The no-argument Handler binds to the Looper of the constructing thread, so
        // RequestFileData runs on that thread.
        handler = new Handler();

        mCrc32 = new CRC32();

        mTrackerEvent = event;
    }

    public void Start_get_Single(String address, String savePath, int RootDir, int ChildDir, int FileIndex) {
        get_flag = true;
        rollingCode = 0;
        mAddress = address;
        mSavePath = savePath;
        mRootDir = RootDir;
        mChildDir = ChildDir;
        mFileIndex = FileIndex;

        mTrackerEvent.TrackerMsg(address, "Starting get Tracker file.");

        Step(mAddress, 0);
    }

    public void BLE_receive(String address, byte[] datas) {
        if (get_flag == true) {
            // Dropping frames shorter than 20 bytes keeps the reads below, up to index 18 for page
            // content, inside the array.
            if (datas.length < 20)
                return;

            // A device error shows byte 2 and bytes 4:3 in hex and ends the transfer; the checks
            // below cannot match because byte 1 is 0x80.
            if (datas[1] == (byte) 0x80) {
                mTrackerEvent.TrackerError(address, String.format("Get esim Fail :%02X, %02X%02X", (datas[2] & 0xFF), (datas[4] & 0xFF), (datas[3] & 0xFF)));
                cancel();
            }

            // get file info
            if (datas[1] == (byte) 0x89) {
                FileIndex = datas[2];
                // Size bytes arrive low byte first in 3..5; for example 0x00, 0x01, 0x00 gives 256
                // bytes and so 20 pages.
                TotalPages = GetTotalPages(datas[5], datas[4], datas[3]);

                // A fresh checklist per info reply marks every page as not received.
                CheckList = new PageInfo[TotalPages];  // construct the checklist
                for (int i = 0; i < CheckList.length; i++) {
                    CheckList[i] = new PageInfo();
                }

                // CRC bytes 6..9 are also low byte first; 0x78, 0x56, 0x34, 0x12 gives 0x12345678.
                // Long.parseLong keeps values above the int range positive.
                CRC32Cache = Long.parseLong(String.format("%02X%02X%02X%02X", datas[9] & 0xFF, datas[8] & 0xFF, datas[7] & 0xFF, datas[6] & 0xFF), 16);

                mTrackerEvent.TrackerMsg(address, "Get File index(" + FileIndex + ") and total pages :" + TotalPages);
                Step(address, 1);
            }

            // save the received data
            if ((datas[1] == (byte) 0x8A)) {
                // Page index is low byte first in bytes 3..5.
                int pageindex = GetPageIndexInt(datas[5], datas[4], datas[3]);

                // Replies before the info reply, or with an index outside the page count, are
                // dropped instead of throwing.
                if (CheckList == null || pageindex < 0 || pageindex >= CheckList.length)
                    return;

                // A repeated page simply overwrites the earlier copy.
                CheckList[pageindex].received = true;
                CheckList[pageindex].fileIndex = datas[2];
                CheckList[pageindex].pageIndex = pageindex;
                CheckList[pageindex].pageContent = Parse8AContent(datas);
            }
        }
    }

    private void Step(String address, int STEP) {
        switch (STEP) {
            case 0: {
                //get file info
                //cmd:0x89
                byte[] send_byte = new byte[20];

                // GetRollingCode may wrap the counter to 0 before the increment, so the codes run
                // 0 to 100 and then start again.
                send_byte[0] = GetRollingCode();
                rollingCode++;

                send_byte[1] = (byte) 0x89;
                send_byte[2] = (byte) mRootDir;
                send_byte[3] = (byte) mChildDir;
                send_byte[4] = (byte) mFileIndex;
                send_byte[5] = (byte) 0x01;

                // Byte 19 of every outgoing frame carries UnityPlugins.create_crc over bytes
                // 0..18.
                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);

                BleService.SendToRideControl(address, send_byte);
            }
            break;

            // Only schedules the first poll; RequestFileData reschedules itself until patching is
            // done.
            case 1: {
                //send cmd:0x8A polling ride_control
                handler.postDelayed(RequestFileData, 500);
            }
            break;

            case 2: {
                // Stops any pending poll so no further requests go out while the file is checked
                // and saved.
                handler.removeCallbacks(RequestFileData);

                byte[] AllContent = GetAllContent();

                mCrc32.reset();
                mCrc32.update(AllContent);

                if (mCrc32.getValue() != CRC32Cache) {
                    mTrackerEvent.TrackerError(address, "Fail :CRC32 error.");
                    return;
                }

                if (SaveFile(AllContent, mSavePath) != true) {
                    mTrackerEvent.TrackerError(address, "Fail :Save file error.");
                    return;
                }

                mTrackerEvent.TrackerMsg(address, "Complete.");

                // Clears the shared state only after a successful save.
                cancel();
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
     * Next page to request in the first pass; reset only by cancel.
     */
    private static int pageIndexCounter = 0;

    /**
     * Polls without waiting for replies: each run sends one request frame and reschedules itself.
     */
    Runnable RequestFileData = new Runnable() {
        @Override
        public void run() {
            if (pageIndexCounter < TotalPages) {

                // With 45 pages the runs start at pages 0 and 20 with count 20, then at page 40
                // with count 5.
                if (pageIndexCounter + 20 <= TotalPages) { // request 20 pages data
                    byte[] pid = GetPageIndexBytes(pageIndexCounter);
                    byte[] send_byte = new byte[20];

                    send_byte[0] = GetRollingCode();
                    rollingCode++;

                    send_byte[1] = (byte) 0x8A;
                    send_byte[2] = (byte) mRootDir;
                    send_byte[3] = (byte) mChildDir;
                    send_byte[4] = (byte) mFileIndex;
                    send_byte[5] = pid[0];
                    send_byte[6] = pid[1];
                    send_byte[7] = pid[2];
                    // Byte 8 holds the number of pages requested, starting at the index in bytes
                    // 5..7.
                    send_byte[8] = (byte) 20;

                    send_byte[19] = UnityPlugins.create_crc(send_byte, 19);

                    BleService.SendToRideControl(mAddress, send_byte);

                    pageIndexCounter += 20;
                    UpdateProcess();
                    handler.postDelayed(RequestFileData, 500);

                } else if (pageIndexCounter + 20 > TotalPages) { //request the remaining pages data
                    byte[] pid = GetPageIndexBytes(pageIndexCounter);
                    int amount = TotalPages - pageIndexCounter;
                    byte[] send_byte = new byte[20];

                    send_byte[0] = GetRollingCode();
                    rollingCode++;

                    send_byte[1] = (byte) 0x8A;
                    send_byte[2] = (byte) mRootDir;
                    send_byte[3] = (byte) mChildDir;
                    send_byte[4] = (byte) mFileIndex;
                    send_byte[5] = pid[0];
                    send_byte[6] = pid[1];
                    send_byte[7] = pid[2];
                    send_byte[8] = (byte) amount;

                    send_byte[19] = UnityPlugins.create_crc(send_byte, 19);

                    BleService.SendToRideControl(mAddress, send_byte);

                    pageIndexCounter += amount;
                    UpdateProcess();
                    // After the last run the counter equals TotalPages, so the next run enters the
                    // patch branch.
                    handler.postDelayed(RequestFileData, 500);
                }
            } else {
                // Check lost data - package index
                PageInfo info = GetNextPatchInfo();

                // No missing page is left, so the loop ends and the file is assembled.
                if (info == null) {
                    handler.removeCallbacks(RequestFileData);
                    mTrackerEvent.TrackerMsg(mAddress, "Patching finished.");
                    Step(mAddress, 2);
                    return;
                }

                // Requests only the first missing page, with count 1, and asks again on each run
                // until its reply is stored.
                byte[] pid = GetPageIndexBytes(info.pageIndex);

                byte[] send_byte = new byte[20];

                send_byte[0] = GetRollingCode();
                rollingCode++;

                send_byte[1] = (byte) 0x8A;
                send_byte[2] = (byte) mRootDir;
                send_byte[3] = (byte) mChildDir;
                send_byte[4] = (byte) mFileIndex;

                send_byte[5] = pid[0];
                send_byte[6] = pid[1];
                send_byte[7] = pid[2];
                send_byte[8] = (byte) 1;

                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);

                BleService.SendToRideControl(mAddress, send_byte);

                mTrackerEvent.TrackerMsg(mAddress, "Patching data.");
                handler.postDelayed(RequestFileData, 100);
            }
        }
    };

    /**
     * Restores the field defaults, including mChildDir back to 2, and stops any pending poll.
     */
    public void cancel() {
        get_flag = false;
        mAddress = "";
        mSavePath = "";
        mRootDir = 0;
        mChildDir = 2;
        mFileIndex = 0;
        rollingCode = 0;

        TotalPages = 0;
        TotalBytes = 0;
        pageIndexCounter = 0;

        FileIndex = 0;
        CheckList = null;
        CRC32Cache = 0;

        handler.removeCallbacks(RequestFileData);
    }

    /**
     * Returns the counter unchanged unless it exceeds 100, in which case it first resets to 0; for
     * example 101 becomes 0, and the caller's increment makes it 1.
     */
    private static byte GetRollingCode() {
        if (rollingCode == 0)
            return (byte) rollingCode;
        else {
            if (rollingCode > 100)
                rollingCode = 0;

            return (byte) rollingCode;
        }
    }

    /**
     * Parses the three bytes as a 24-bit count and rounds the page count up; 256 bytes gives 256 /
     * 13 = 19 remainder 9, so 20 pages.
     */
    private static int GetTotalPages(byte hi, byte med, byte lo) {
        TotalBytes = Integer.parseInt(String.format("%02X%02X%02X", (hi & 0xFF), (med & 0xFF), (lo & 0xFF)), 16);
        int page = TotalBytes / 13;
        if (TotalBytes % 13 > 0) {
            page++;
        }

        return page;
    }

    // page index as 3 bytes, low byte first
    private static byte[] GetPageIndexBytes(int pageindex) {
        // Masks to 24 bits, so 0x012345 gives {0x45, 0x23, 0x01}.
        String str = String.format("%06X", pageindex & 0xFFFFFF);
        byte result[] = new byte[3];
        result[0] = (byte) Integer.parseInt(String.format("%c%c", str.charAt(4), str.charAt(5)), 16);
        result[1] = (byte) Integer.parseInt(String.format("%c%c", str.charAt(2), str.charAt(3)), 16);
        result[2] = (byte) Integer.parseInt(String.format("%c%c", str.charAt(0), str.charAt(1)), 16);

        return result;
    }

    private static int GetPageIndexInt(byte hi, byte med, byte lo) {
        return Integer.parseInt(String.format("%02X%02X%02X", (hi & 0xFF), (med & 0xFF), (lo & 0xFF)), 16);
    }

    private void UpdateProcess() {
        // Integer percent of pages requested, not received; with 45 pages the first run reports 20
        // * 100 / 45 = 44%.
        mTrackerEvent.TrackerMsg(mAddress, "Transport process :" + (pageIndexCounter * 100) / TotalPages + "%");
    }

    /**
     * Writes pageIndex here because entries never received still hold the default 0, and the
     * caller encodes the request from it.
     */
    private PageInfo GetNextPatchInfo() {
        for (int i = 0; i < CheckList.length; i++) {
            if (CheckList[i].received == false) {
                CheckList[i].pageIndex = i;
                return CheckList[i];
            }
        }
        return null;
    }

    private static byte[] Parse8AContent(byte[] raw) {
        byte[] result = new byte[13];
        for (int i = 0; i < 13; i++) {
            // Payload is bytes 6..18 of the 20-byte reply.
            result[i] = raw[i + 6];
        }
        return result;
    }

    private static byte[] GetAllContent() {
        byte[] result = new byte[0];
        for (PageInfo info : CheckList) {
            // Only the last page is trimmed, to TotalBytes % 13 bytes; for 256 bytes it keeps 9,
            // giving 19 * 13 + 9 = 256. If the size is a multiple of 13 it is kept whole.
            if ((info.pageIndex == TotalPages - 1) && (TotalBytes % 13) > 0) {
                int validNum = TotalBytes % 13;
                byte[] validData = new byte[validNum];
                for (int i = 0; i < validNum; i++)
                    validData[i] = info.pageContent[i];

                result = CombineBytes(result, validData);
            } else
                result = CombineBytes(result, info.pageContent);
        }

        return result;
    }

    private static byte[] CombineBytes(byte[] arr1, byte[] arr2) {
        // copyOf zero-pads to the combined length, and arraycopy then fills the tail with arr2.
        byte[] joinedArray = Arrays.copyOf(arr1, arr1.length + arr2.length);
        System.arraycopy(arr2, 0, joinedArray, arr1.length, arr2.length);
        return joinedArray;
    }

    private static boolean SaveFile(byte[] content, String filePath) {
        try {
            File file = new File(filePath);

            if (file.exists() == false)
                file.createNewFile();

            // FileOutputStream replaces any existing content of the file.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(content);
            } finally {
                fos.close();
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "SaveFile Error :" + e.getMessage());
            return false;
        }
    }
}
