/*
 * Writes a file to a BLE device as 20-byte frames, with each step started by a reply that arrives
 * through BLE_receive. Start_write_Single reads the file, splits it into 14-byte pages and sends
 * an 0x81 clear frame. An accepted 0x81 reply sends the 0x82 header with directories, length and
 * CRC32. A matching 0x82 echo starts a 100 ms loop of 0x83 page frames, and pages not acknowledged
 * by an 0x83 reply are sent again. After that, 0x84 verify frames are sent, each retried every 3
 * s, until the device reports success or an error. Most transfer state lives in static fields
 * shared by all instances; cancel resets it and removes pending callbacks.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;

public class Tracker_write_Single {

    private static final String TAG = "Tracker_write_Single";
    private TrackerEvent mTrackerEvent = null;
    /**
     * Gates BLE_receive: replies are ignored unless a transfer has started and has not been
     * cancelled or completed.
     */
    private static boolean write_flag = false;
    private static String mAddress = "";
    private BufferedInputStream mFileStream = null;
    /**
     * The whole file in memory; its length sets the page count and the length field of the 0x82
     * frame.
     */
    private static byte[] mFileContent = null;
    /**
     * Value for byte 0 of each outgoing frame; callers increment it after GetRollingCode, which
     * wraps it back to 0 once it passes 100.
     */
    private static int rollingCode = 0;
    private static int mRootDir = 0;
    private static int mChildDir = 0;
    private static CRC32 mCrc32 = null;
    /**
     * CRC32 of the whole file content, sent as four little-endian bytes in bytes 8–11 of the 0x82
     * frame.
     */
    private static long crc32Cache = 0;
    /**
     * Page count rounded up: a 30-byte file has 2 full pages plus one page of 2 bytes, so 3.
     */
    private static int mTotalPages = 0;
    /**
     * One entry per page, in index order; 0x83 replies set the received flags, which decide which
     * pages are sent again.
     */
    private static PageInfo[] CheckList;
    /**
     * Copy of the sent 0x82 frame, compared with the device's 0x82 reply.
     */
    private static byte[] m82Cache = null;
    /**
     * Page that the pending 0x84 retry sends again when no 0x84 reply arrives within 3 s.
     */
    private static int patch84_pageCache = 0;
    /**
     * Created with the constructing thread's Looper, so the send loop and the retry timers run on
     * that thread.
     */
    private final Handler handler;

    public Tracker_write_Single(TrackerEvent trackerEvent){
        mTrackerEvent = trackerEvent;
        mCrc32 = new CRC32();
        handler = new Handler();
    }

    /**
     * A new CRC32 is made here so the checksum covers only this file; after the 0x81 frame is
     * sent, every later step is driven by BLE_receive.
     */
    public void Start_write_Single(String address, String filepath, int RootDir, int ChildDir){
        write_flag = true;
        mAddress = address;
        rollingCode = 0;
        mRootDir = RootDir;
        mChildDir = ChildDir;
        mCrc32 = new CRC32();
        mTrackerEvent.TrackerMsg(address, "Starting write Tracker file.");

        //First request file content.
        if(!file_read(address, filepath)){
            // file_read has already reported the error and cancelled.
            return;
        }

        Step(address, 0);
    }

    /**
     * Loads the file with a single read call, computes its CRC32 and builds CheckList. mTotalPages
     * must be set before GetPageContent runs, because that method uses it to find the last page.
     * Any exception is reported, cancels the transfer and returns false.
     */
    private boolean file_read(String address, String filepath){
        try{
            File file_root = new File(filepath);
            mFileStream = new BufferedInputStream(new FileInputStream(file_root));
            mFileContent = new byte[(int)file_root.length()];
            try {
                mFileStream.read(mFileContent, 0, mFileContent.length);
            } finally {
                mFileStream.close();
            }
            mCrc32.update(mFileContent);
            crc32Cache = mCrc32.getValue();
            mTotalPages = mFileContent.length / 14;
            if(mFileContent.length % 14 > 0){
                mTotalPages++;
            }
            CheckList = new PageInfo[mTotalPages];
            Log.e(TAG, "mmmmmmmTotalPages :" + mTotalPages);
            for(int i=0; i<CheckList.length; i++){
                CheckList[i] = new PageInfo();
                CheckList[i].pageIndex = i;
                CheckList[i].pageContent = GetPageContent(i, mFileContent);
            }
            return true;
        }catch (Exception ex){
            Log.e(TAG, "file_read error :" + ex.getMessage());
            mTrackerEvent.TrackerError(address, "Fail :File read error.");
            cancel();
            return false;
        }
    }

    /**
     * Dispatches on the frame type in byte 1. Frames shorter than 20 bytes, and frames that arrive
     * while no transfer is active, are dropped.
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
            // Bytes 3–4 are printed as a 16-bit code, high byte (4) first; no later branch matches
            // byte 1 = 0x80, so no step follows.
            mTrackerEvent.TrackerError(address, String.format("Get esim Fail :%02X, %02X%02X", datas[2] & 0xFF, datas[4] & 0xFF, datas[3] & 0xFF));
            cancel();
        }

        //0x81 callback.
        if(datas[1] == (byte)0x81){
            // Any status other than 1 in byte 2 aborts before the header is sent.
            if(datas[2] != 1){
                //Fail :Error when clear file content.
                mTrackerEvent.TrackerError(address, "Fail :Error when clear 0x81 :" + datas[2]);
                cancel();
                return;
            }

            //Success clear root dir content.
            Step(address, 1);
        }

        //0x82 callback.
        if(datas[1] == (byte)0x82){
            // The reply must repeat the header that was sent; a mismatch aborts before any page
            // goes out.
            if(!Check82Callback(datas)){
                mTrackerEvent.TrackerError(address, "Fail :Error when get 0x82.");
                cancel();
                return;
            }

            mTrackerEvent.TrackerMsg(mAddress, "[82] Confirmed.");
            Step(address, 2);
        }

        //0x83 callback.
        if(datas[1] == (byte)0x83){
            // The page index is in bytes 2–4, low byte first; indices out of range are ignored.
            int pageindex = GetPageIndexInt(datas[4], datas[3], datas[2]);
            if(CheckList == null || pageindex < 0 || pageindex >= CheckList.length){
                return;
            }
            // Pages left unmarked are sent again after the first pass ends.
            CheckList[pageindex].received = true;
        }

        //0x84 verify callback.
        if(datas[1] == (byte)0x84){
            // Any 0x84 reply cancels the pending 3 s retry before the next move is chosen.
            handler.removeCallbacks(Patch84Delay);
            if(datas[2] == 0){
                //Verify Error.
                int pageindex = GetPageIndexInt(datas[5], datas[4], datas[3]);
                Patch84(pageindex);
            }else if(datas[2] == 1){
                //Verify OK.
                Step(address, 4);
            }
            else if(datas[2] == 2){
                //Install error.
                mTrackerEvent.TrackerError(address, "Fail :Install error.");
                cancel();
            }
        }
    }

    Runnable Patch84Delay = new Runnable() {
        @Override
        public void run() {
            Patch84(patch84_pageCache);
        }
    };

    /**
     * Builds an 0x84 frame: rolling code, type, 3-byte little-endian index, the 14 page bytes, and
     * in byte 19 the UnityPlugins.create_crc value over bytes 0–18. Each call re-arms a 3 s retry
     * of the same page, so it repeats until an 0x84 reply removes it. An invalid page sends
     * nothing and arms no retry.
     */
    private void Patch84(int page){
        if(CheckList == null || page < 0 || page >= CheckList.length)
            return;

        byte[] send_byte = new byte[20];
        byte[] pid = GetPageIndexBytes(page);
        send_byte[0] = GetRollingCode(); rollingCode++;
        send_byte[1] = (byte)0x84;
        PageInfo thispage =  CheckList[page];
        send_byte[2] = pid[0];
        send_byte[3] = pid[1];
        send_byte[4] = pid[2];
        for(int j=0; j<14; j++){
            send_byte[j + 5] =  thispage.pageContent[j];
        }

        patch84_pageCache = page;
        send_byte[19] = UnityPlugins.create_crc(send_byte, 19);
        mTrackerEvent.TrackerMsg(mAddress, "Patching Page:" +page);
        BleService.SendToRideControl(mAddress, send_byte);
        handler.postDelayed(Patch84Delay, 3000);
    }

    /**
     * Next page of the first pass; only cancel resets it.
     */
    private static int pageIndexCounter = 0;
    /**
     * Runs every 100 ms. The first pass sends pages 0 to mTotalPages-1 in order as 0x83 frames.
     * After that, each run sends again the first page not yet acknowledged, and once none remain
     * it starts verification. With 3 pages and page 1 unacknowledged, runs 1–3 send pages 0–2,
     * then page 1 is repeated until its reply arrives, then Step 3 runs.
     */
    Runnable WriteFileData = new Runnable() {
        @Override
        public void run() {
            if(pageIndexCounter < mTotalPages){
                byte[] pid = GetPageIndexBytes(pageIndexCounter);
                PageInfo thispage =  CheckList[pageIndexCounter];
                byte[] send_byte = new byte[20];
                send_byte[0] = GetRollingCode(); rollingCode++;
                send_byte[1] = (byte)0x83;
                send_byte[2] = pid[0];
                send_byte[3] = pid[1];
                send_byte[4] = pid[2];

                System.arraycopy(thispage.pageContent, 0, send_byte , 5, 14);

                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);
                // Advanced before UpdateProcess, so the percentage counts this page as sent.
                pageIndexCounter++;
                UpdateProcess();
                Log.e(TAG, "pageIndexCounter :" + pageIndexCounter);
                BleService.SendToRideControl(mAddress, send_byte);
                handler.postDelayed(WriteFileData, 100);
            }
            else if(pageIndexCounter >= mTotalPages){
                PageInfo send_pageinfo = GetNextPatchInfo();
                if(send_pageinfo == null){
                    // GetNextPatchInfo also returns null after cancelling when CheckList is null,
                    // so verification starts only while the transfer is still active.
                    if(!write_flag){
                        return;
                    }

                    //Patch finished.
                    mTrackerEvent.TrackerMsg(mAddress, "Patching finished.");
                    Step(mAddress, 3);
                }else{
                    byte[] pid = GetPageIndexBytes(send_pageinfo.pageIndex);
                    byte[] send_byte = new byte[20];
                    send_byte[0] = GetRollingCode(); rollingCode++;
                    send_byte[1] = (byte)0x83;
                    send_byte[2] = pid[0];
                    send_byte[3] = pid[1];
                    send_byte[4] = pid[2];
                    for(int j=0; j<14; j++){
                        send_byte[j + 5] =  send_pageinfo.pageContent[j];
                    }
                    send_byte[19] = UnityPlugins.create_crc(send_byte, 19);
                    mTrackerEvent.TrackerMsg(mAddress, "Patching data.");
                    BleService.SendToRideControl(mAddress, send_byte);
                    handler.postDelayed(WriteFileData, 100);
                }
            }
        }
    };

    /**
     * Returns the lowest-index page not yet received, or null when all pages are received or no
     * list exists.
     */
    private PageInfo GetNextPatchInfo(){
        if(CheckList == null){
            cancel();
            return  null;
        }

        for(PageInfo pageInfo : CheckList){
            if(!pageInfo.received) {
                return pageInfo;
            }
        }

        return  null;
    }

    private static boolean Check82Callback(byte[] input){

        // Byte 0 (rolling code) and the last byte are not compared; callers pass only frames of at
        // least 20 bytes.
        for(int i=1; i<input.length -1; i++){
            if(input[i] != m82Cache[i]){
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on every error, on completion and after a read failure; clears the shared state and
     * both pending runnables, so later replies are ignored until the next start.
     */
    public void cancel(){
        write_flag = false;
        mAddress = "";
        mFileStream = null;
        mFileContent = null;
        rollingCode = 0;
        mRootDir = 0;
        mChildDir = 0;
        crc32Cache = 0;
        mTotalPages = 0;
        pageIndexCounter = 0;
        patch84_pageCache = 0;
        CheckList = null;
        m82Cache = null;
        handler.removeCallbacks(WriteFileData);
        handler.removeCallbacks(Patch84Delay);
    }

    /**
     * Steps: 0 clears (0x81), 1 sends the header (0x82), 2 starts the page loop, 3 sends the first
     * verify (0x84 of page 0), 4 finishes; any other value reports a step error and cancels.
     */
    private void Step(String address, int STEP){
        switch (STEP){
            case 0:{
                //Clear root dir content.
                byte[] send_byte = new byte[20];
                send_byte[0] = GetRollingCode(); rollingCode++;
                send_byte[1] = (byte)0x81;
                send_byte[2] = (byte)0x01;
                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);
                BleService.SendToRideControl(address, send_byte);
                break;
            }
            case 1:{
                //Warn root dir open.
                byte[] tb = GetTotalBytes_Bytes();
                byte[] checksum = longToBytes(crc32Cache);
                byte[] send_byte = new byte[20];
                send_byte[0] = GetRollingCode(); rollingCode++;
                send_byte[1] = (byte)0x82;
                send_byte[2] = (byte)0x02;
                send_byte[3] = (byte)mRootDir;
                send_byte[4] = (byte)mChildDir;
                // File length as three little-endian bytes.
                send_byte[5] = tb[0];
                send_byte[6] = tb[1];
                send_byte[7] = tb[2];
                // CRC32 as four little-endian bytes.
                send_byte[8] = checksum[0];
                send_byte[9] = checksum[1];
                send_byte[10] = checksum[2];
                send_byte[11] = checksum[3];
                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);
                // Kept for Check82Callback.
                m82Cache = send_byte;
                BleService.SendToRideControl(address, send_byte);
                break;
            }
            case 2:{
                //Start data chunk.
                handler.postDelayed(WriteFileData, 100);
                break;
            }
            case 3:{
                //Start verify.
                handler.removeCallbacks(WriteFileData);
                byte[] pid = GetPageIndexBytes(0);
                // An empty file has no pages; its verify frame carries an empty page 0.
                PageInfo thispage =  CheckList.length > 0 ? CheckList[0] : new PageInfo();
                byte[] send_byte = new byte[20];
                send_byte[0] = GetRollingCode(); rollingCode++;
                send_byte[1] = (byte)0x84;
                send_byte[2] = pid[0];
                send_byte[3] = pid[1];
                send_byte[4] = pid[2];
                for(int j=0; j<14; j++){
                    send_byte[j + 5] =  thispage.pageContent[j];
                }
                send_byte[19] = UnityPlugins.create_crc(send_byte, 19);

                // If no reply arrives, Patch84Delay sends page 0 again as 0x84.
                patch84_pageCache = 0;
                mTrackerEvent.TrackerMsg(address, "Start verify.");
                BleService.SendToRideControl(address, send_byte);
                handler.postDelayed(Patch84Delay, 3000);
                break;
            }

            case 4:{
                //Complete.
                mTrackerEvent.TrackerMsg(address, "Complete write file.");
                Log.e(TAG, "Complete.");
                cancel();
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
     * Encodes the length, up to 0xFFFFFF, as three little-endian bytes via a 6-digit hex string:
     * 1000 = 0x0003E8 gives {0xE8, 0x03, 0x00}.
     */
    private static byte[] GetTotalBytes_Bytes(){
        String tbstr = String.format("%06X", mFileContent.length);
        byte[] output = new byte[3];
        output[0] = (byte)Integer.parseInt(String.format("%c%c", tbstr.charAt(4), tbstr.charAt(5)),16);
        output[1] = (byte)Integer.parseInt(String.format("%c%c", tbstr.charAt(2), tbstr.charAt(3)),16);
        output[2] = (byte)Integer.parseInt(String.format("%c%c", tbstr.charAt(0), tbstr.charAt(1)), 16);
        return output;
    }

    /**
     * Same encoding for a page index: page 261 = 0x000105 gives {0x05, 0x01, 0x00}.
     */
    private static byte[] GetPageIndexBytes(int pageindex){
        String tbstr = String.format("%06X", pageindex);
        byte[] output = new byte[3];
        output[0] = (byte)Integer.parseInt(String.format("%c%c", tbstr.charAt(4), tbstr.charAt(5)),16);
        output[1] = (byte)Integer.parseInt(String.format("%c%c", tbstr.charAt(2), tbstr.charAt(3)),16);
        output[2] = (byte)Integer.parseInt(String.format("%c%c", tbstr.charAt(0), tbstr.charAt(1)), 16);
        return output;
    }

    /**
     * The first argument is the most significant byte, so callers pass the frame bytes high to
     * low: bytes 2–4 = 05 01 00 give 261.
     */
    private static int GetPageIndexInt(byte byte_b0, byte byte_b1, byte byte_b2){
        String str = String.format("%02X%02X%02X", byte_b0 & 0xFF, byte_b1 & 0xFF, byte_b2 & 0xFF);
        Log.e(TAG, "GetPageIndexInt :" + Integer.parseInt(str, 16));
        return  Integer.parseInt(str, 16);
    }

    /**
     * CRC32 values fit in 8 hex digits; 0x1A2B3C4D gives {0x4D, 0x3C, 0x2B, 0x1A}.
     */
    private static byte[] longToBytes(long num){
        String str = String.format("%08X", num);
        Log.e(TAG, "longToBytes :" + str);
        byte[] output = new byte[4];
        output[0] = (byte)Integer.parseInt(String.format("%c%c", str.charAt(6), str.charAt(7)),16);
        output[1] = (byte)Integer.parseInt(String.format("%c%c", str.charAt(4), str.charAt(5)),16);
        output[2] = (byte)Integer.parseInt(String.format("%c%c", str.charAt(2), str.charAt(3)),16);
        output[3] = (byte)Integer.parseInt(String.format("%c%c", str.charAt(0), str.charAt(1)), 16);
        return output;
    }

    /**
     * Returns the counter as a byte and resets values above 100 to 0; callers increment
     * afterwards, so codes run 0 to 100 and then restart at 0.
     */
    private static byte GetRollingCode(){
        if(rollingCode == 0)
            return (byte)rollingCode;

        if(rollingCode > 100)
            rollingCode = 0;

        return (byte)rollingCode;
    }


    /**
     * Copies one 14-byte page and zero-pads a short last page: in a 30-byte file, page 2 copies
     * bytes 28–29 and leaves 12 zeros. It reads mTotalPages and mFileContent, so both must be set
     * first.
     */
    private static byte[] GetPageContent(int pageindex, byte[] fullcontent){
        byte[] pagecontent = new byte[14];

        if(pageindex + 1 < mTotalPages){
            //Map 14 bytes if not the last page.
            for(int i=0; i<14; i++){
                pagecontent[i] = fullcontent[(pageindex * 14) + i];
            }
        }
        else if(pageindex + 1 >= mTotalPages){
            //Map fill bytes.
            if((mFileContent.length % 14) > 0){
                int endpage_bytes = mFileContent.length % 14;
                for(int i=0; i<endpage_bytes; i++){
                    pagecontent[i] = fullcontent[(pageindex * 14) + i];
                }
            }
            else if((mFileContent.length % 14) == 0){
                for(int i=0; i<14; i++){
                    pagecontent[i] = fullcontent[(pageindex * 14) + i];
                }
            }
        }
        else{
            return new byte[14];
        }
        return pagecontent;
    }

    private void UpdateProcess(){
        // Multiplies before dividing so integer division keeps the percentage: 3 of 10 pages gives
        // 30%. It is only called after a page is sent, so mTotalPages is not zero here.
        String process_str = "Transport process :" + 100 * pageIndexCounter / mTotalPages + "%";
        Log.e(TAG, process_str);
        mTrackerEvent.TrackerMsg(mAddress, process_str);
    }

    private class PageInfo{
        //CheckList Item
        int pageIndex = 0;
        /**
         * Defaults to 14 zero bytes, which is what the empty-file verify frame carries.
         */
        byte[] pageContent = new byte[14];
        boolean received = false;
    }
}
