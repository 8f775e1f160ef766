/*
 * Runs a firmware update and a device-name write for a remote Bluetooth LE controller, by a
 * step-driven exchange of short framed packets. StartL1Update opens the .bin file and sends step
 * 0. Each reply that BLE_receive recognises then calls UPDATA with the next step number: version
 * query, encrypted command, function select, block count, one 16-byte block per acknowledgement,
 * and the final checksums. The shared counters, checksums and flags carry the state between
 * replies. For a Bluetooth firmware target, timed Handler callbacks rescan and reconnect before
 * the block-count step is retried.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UPDATE_set_v1 {

    private AES class_AES;
    public String str_device_name = "";
    private File file_root;
    /**
     * Stays open from file_read until the completion reply, cancelupdate or the next file_read
     * closes it; step 4 reads it sequentially, so blocks go out in file order.
     */
    public BufferedInputStream bufferinput_updata;
    private long updata_buffer_size; // 檔案區塊數(每塊16 bytes)

    /**
     * Reused for every name packet; only bytes 0 to 12 are written, so bytes 13 to 19 keep their
     * initial zeros in each 20-byte send.
     */
    byte[] byte_device_name = new byte[20];
    public boolean Device_Name_setting_flag = false;
    public boolean UpdateFinish = false;
    int updata_checksum_add = 0;
    int updata_checksum_xor = 0;
    int updata_send_counter = 0;
    boolean updata_send_flag = false;
    int updata_scan_counter = 0;
    byte updata_function;   //0xF0:BLE
    long spend_time1 = 0;
    long spend_time = 0;
    public boolean is_step3 = false;
    /**
     * Snapshot of updata_buffer_size taken at step 3; later replies are matched against this
     * value, not the live field.
     */
    long buffer_size = 0;
    private L1Event mL1Event = null;
    /**
     * Created with the no-argument constructor, so it posts run_scan and run_set_step2 to the
     * Looper of the thread that builds this object.
     */
    Handler handler;
    private String update_address;

    public UPDATE_set_v1(L1Event event) {
        handler = new Handler();
        class_AES = new AES();
        mL1Event = event;
    }
    /**
     * Does nothing unless the path ends in ".bin" (case-insensitive) and the file opens; the
     * checksums are reset here because step 4 accumulates into them block by block.
     */
    public void StartL1Update(String Address,byte updateFunction,String file_path){
        if(!file_path.toLowerCase().endsWith(".bin")){
            return;
        }
        if (!file_read(Address, file_path))
            return;
        BleService.targetDevice = Address;
        update_address = Address;
        updata_send_flag = true;
        UpdateFinish = false;
        updata_function = updateFunction;
        updata_checksum_add = 0;
        updata_checksum_xor = 0;
        UPDATA(Address,0,0);
        mL1Event.UpdateMsg(Address,"UPDATE...");
    }

    /**
     * Each packet is tested against every pattern below in turn rather than with else branches, so
     * one packet can advance at most the steps whose bytes it matches. The update branches run
     * only while updata_send_flag is set; name replies are handled regardless.
     */
    public void BLE_receive(String address,byte[] BLE_RX) {
        if (updata_send_flag && BLE_RX.length >= 5) {
            //////////////////////////////////解密AES資料(0x21)////////////////////////////////
            byte[] aes_data = new byte[16];
            // Bytes 2 to 17 are decrypted in place, with byte 18 as the AES selector, so the
            // checks that follow see plaintext. If decoding fails, the error is reported and the
            // encrypted bytes are left as they were.
            if (BLE_RX.length >= 19 && BLE_RX[0] == ((byte) 0xfc) && BLE_RX[1] == 0x21) {
                for (int i = 0; i < 16; i++) {
                    aes_data[i] = BLE_RX[2 + i];
                }
                try {
                    aes_data = class_AES.AES_Decode(BLE_RX[18], aes_data);
                    for (int i = 0; i < 16; i++) {
                        BLE_RX[2 + i] = aes_data[i];
                    }
                } catch (Exception ex) {
                    mL1Event.UpdateError(address,"Fail :BLE_receivce");
                }
            }
            if (BLE_RX[0] == ((byte) 0xfc)){
                switch (BLE_RX[1] & 0xff){
                    case 0x11://////////////////////////////////接收中控Ble版號////////////////////////////////
                        if (BLE_RX.length < 6) {
                            break;
                        }
                        // Concatenates zero-padded fields after a leading 2, e.g. bytes 4=1, 3=2,
                        // 2=3, 5=4 give "20010203004". Any value above the constant ends the
                        // update instead of moving to step 1.
                        String str_BLE_version = String.format("2%03d%02d%02d%03d", BLE_RX[4] & 0xff, BLE_RX[3] & 0xff, BLE_RX[2] & 0xff, BLE_RX[5] & 0xff);
                        long ble_version = Long.parseLong(str_BLE_version);
                        if (ble_version > 20180321004L) {
                            mL1Event.UpdateError(address, "Fail :BLE too new");
                            updata_send_flag = false;
                        } else {
                            UPDATA(address, 1, 0); // 進入步驟1
                        }
                        break;
                }
            }
            //////////////////////////////////接收中控通知狀態////////////////////////////////
            if (BLE_RX[2] == 0x01) {
                // A 20-byte packet whose byte 2 is 0x01, such as the decrypted reply to step 1,
                // triggers step 2 with the stored function byte.
                if (BLE_RX.length == 20) {
                    // 進入步驟2
                    UPDATA(address, 2, updata_function & 0xff);
                    mL1Event.UpdateMsg(address,"CMD 01 :OK");
                }
            }
            //////////////////////////////////接收中控FW檢驗TEMP////////////////////////////////
            if (BLE_RX[0] == ((byte) 0xfc) && BLE_RX[1] == 0x01 && BLE_RX[2] == ((byte) 0xab)) {
                // The reply must echo the function byte and carry a valid XOR check byte. For
                // function 0xf0, the rescan is scheduled at 5 s and the step 3 retry loop at 6 s,
                // instead of sending step 3 at once.
                if ((BLE_RX[3] == updata_function) && (check_crc(BLE_RX, 4) == true) && (BLE_RX.length == 5)) {
                    if (updata_function == ((byte) 0xf0)) { //若下載的是藍芽韌體
                        updata_scan_counter = 0;
                        handler.postDelayed(run_set_step2, 6000);
                        handler.postDelayed(run_scan, 5000);
                        mL1Event.UpdateMsg(address, "Update v1");
                    } else {
                        UPDATA(address, 3, 0); // 進入步驟3
                    }
                }
            }
            //////////////////////////////////接收檔案大小////////////////////////////////
            if ( BLE_RX[0] == ((byte) 0xfc) &&
                    BLE_RX[1] == 0x02 &&
                    BLE_RX[2] == ((byte) (buffer_size / 256)) &&
                    BLE_RX[3] == ((byte) (buffer_size % 256))
                    && (check_crc(BLE_RX, 4) == true) && (BLE_RX.length == 5)) {
                // The controller has echoed the block count, so the retry loop is cancelled and
                // block 0 is sent; is_step3 also makes any already-running retry return.
                handler.removeCallbacks(run_set_step2);
                mL1Event.UpdateMsg(address,"Update2");
                // 進入步驟3
                updata_send_counter = 0;
                is_step3 = true;
                spend_time1 = System.currentTimeMillis();
                UPDATA(address, 4, updata_send_counter);
            }
            //////////////////////////////////接收中控傳送狀態////////////////////////////////
            if (BLE_RX[0] == ((byte) 0xba) &&
                    BLE_RX[1] == ((byte) (updata_send_counter / 256)) &&
                    BLE_RX[2] == ((byte) (updata_send_counter % 256)) &&
                    BLE_RX[3] == ((byte) 0x90)
                    && (check_crc(BLE_RX, 4) == true) && (BLE_RX.length == 5)) {
                // Acknowledgement of the block just sent. The counter moves on, and step 5 starts
                // only once it exceeds buffer_size. Progress example: counter 50 of 200 gives
                // 50*100/200 = 25%.
                updata_send_counter++;
                if (updata_send_counter > buffer_size) {
                    // 進入步驟5
                    is_step3 = false;
                    UPDATA(address, 5, 0);
                    mL1Event.UpdateMsg(address,"Step 5");
                } else {
                    // 進入步驟4
                    UPDATA(address, 4, updata_send_counter);
                    mL1Event.UpdateMsg(address,"UPDATE Per " + (int) (updata_send_counter * 100 / buffer_size) + "% " + updata_send_counter + " " + buffer_size);
                }
            }
            //////////////////////////////////接收中控檔案傳輸結果////////////////////////////////
            if (BLE_RX[0] == ((byte) 0xfc) &&
                    BLE_RX[1] == 0x03 &&
                    BLE_RX[2] == 0x12 &&
                    BLE_RX[3] == 0x34
                    && (check_crc(BLE_RX, 4) == true) && (BLE_RX.length == 5)) {
                //更新完成
                mL1Event.UpdateMsg(address,"UPDATE Complete :" + (System.currentTimeMillis() - spend_time) / 1000 + "s bin" + (System.currentTimeMillis() - spend_time1) / 1000 + "s");
                // Clearing the flag makes the update branches ignore any further packets until the
                // next StartL1Update.
                updata_send_flag = false;
                UpdateFinish = true;
                updata_checksum_add = 0;
                updata_checksum_xor = 0;
                close_file();
            }
        }
        // A four-byte 0xa3 reply sends the second half of the name; a 0xa4 reply with a valid
        // check byte marks the name as written.
        if (BLE_RX.length == 4) {
            ////////////////////////////寫入Device Name////////////////////////////
            if (BLE_RX[0] == ((byte) 0xfc) && BLE_RX[1] == ((byte) 0xa3)) {
                if (check_crc(BLE_RX, 3)) {
                    UPDATA_device_name(address, 1);
                }
            }
            if (BLE_RX[0] == ((byte) 0xfc) && BLE_RX[1] == ((byte) 0xa4)) {
                if (check_crc(BLE_RX, 3)) {
                    Device_Name_setting_flag = true;
                }
            }
        }
    }

    /**
     * Block count rounds up: a 33-byte file gives 33/16 = 2 with remainder 1, so 3 blocks.
     */
    private boolean file_read(String address,String FilePath) {
        try {
            close_file();
            file_root = new File(FilePath);
            bufferinput_updata = new BufferedInputStream(new FileInputStream(file_root));
            updata_buffer_size = file_root.length() / 16;
            if ((file_root.length() % 16) > 0) {
                updata_buffer_size++;
            }
        } catch (IOException e1) {
            mL1Event.UpdateError(address,"ReadBinFileFail");
            return false;
        }
        return true;
    }
    // Closes the firmware file of the last update, if one is open.
    private void close_file() {
        try {
            if (bufferinput_updata != null)
                bufferinput_updata.close();
        } catch (IOException e) {
            Log.e("UPDATE_set_v1", "close file error :" + e.getMessage());
        }
    }
    /**
     * Every frame ends with create_crc over the preceding bytes. High and low bytes come from /256
     * and %256, and the byte cast keeps the low 8 bits, e.g. 4660 gives 0x12 and 0x34.
     */
    private void UPDATA(String address,int STEP,int index) {
        switch (STEP) {
            case 0:
                byte[] send_byte1 = new byte[3];
                send_byte1[0]=(byte) 0xfb;
                send_byte1[1]=0x11;
                send_byte1[2] = create_crc(send_byte1, 2);
                BleService.SendToRideControl(address,send_byte1);
                break;
            case 1:
                byte[] aes_data = new byte[20];
                byte[] send_byte2 = new byte[20];
                aes_data[0] = 0x01;
                aes_data[1] = 0x01;
                // Only the first 16 encoded bytes go into the frame; byte 18 tells the receiver
                // which key selector was used, matching the one BLE_receive reads.
                aes_data = class_AES.AES_Encode((byte) 1, aes_data);
                send_byte2[0] = (byte) 0xfb;
                send_byte2[1] = 0x21;
                for (int i = 0; i < 16; i++) {
                    send_byte2[2 + i] = aes_data[i];
                }
                send_byte2[18] = 0x01;
                send_byte2[19] = create_crc(send_byte2, 19);
                BleService.SendToRideControl(address,send_byte2);
                spend_time = System.currentTimeMillis();
                break;
            case 2:
                updata_send_flag = true;
                // Reassigns updata_function from the int argument, so later replies are compared
                // with the byte that was actually sent.
                updata_function = (byte) index;
                byte[] send_byte3 = new byte[5];
                send_byte3[0] = (byte) 0xfb;
                send_byte3[1] = 0x01;
                send_byte3[2] = 0x12;
                send_byte3[3] = updata_function;
                send_byte3[4] = create_crc(send_byte3, 4);
                BleService.SendToRideControl(address, send_byte3);
                spend_time = System.currentTimeMillis();
                break;
            case 3:
                buffer_size = updata_buffer_size;
                byte[] send_byte4 = new byte[5];
                send_byte4[0] = (byte) 0xfb;
                send_byte4[1] = 0x02;
                send_byte4[2] = (byte) (buffer_size / 256);
                send_byte4[3] = (byte) (buffer_size % 256);
                send_byte4[4] = create_crc(send_byte4, 4);
                BleService.SendToRideControl(address,send_byte4);
                break;
            case 4:
                try {
                    byte[] read_byte = new byte[16];
                    byte[] send_byte5 = new byte[20];
                    // A short or exhausted read leaves the rest of read_byte as zeros, which are
                    // sent and summed like data.
                    bufferinput_updata.read(read_byte, 0, 16);
                    send_byte5[0] = (byte) 0xAA;
                    send_byte5[1] = (byte) (index / 256);
                    send_byte5[2] = (byte) (index % 256);
                    for (int i = 0; i < 16; i++) {
                        send_byte5[3 + i] = read_byte[i];
                        // The additive checksum adds each byte as 0 to 255.
                        updata_checksum_add = updata_checksum_add + ((0xff) & read_byte[i]);
                        if((i%2)==0){
                           // The XOR checksum works on big-endian 16-bit words: bytes 0x12, 0x34
                           // give 0x1234, XORed into the running value.
                           int temp = ((0xff) & read_byte[i]) * 256 + ((0xff) & read_byte[i + 1]);
                           updata_checksum_xor = updata_checksum_xor ^ temp;
                        }
                    }
                    send_byte5[19] = create_crc(send_byte5, 19);
                    BleService.SendToRideControl(address,send_byte5);
                } catch (IOException e) {
                    mL1Event.UpdateError(address,"Fail :Step3.");
                }
                break;
            case 5:
                byte[] send_byte6 = new byte[9];
                send_byte6[0] = (byte) 0xfb;
                send_byte6[1] = 0x03;
                send_byte6[2] = 0x12;
                send_byte6[3] = 0x34;
                send_byte6[4] = (byte) (updata_checksum_add / 256);
                send_byte6[5] = (byte) (updata_checksum_add % 256);
                send_byte6[6] = (byte) (updata_checksum_xor / 256);
                send_byte6[7] = (byte) (updata_checksum_xor % 256);
                send_byte6[8] = create_crc(send_byte6, 8);
                BleService.SendToRideControl(address, send_byte6);
                break;
        }
    }
    /**
     * Step 0 sends characters 0 to 9 under header 0xA3, and step 1 sends characters 10 to 19 under
     * 0xA4. Characters past the name's end become 0, and each char is cut to its low 8 bits. For
     * example, "ABCDEFGHIJKL" at step 1 sends "KL" and eight zeros.
     */
    public void UPDATA_device_name(String address,int step) {
        char[] char_device_name = str_device_name.toCharArray();
        Device_Name_setting_flag = false;
        byte_device_name[0] = (byte) 0xfb;
        byte_device_name[1] = (byte) (0xA3 + step);
        for (int j = 0; j < 10; j++) {
            if (char_device_name.length > step * 10 + j) {
                byte_device_name[j + 2] = (byte) char_device_name[step * 10 + j];
            } else {
                byte_device_name[j + 2] = (byte) 0;
            }
        }
        byte_device_name[12] = create_crc(byte_device_name, 12);
        BleService.SendToRideControl(address,byte_device_name);
    }

    /**
     * Restarting the scan lets the controller be found again after it restarts into the new
     * Bluetooth firmware.
     */
    Runnable run_scan = new Runnable() {
        @Override
        public void run() {
            UnityPlugins.StopScan();
            UnityPlugins.StartScan();
        }
    };
    Runnable run_set_step2 = new Runnable() {
        @Override
        public void run() {
            Log.e("UPDATE_set_v1","run_set_step2!!!!!");
            // Polls every 5 s until the device is known, has a GATT object and is connected,
            // reconnecting when needed; only a connected device is sent step 3 again.
            BLEObj ble = BleService.getBLEObj(update_address);
            //此藍芽裝置已存在裝置列表
            if(ble != null){
                //GATT已建立
                if(ble.m_BluetoothGatt != null){
                    //若藍芽已斷線
                    if(ble.status == BLEObj.BLEStatus.Disconnect){
                        UnityPlugins.Connect(update_address);
                        handler.postDelayed(run_set_step2, 5000);
                    }else {
                        if (is_step3) {
                            return;
                        }
                        updata_scan_counter++;
                        UPDATA(update_address, 3, 0); // 進入步驟3
                        // Counts step 3 resends only; after the 20th attempt the whole update is
                        // cancelled.
                        if (updata_scan_counter < 20) {
                            handler.postDelayed(run_set_step2, 5000);
                        } else {
                            cancelupdate();
                        }
                    }
                }else {
                    UnityPlugins.Connect(update_address);
                    handler.postDelayed(run_set_step2, 5000);
                }
            }else {
                handler.postDelayed(run_set_step2, 5000);
            }
        }
    };

    /////////////////////////////////////CRC檢驗碼/////////////////////////////////////
    public boolean check_crc(byte[] Byte_data, int lenth) {
        // XOR of bytes 0 to lenth-1 compared with the byte at lenth, so the array needs at least
        // lenth+1 bytes. Example: 0xfb ^ 0x11 = 0xea.
        int i;
        byte CRC = 0;
        for (i = 0; i < lenth; i++) {
            CRC = (byte) (CRC ^ Byte_data[i]);
        }
        if (CRC == Byte_data[lenth]) {
            return true;
        } else {
            return false;
        }
    }
    //建立CRC
    public byte create_crc(byte[] Byte_data, int lenth) {
        // Same XOR fold as check_crc, returning the value instead of comparing it; senders store
        // it at index lenth.
        int i;
        byte CRC = 0;
        for (i = 0; i < lenth; i++) {
            CRC = (byte) (CRC ^ Byte_data[i]);
        }
        return CRC;
    }
    //取消更新
    public void cancelupdate(){
        // Clears every flag and the target address, so a late reply can no longer match the update
        // branches in BLE_receive.
        updata_send_flag = false;
        is_step3 = false;
        UpdateFinish = false;
        updata_checksum_add = 0;
        updata_checksum_xor = 0;
        update_address = "";
        BleService.targetDevice = "";
        // The step 3 retry and the rescan of a Bluetooth firmware update stop with it.
        handler.removeCallbacks(run_set_step2);
        handler.removeCallbacks(run_scan);
        close_file();
    }

}
