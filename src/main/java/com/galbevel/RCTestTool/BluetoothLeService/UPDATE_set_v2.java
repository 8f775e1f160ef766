/*
 * Runs a firmware update and a device-name write over BLE as a state machine driven by the replies
 * passed to BLE_receive. StartV2Update opens the .bin file and sends a version request, and each
 * accepted reply sends the next step through UPDATA: the AES handshake, the function select, the
 * group count, the 16-byte data packets and finally the two checksums. Data packets stream in
 * groups of 16 through BLE_step3_v2, and the device acknowledges the last packet of each group.
 * That acknowledgement saves a backup of the counter and checksums, which a reported group error
 * rolls back to. Retries and rescans run on a Handler, and cancelupdate clears the shared state
 * and stops them.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;






public class UPDATE_set_v2
{
    /**
     * Name to write to the device; UPDATA_device_name sends it ten characters at a time, so only
     * the first 20 reach the device, each char cut to its low byte.
     */
    public String str_device_name = "";
    /**
     * Outgoing name packet, reused for both halves; only bytes 0 to 12 are set, the rest stay
     * zero, and all 20 bytes are sent.
     */
    byte[] byte_device_name = new byte[20];
    /**
     * Set when the device acknowledges the second half of the name (FC A4); cleared whenever a
     * name packet is built.
     */
    public boolean Device_Name_setting_flag = false;

    /**
     * Function code sent in step 1; the device must echo it in its FC 01 AB reply, and 0xF0 takes
     * the delayed retry path.
     */
    byte updata_function;
    /**
     * Running sum of every data byte sent, and XOR of its big-endian 16-bit words; both go out in
     * step 4 and are reset with each update.
     */
    int updata_checksum_add = 0x0000;
    int updata_checksum_xor = 0x0000;
    /**
     * Whole firmware image padded to a multiple of 16 bytes; null until the first index-0 packet
     * of an update reads it.
     */
    byte[] bin_file;

    /**
     * Index of the packet last sent in step 3; acknowledgements must echo it.
     */
    public int updata_send_counter = 0;
    /**
     * Start times for the completion message: spend_time1 from the start of step 3, spend_time
     * from step 0 or step 1.
     */
    long spend_time1 = 0;
    long spend_time = 0;
    /**
     * True while an update runs; BLE_receive ignores update replies otherwise.
     */
    public boolean updata_send_flag = false;
    /**
     * Counter and checksums as of the last acknowledged group; a group error (BA .. A1) restores
     * them.
     */
    public int backup_checksum_add = 0x0000;
    public int backup_checksum_xor = 0x0000;
    public int backup_send_counter = 0;
    /**
     * Counter that the last group error rolled back to.
     */
    public int error_index = 0;
    /**
     * True from the step 2 echo until the last group is acknowledged; gates BLE_step3_v2 and ends
     * the step 2 retry loop.
     */
    public boolean is_step3 = false;

    private L2Event mL2Event = null;
    private final Handler handler;




    public UPDATE_set_v2(L2Event myEvent)
    {
        if (myEvent != null)
            mL2Event = myEvent;
        // new Handler() binds to the Looper of the constructing thread, so that thread must have
        // one, and the retry runnables run there.
        handler = new Handler();

    }

    /**
     * Sends the next packet of the current group without waiting for a reply and stops at the last
     * index of a group (15, 31, ...), where the acknowledgement in BLE_receive sends the next one.
     * With the counter at 14 it sends 15; at 15, (15 + 1) % 16 is zero and nothing is sent.
     */
    public void BLE_step3_v2(String address)
    {
        if (updata_send_flag && is_step3)
        {
            if ((updata_send_counter + 1) % 16 != 0)
            {
                updata_send_counter = updata_send_counter + 1;
                UPDATA(address, 3, updata_send_counter);
                // Progress is the packet index over all packets, buffer_size groups of 16; 32 of
                // 64 gives 50%.
                mL2Event.UpdateMsg(address, "UPDATE " + (int) (updata_send_counter * 100 / (buffer_size * 16)) + "% " + updata_send_counter + " " + buffer_size * 16);
            }
        }

    }

    /**
     * Starts an update unless the path lacks a .bin ending or the file cannot be opened; then the
     * flags and counters stay as they were. Resetting bin_file makes step 3 read the new file at
     * index 0.
     */
    public void StartV2Update(String address, byte func, String filePath)
    {
        if(!filePath.toLowerCase().endsWith(".bin"))
            return;

        if (!file_read(address, filePath))
            return;
        BleService.targetDevice = address;
        updata_send_flag = true;
        updata_function = func;
        updata_checksum_add = 0;
        updata_checksum_xor = 0;
        // A group error rolls back to these, so they start with the update too.
        backup_checksum_add = 0;
        backup_checksum_xor = 0;
        backup_send_counter = 0;
        bin_file = null;
        update_address = address;
        // Step -1 asks the device for its version; the FC 11 reply continues the handshake.
        UPDATA(address, -1, 0);
        mL2Event.UpdateMsg(address,  "UPDATE...");
    }
    /**
     * Stops an update at any step; update replies that arrive afterwards are ignored because
     * updata_send_flag is false.
     */
    public void cancelupdate()
    {
        updata_send_flag = false;
        is_step3 = false;
        updata_checksum_add = 0;
        updata_checksum_xor = 0;
        update_address = "";
        BleService.targetDevice = "";
        // The step 2 retry and the rescan of a Bluetooth firmware update stop with it.
        handler.removeCallbacks(run_set_step2);
        handler.removeCallbacks(run_scan);
        close_file();
    }

    /**
     * Opens the firmware file and sets updata_buffer_size to the number of 16-byte packets,
     * rounded up: a 1000-byte file gives 62 full packets plus one partial, 63. Any earlier file is
     * closed first. A path without .bin opens nothing and still returns true.
     */
    public boolean file_read(String address, String filePath)
    {
        try
        {
            File file_root = null;
            if(filePath.toLowerCase().endsWith(".bin")) {
                try {
                    close_file();
                    file_root = new File(filePath);
                    bufferinput_updata = new BufferedInputStream(new FileInputStream(file_root));
                    updata_buffer_size = file_root.length() / 16;
                    if ((file_root.length() % 16) > 0)
                        updata_buffer_size++;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mL2Event.UpdateError(address, "Fail FileRead");
                    return false;
                }
            }

        } catch (Exception ex)
        {
            mL2Event.UpdateError(address, "Fail FileRead");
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
            Log.e("UPDATE_set_v2", "close file error :" + e.getMessage());
        }
    }
    /**
     * Number of 16-byte packets in the file.
     */
    long updata_buffer_size;

    private BufferedInputStream bufferinput_updata;
    /**
     * Number of 16-packet groups, set in step 2; the update sends buffer_size * 16 packets.
     */
    long buffer_size = 0;
    /**
     * Counts step 2 retries; the retry loop cancels the update at 20.
     */
    int updata_scan_counter = 0;

    private final AES class_AES = new AES();

    /**
     * Handles every notification from the device. Update replies are checked only while
     * updata_send_flag is set, and each check is a separate if, so one packet can match more than
     * one; name replies are checked always.
     */
    public void BLE_receive(String address, byte[] BLE_RX)
    {

        byte[] aes_data = new byte[16];
        if (updata_send_flag) {


            // A 20-byte FC 21 reply holds 16 encrypted bytes at 2..17 and the value passed to
            // AES_Decode at 18; the plaintext is written back into BLE_RX so the checks below see
            // it.
            if (BLE_RX.length == 20 && (byte) 0xFC == BLE_RX[0] && 0x21 == BLE_RX[1]) {
                for (int i = 0; i < 16; i++) {
                    aes_data[i] = BLE_RX[2 + i];
                }
                try {
                    aes_data = class_AES.AES_Decode(BLE_RX[18], aes_data);

                    for (int i = 0; i < 16; i++) {
                        BLE_RX[2 + i] = aes_data[i];
                    }

                } catch (Exception ex) {
                    mL2Event.UpdateError(address, "Fail :BLE_receivce");
                }
            }
            // Any 20-byte packet whose byte 2 is 0x01 after the decode counts as handshake success
            // and sends the function select.
            if (BLE_RX.length == 20 && BLE_RX[2] == 0x01)
            {

                UPDATA(address, 1, updata_function & 0xFF);
                mL2Event.UpdateMsg(address,  "CMD 01 :OK");

            }


            // Acknowledgement of the function select: FC 01 AB, the echoed function code and a
            // CRC.
            if (BLE_RX.length == 5 && ((byte) 0xFC == BLE_RX[0]) && (0x01 == BLE_RX[1]) && ((byte) 0xAB == BLE_RX[2]) && (updata_function == BLE_RX[3]) && check_crc(BLE_RX, 4))
            {
                // For function 0xF0 step 2 is not sent here: the rescan runs after 5 s and the
                // step 2 retry loop after 6 s.
                if ((byte) 0xF0 == updata_function)
                {
                    updata_scan_counter = 0;
                    handler.postDelayed(run_set_step2, 6000);
                    handler.postDelayed(run_scan, 5000);
                    mL2Event.UpdateMsg(address,  "Updata1 v2");
                } else
                {
                    UPDATA(address, 2, 0);
                }
            }

            // The device echoes the group count; step 3 starts at index 0 and the retry loop is
            // stopped.
            if (BLE_RX.length == 5 && (byte) 0xFC == BLE_RX[0] && 0x02 == BLE_RX[1] && BLE_RX[2] == (byte) (buffer_size / 256) && BLE_RX[3] == (byte) (buffer_size % 256) && check_crc(BLE_RX, 4)) {
                handler.removeCallbacks(run_set_step2);
                mL2Event.UpdateMsg(address,  "Updata2 v2" );
                updata_send_counter = 0;
                is_step3 = true;
                spend_time1 = System.currentTimeMillis();
                UPDATA(address, 3, updata_send_counter);
            }
            // Acknowledgement of the last packet of a group, carrying its index: the counter moves
            // to the next group's first index and that point is saved as the rollback backup.
            if (BLE_RX.length == 5 && (byte) 0xBA == BLE_RX[0] && (byte) (updata_send_counter / 256) == BLE_RX[1] && (byte) (updata_send_counter % 256) == BLE_RX[2] && (byte) 0x90 == BLE_RX[3] && check_crc(BLE_RX, 4))
            {
                updata_send_counter++;
                backup_checksum_add = updata_checksum_add;
                backup_checksum_xor = updata_checksum_xor;
                backup_send_counter = updata_send_counter;
                // After the last group, e.g. counter 64 with 4 groups, step 4 sends the checksums.
                if (updata_send_counter >= buffer_size * 16) {
                    is_step3 = false;
                    UPDATA(address, 4, 0);
                    mL2Event.UpdateMsg(address,  "Step4");
                } else
                {
                    UPDATA(address, 3, updata_send_counter);
                    mL2Event.UpdateMsg(address,  "UPDATE " + (int) (updata_send_counter * 100 / (buffer_size * 16)) + "% " + updata_send_counter + " " + buffer_size * 16);
                }

            }


            // Error report carrying a packet index; only the last index of a group triggers the
            // rollback, so the whole group is resent from backup_send_counter with the checksums
            // as they were before it.
            if (BLE_RX.length == 5 && (byte) 0xBA == BLE_RX[0] && (byte) (0xA1) == BLE_RX[3] && check_crc(BLE_RX, 4))
            {
                int index = (BLE_RX[1]& 0xFF) * 256 + (BLE_RX[2]& 0xFF);

                if ((index + 1) % 16 == 0)
                {
                    updata_checksum_add = backup_checksum_add;
                    updata_checksum_xor = backup_checksum_xor;
                    updata_send_counter = backup_send_counter;
                    error_index = backup_send_counter;
                    UPDATA(address, 3, updata_send_counter);
                    mL2Event.UpdateError(address, "Fail UPDATE error" + (int) (updata_send_counter * 100 / (buffer_size * 16)) + "% " + updata_send_counter + " " + buffer_size * 16);
                }
            }


            // FC 03 12 34 confirms the checksums and ends the update; times are shown in whole
            // seconds.
            if (BLE_RX.length == 5 && (byte) 0xFC == BLE_RX[0] && (0x03 == BLE_RX[1]) && (0x12 == BLE_RX[2]) && (0x34 == BLE_RX[3]) && check_crc(BLE_RX, 4))
            {
                mL2Event.UpdateMsg(address,  "OK_UPDATE Complete:" + (System.currentTimeMillis() - spend_time) / 1000 + "s bin" + (System.currentTimeMillis() - spend_time1) / 1000 + "s");

                updata_send_flag = false;
                updata_checksum_add = 0;
                updata_checksum_xor = 0;

            }

            // FC 11 carries the version in bytes 2 to 5.
            if (BLE_RX.length >= 2 && BLE_RX[0] == (byte)0xFC)
            {
                switch (BLE_RX[1]&0xFF)
                {
                    case 0x11:
                        if (BLE_RX.length < 6)
                            break;
                        // The bytes become decimal digits after a leading 2: byte 4 in three
                        // digits, bytes 3 and 2 in two, byte 5 in three; the number must exceed
                        // the constant to go on. Byte 4 equal to 1 and the others 0 gives
                        // 20010000000, which stops the update.
                        String str_BLE_version = String.format("2%03d%02d%02d%03d", BLE_RX[4]&0xFF, BLE_RX[3]&0xFF, BLE_RX[2]&0xFF, BLE_RX[5]&0xFF);
                        long ble_version = Long.parseLong(str_BLE_version);
                        if (ble_version > 20180321004L) {
                            UPDATA(address, 0, 0);
                        } else {
                            mL2Event.UpdateError(address, "Fail :BLE too old");
                            updata_send_flag = false;
                        }
                        break;
                    case 0x12:
                        break;
                }
            }


        }



        // Name replies: FC A3 acknowledges the first ten characters and sends the second ten; FC
        // A4 acknowledges those.
        if (BLE_RX.length == 4)
        {
            if (BLE_RX[0] == (byte) 0xFC && BLE_RX[1] == (byte) 0xA3 && check_crc(BLE_RX, 3))
            {
                UPDATA_device_name(address, 1);
            }
            if (BLE_RX[0] == (byte) 0xFC && BLE_RX[1] == (byte) 0xA4 && check_crc(BLE_RX, 3))
            {
                Device_Name_setting_flag = true;
            }
        }

    }
    /**
     * Builds and sends the packet for one update step; index is the packet number in step 3 and is
     * not read in the other steps. Every packet ends with the XOR CRC of the bytes before it.
     */
    public void UPDATA(String address, int STEP, int index)
    {
        byte[] read_byte = new byte[16];
        byte[] send_byte;
        switch (STEP)
        {
            case -1:
                send_byte = new byte[3];
                send_byte[0] = (byte) 0xfb;
                send_byte[1] = (byte) 0x11;
                send_byte[2] = create_crc(send_byte, 2);
                BleService.SendToRideControl(address, send_byte);
                break;
            case 0:
                // Handshake: two 0x01 bytes encoded with the value 0x01, which is also sent in
                // byte 18 for the device to decode with.
                byte[] aes_data = new byte[20];
                send_byte = new byte[20];
                aes_data[0] = 0x01;
                aes_data[1] = 0x01;
                aes_data = class_AES.AES_Encode((byte) 0x01, aes_data);
                send_byte[0] = (byte) 0xfb;
                send_byte[1] = (byte) 0x21;
                for (int i = 0; i < 16; i++) {
                    send_byte[2 + i] = aes_data[i];
                }
                send_byte[18] = (byte) 0x01;
                send_byte[19] = create_crc(send_byte, 19);
                BleService.SendToRideControl(address, send_byte);
                spend_time = System.currentTimeMillis();
                break;


            case 1:
                updata_send_flag = true;
                send_byte = new byte[5];

                send_byte[0] = (byte) 0xfb;
                send_byte[1] = (byte) 0x01;
                send_byte[2] = (byte) 0x12;
                send_byte[3] = updata_function;
                send_byte[4] = create_crc(send_byte, 4);
                BleService.SendToRideControl(address, send_byte);
                spend_time = System.currentTimeMillis();
                updata_scan_counter = 0;
                break;

            case 2:

                // Rounds the packet count up to whole groups of 16: 63 packets give 3 full groups
                // plus a partial one, 4.
                if ((updata_buffer_size % 16) != 0)
                    buffer_size = (updata_buffer_size / 16) + 1;
                else
                    buffer_size = (updata_buffer_size / 16);
                send_byte = new byte[5];
                send_byte[0] = (byte) 0xfb;
                send_byte[1] = (byte) 0x02;
                // The group count goes high byte first.
                send_byte[2] = (byte) (buffer_size / 256);
                send_byte[3] = (byte) (buffer_size % 256);
                send_byte[4] = create_crc(send_byte, 4);
                BleService.SendToRideControl(address, send_byte);
                Log.e("UPDATE_set_v2", "UPDATE_STEP2 Check!!!!!!!!!");
                break;


            case 3:
                send_byte = new byte[20];
                // The whole file is read once per update, at the first index 0; a resend of
                // index 0 reuses it. The tail of the last block keeps the zeros of the new array,
                // and indexes past the file send 0xFF.
                if (index == 0 && bin_file == null) {
                    try {
                        bin_file = new byte[(int) (updata_buffer_size * 16)];
                        bufferinput_updata.read(bin_file, 0, (int) (updata_buffer_size * 16));
                        close_file();
                    } catch (IOException e) {
                        mL2Event.UpdateError(address, "UPDATA 3 error.");
                    }
                }
                // Indexes past the padded file send 0xFF: with 63 packets bin_file holds 1008
                // bytes, so index 63 starts at 1008 and is filled with 0xFF.
                if (index * 16 < bin_file.length)
                    System.arraycopy(bin_file, index * 16, read_byte, 0, 16);
                else
                    Arrays.fill(read_byte, (byte)0xFF);




                send_byte[0] = (byte) 0xAA;
                send_byte[1] = (byte) (index / 256);
                send_byte[2] = (byte) (index % 256);

                // The add checksum sums all 16 bytes; the XOR checksum folds in the eight
                // big-endian pairs starting at even positions.
                for (int i = 0; i < 16; i++) {
                    send_byte[3 + i] = read_byte[i];
                    updata_checksum_add = updata_checksum_add + (read_byte[i] & 0xFF);
                    if (i % 2 == 0) {
                        int temp = ((read_byte[i]&0xFF) * 256) + (read_byte[i + 1] & 0xFF);
                        updata_checksum_xor ^= temp;
                    }
                }
                send_byte[19] = create_crc(send_byte, 19);
                BleService.SendToRideControl(address, send_byte);
                break;
            case 4:
                send_byte = new byte[9];
                send_byte[0] = (byte) 0xFB;
                send_byte[1] = (byte) 0x03;
                send_byte[2] = (byte) 0x12;
                send_byte[3] = (byte) 0x34;
                // Only the two low bytes of each checksum are sent, high then low.
                send_byte[4] = (byte) (updata_checksum_add / 256);
                send_byte[5] = (byte) (updata_checksum_add % 256);
                send_byte[6] = (byte) (updata_checksum_xor / 256);
                send_byte[7] = (byte) (updata_checksum_xor % 256);
                send_byte[8] = create_crc(send_byte, 8);
                BleService.SendToRideControl(address, send_byte);
                break;
        }








    }
    /**
     * Device address of the running update, used by the step 2 retry loop; empty after a cancel.
     */
    private String update_address;
    /**
     * Sends characters step * 10 to step * 10 + 9 of str_device_name under command 0xA3 + step,
     * with zeros past the end; step 0 sends the first half and step 1 the second. A 13-character
     * name sends characters 10 to 12 and seven zeros in step 1.
     */
    public void UPDATA_device_name(String address, int step)
    {
        char[] char_device_name = str_device_name.toCharArray();
        Device_Name_setting_flag = false;
        byte_device_name[0] = (byte) 0xfb;
        byte_device_name[1] = (byte) (0xa3 + step);
        for (int j = 0; j < 10; j++)
        {
            if(char_device_name.length > ((step)*10 + j))
                byte_device_name[j + 2] = (byte) char_device_name[step*10 + j];
            else
                byte_device_name[j + 2] = (byte)0;
        }
        byte_device_name[12] = create_crc(byte_device_name, 12);
        BleService.SendToRideControl(address, byte_device_name);
    }

    /**
     * Restarts scanning once, 5 s after the device accepts function 0xF0.
     */
    Runnable run_scan = new Runnable()
    {@Override public void run() {UnityPlugins.StopScan();UnityPlugins.StartScan();}};
    /**
     * Step 2 retry loop, rescheduled every 5 s: it waits while no connection object exists,
     * reconnects while the GATT is missing or disconnected, and otherwise resends step 2 until the
     * echo sets is_step3. The 20th send without an echo cancels the update; reconnect rounds are
     * not counted.
     */
    Runnable run_set_step2 = new Runnable()
    {@Override
    public void run() {
        BLEObj bleobj = BleService.getBLEObj(update_address);
        if(bleobj != null)
        {
            if(bleobj.m_BluetoothGatt != null)
            {
                if(bleobj.status == BLEObj.BLEStatus.Disconnect){
                    UnityPlugins.Connect(update_address);
                    handler.postDelayed(this, 5000);
                    return;
                }
                if(!is_step3)
                {
                    updata_scan_counter++;
                    UPDATA(update_address, 2, 0);
                    if(updata_scan_counter < 20) {
                        handler.postDelayed(this, 5000);
                    }else{
                        cancelupdate();
                    }
                }
            }
            else
            {
                UnityPlugins.Connect(update_address);
                handler.postDelayed(this, 5000);
            }
        }
        else{
            handler.postDelayed(this, 5000);
        }
    }};


    /**
     * XOR of the first length bytes compared with the byte at length; FB 11 gives 0xEA, so FB 11
     * EA passes.
     */
    public boolean check_crc(byte[] byte_data, int length)
    {
        byte CRC = 0;
        for (int i = 0; i < length; i++)
            CRC ^= byte_data[i];

        return CRC == byte_data[length];
    }
    /**
     * Same XOR as check_crc, returned for the caller to place right after the data.
     */
    public byte create_crc(byte[] byte_data, int length)
    {
        byte CRC = 0;
        for (int i = 0; i < length; i++)
            CRC ^= byte_data[i];

        return CRC;

    }


}
