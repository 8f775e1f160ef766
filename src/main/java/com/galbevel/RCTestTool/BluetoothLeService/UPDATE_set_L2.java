/*
 * Uploads a .bin firmware file over BLE to the device with the given MAC address. It works as a
 * state machine driven by the device's replies. StartL2Update loads the file and sends an info
 * request. BLE_receive then checks the reported version and answers each acknowledgement with the
 * next step in order: command 0x01, command 0x18, the A1 header with the group count, the 16-byte
 * data packets, and finally the A3 frame carrying the running checksums. Data goes out in groups
 * of 16 packets: BLE_step3_L2, called when the link is free, sends the rest of a group, and each
 * A2 reply starts the next group. update_send_flag gates every step, and cancelupdate or most
 * failure replies clear it.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class UPDATE_set_L2 {
    public BufferedInputStream bufferinput_updata;
    //======Step3 Send=====================================================================
    private long updata_buffer_size;
    private AES aes;
    /**
     * Byte sum of every data packet sent, including padding, reported in the A3 frame.
     */
    private int update_checksum_add = 0;
    /**
     * XOR of each packet's bytes taken as big-endian 16-bit pairs, so it never exceeds 0xffff.
     */
    private int update_checksum_xor = 0;
    /**
     * 1-based index of the last data packet sent; packet n carries array bytes (n-1)*16 to
     * (n-1)*16+15.
     */
    private int update_send_counter = 0;
    boolean update_send_flag = false;
    private byte update_function;
    private File file_root;
    private byte[] bin_file = null;
    private long spend_time = 0;
    /**
     * Set once A1 is accepted; until then the free-time callback sends nothing.
     */
    private boolean is_step3 = false;
    /**
     * Number of 16-packet groups, set in step 3; buffer_size*16 is the total packet count.
     */
    private long buffer_size=0;

    private L2Event mL2Event = null;

    public UPDATE_set_L2(L2Event mEvent) {
        aes = new AES();
        mL2Event =mEvent;
    }

    public void StartL2Update(String mac, byte func, String pathString) {
        // code for updating bin file starts
        if (!pathString.toLowerCase().endsWith(".bin"))
            return;
        // readbin reports its own error, so a failed read returns without sending anything.
        if (!readbin(mac,pathString))
            return;
        update_send_flag = true;
        update_function = func;
        // Clear the checksums before the first data packet; UPDATE step 4 only adds to them. A
        // stopped update may leave step 3 set, which would send packets before the handshake.
        update_checksum_add = 0;
        update_checksum_xor = 0;
        is_step3 = false;
        // Step 0 asks for BLE info; the unencrypted 0xfc 0x11 reply in BLE_receive continues the
        // sequence.
        UPDATE(mac, 0, 0);
    }

    // =====BLE FreeTime Callback=============================================================
    public void BLE_step3_L2(String mac) {
        if (update_send_flag && is_step3) {
            // Pauses at each multiple of 16 so the device must answer A2 before the next group
            // goes out. The total is also a multiple of 16, so the last packet stops the callback
            // too. Example: after A1 the counter is 1, and this callback sends 2 to 16, then
            // waits.
            if ((update_send_counter % 16) != 0) {
                update_send_counter++;
                UPDATE(mac, 4, update_send_counter);
                // Uses long arithmetic; packet 32 of 4 groups (64 packets) shows 50%.
                mL2Event.UpdateMsg(mac, (int) (update_send_counter * 100 / (buffer_size * 16)) + "% " + update_send_counter + " " + buffer_size * 16);
            }
        }
    }

    // =====BLE Receive Function===============================================================
    public void BLE_receive(String mac, byte[] RX) {
        if (update_send_flag) {
            byte[] BLE_RX = new byte[20];
            // A frame that is not exactly 20 bytes leaves BLE_RX all zero, so none of the command
            // checks below match it.
            if (RX.length == 20) {
                for (int i = 0; i < 20; i++) {
                    BLE_RX[i] = RX[i];
                }
            }
            byte[] aes_data = new byte[16];
            // Encrypted replies carry 16 payload bytes at 2..17, and at 18 the value passed to
            // AES_Decode, matching byte 18 of sent frames. The plaintext is written back in place,
            // so the checks below read decoded bytes. A decode exception is reported but does not
            // stop the update.
            if (((byte) 0xfc == BLE_RX[0]) && ((byte) 0x21 == BLE_RX[1])) {
                for (int i = 0; i < 16; i++)
                    aes_data[i] = BLE_RX[2 + i];
                try {
                    aes_data = aes.AES_Decode(BLE_RX[18], aes_data);
                    for (int i = 0; i < 16; i++)
                        BLE_RX[2 + i] = aes_data[i];
                } catch (Exception e) {
                    mL2Event.UpdateError(mac,"Fail :BLE_receivce");
                }
            }
            // Byte 2 names the acknowledged command, and each one triggers the next step: 0x01
            // leads to the 0x18 command.
            if (BLE_RX[2] == 0x01) {
                UPDATE(mac,2, 0);
                mL2Event.UpdateMsg(mac,"CMD 01 :OK");
            }
            // 0x18 leads to the A1 header with the group count.
            if (BLE_RX[2] == 0x18) {
                UPDATE(mac,3, 0);
                mL2Event.UpdateMsg(mac,"CMD 18 :OK");
            }
            if (BLE_RX[2] == (byte) 0xa1) {
                // Byte 4 is the status, and 0xe0 is the only value accepted.
                if (BLE_RX[4] == (byte) 0xe0) {
                    // Starts data at packet 1 and opens the free-time callback. The sleep blocks
                    // the calling thread for 10 ms and ignores interruption.
                    update_send_counter = 1;
                    is_step3 = true;
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    UPDATE(mac, 4, update_send_counter);
                    mL2Event.UpdateMsg(mac,"CMD A1 :OK");
                } else {
                    mL2Event.UpdateError(mac,"CMD A1 Fail:0x" +String.format("%02x ", BLE_RX[4]));
                    update_send_flag = false;
                }
            }
            if (BLE_RX[2] == (byte) 0xa2) {
                if (BLE_RX[4] == (byte) 0xe0) {
                    // At a group boundary more data remains while the counter is below the total:
                    // 16 of 64 sends packet 17, while 64 of 64 sends the A3 checksum frame
                    // instead.
                    if (buffer_size * 16 > update_send_counter) {
                        update_send_counter++;
                        UPDATE(mac,  4, update_send_counter);
                        mL2Event.UpdateMsg(mac,"CMD A2 :OK");
                    } else {
                        UPDATE(mac,  5, 0);
                        mL2Event.UpdateMsg(mac,"CMD A2 :Finish");
                    }
                } else {
                    // Index reported by the device, from bytes 5 and 6 big-endian; for example
                    // 0x01 0x02 gives 258.
                    int counter = (BLE_RX[5] & 0xff) * 256 + (BLE_RX[6] & 0xff);
                    mL2Event.UpdateError(mac,"CMD A2 Fail:" +String.format("%02x ", BLE_RX[4]) + "Counter:" + counter);
                    update_send_flag = false;
                }
            }
            if (BLE_RX[2] == (byte) 0xa3) {
                if (BLE_RX[4] == (byte) 0xe0) {
                    mL2Event.UpdateMsg(mac,"Complete");
                } else {
                    mL2Event.UpdateError(mac,"A3 Fail");
                }
                // A3 ends the update whether it passed or failed, and the checksums are zeroed for
                // the next run.
                update_send_flag = false;
                update_checksum_add = 0;
                update_checksum_xor = 0;
            }
            // The info reply is not encrypted, so it is read from the raw RX rather than BLE_RX.
            if (RX[0] == (byte) 0xfc) {
                switch (RX[1] & 0xff) {
                    //GetBLE Info
                    case 0x11:
                        // Builds a number from a leading 2 followed by RX[4], RX[3], RX[2] and
                        // RX[5], zero-padded to 3, 2, 2 and 3 digits, so later fields decide only
                        // when earlier ones tie.
                        String str_BLE_version = String.format("2%03d%02d%02d%03d", RX[4] & 0xFF, RX[3] & 0xFF, RX[2] & 0xFF, RX[5] & 0xFF);
                        long ble_version = Long.parseLong(str_BLE_version);
                        // Only a version strictly above the threshold goes on to command 0x01; an
                        // equal or lower one stops the update.
                        if (ble_version > 20180321004L) {
                            UPDATE(mac, 1, 0);
                        } else {
                            mL2Event.UpdateError(mac,"Fail :BLE too old");
                            update_send_flag = false;
                        }
                        break;
                }
            }
        }
    }

    // ===Read Bin==========================================================================
    private boolean readbin(String Mac,String pathString) {
        try {
            file_root = new File(pathString);
            bufferinput_updata = new BufferedInputStream(new FileInputStream(file_root));
            // Rounds up to whole 16-byte blocks. The array tail past the end of the file keeps
            // Java's zero fill: 1000 bytes gives a 1008-byte array ending in 8 zero bytes.
            updata_buffer_size = file_root.length() / 16;
            if ((file_root.length() % 16) > 0)
                updata_buffer_size++;
            bin_file = new byte[(int) (updata_buffer_size * 16)];
            try {
                bufferinput_updata.read(bin_file, 0, (int) (updata_buffer_size * 16));
            } finally {
                // The stream is closed even when the read throws, and the IOException then reaches
                // the outer catch.
                bufferinput_updata.close();
            }
        } catch (IOException e1) {
            mL2Event.UpdateError(Mac,"ReadBinFileFail");
            return false;
        }
        return true;
    }


    /**
     * Builds and sends one frame for STEP; only step 4 uses index. Encrypted frames start 0xfb
     * 0x21, hold 16 encoded bytes at 2..17, repeat the AES_Encode argument at 18, and end with the
     * XOR check byte at 19.
     */
    private void UPDATE(String mac, int STEP, int index) {
        switch (STEP) {
            case 0:
                byte[] send_byte_step0 = new byte[3];
                send_byte_step0[0] = (byte) (0xfb);
                send_byte_step0[1] = (byte) (0x11);
                send_byte_step0[2] = create_crc(send_byte_step0, 2);
                BleService.SendToRideControl(mac,send_byte_step0);
                break;
            case 1:
                byte[] aes_data_step1 = new byte[20];
                byte[] send_byte_step1 = new byte[20];
                aes_data_step1[0] = (byte) (0x01);
                aes_data_step1[1] = (byte) (0x01);
                // Only the first 16 encoded bytes are copied into the frame.
                aes_data_step1 = aes.AES_Encode((byte) 1, aes_data_step1);
                send_byte_step1[0] = (byte) (0xfb);
                send_byte_step1[1] = (byte) (0x21);
                for (int i = 0; i < 16; i++)
                    send_byte_step1[2 + i] = aes_data_step1[i];
                send_byte_step1[18] = (byte) 0x01;
                send_byte_step1[19] = create_crc(send_byte_step1, 19);
                BleService.SendToRideControl(mac,send_byte_step1);
                spend_time = System.currentTimeMillis();
                break;
            case 2:
                byte[] aes_data_step2 = new byte[20];
                byte[] send_byte_step2 = new byte[20];
                aes_data_step2[0] = (byte) (0x18);
                aes_data_step2[1] = (byte) (0x01);
                aes_data_step2 = aes.AES_Encode((byte) 1, aes_data_step2);
                send_byte_step2[0] = (byte) (0xfb);
                send_byte_step2[1] = (byte) (0x21);
                for (int i = 0; i < 16; i++)
                    send_byte_step2[2 + i] = aes_data_step2[i];
                send_byte_step2[18] = (byte) 0x01;
                send_byte_step2[19] = create_crc(send_byte_step2, 19);
                BleService.SendToRideControl(mac,send_byte_step2);
                break;
            case 3:
                // Rounds the block count up to whole groups of 16: 63 blocks gives 4 groups, which
                // is 64 packets.
                if (updata_buffer_size % 16 != 0)
                    buffer_size = updata_buffer_size / 16 + 1;
                else
                    buffer_size = updata_buffer_size / 16;
                byte[] aes_data_stepA = new byte[20];
                byte[] send_byte_stepA = new byte[20];
                aes_data_stepA[0] = (byte) (0xA1);
                aes_data_stepA[1] = (byte) (0x04);
                aes_data_stepA[2] = update_function;
                // Group count as two big-endian bytes; 4 gives 0x00 0x04.
                aes_data_stepA[3] = (byte) (buffer_size / 256);
                aes_data_stepA[4] = (byte) (buffer_size % 256);
                aes_data_stepA[5] = (byte) 0x10;
                aes_data_stepA = aes.AES_Encode((byte) 4, aes_data_stepA);
                send_byte_stepA[0] = (byte) (0xfb);
                send_byte_stepA[1] = (byte) (0x21);
                for (int i = 0; i < 16; i++)
                    send_byte_stepA[2 + i] = aes_data_stepA[i];
                send_byte_stepA[18] = (byte) 0x04;
                send_byte_stepA[19] = create_crc(send_byte_stepA, 19);
                BleService.SendToRideControl(mac,send_byte_stepA);
                break;
            case 4:
                byte[] read_byte = new byte[16];
                byte[] send_byte_step4 = new byte[20];
                // Packets past the padded array are sent as all 0xff. In the 1008-byte example,
                // packet 64 starts at 1008 and is all 0xff, and this padding still enters both
                // checksums.
                if (((index - 1) * 16) < bin_file.length) {
                    System.arraycopy(bin_file, (index - 1) * 16, read_byte, 0, 16);
                } else {
                    Arrays.fill(read_byte, (byte) 0xff);
                }

                send_byte_step4[0] = (byte) (0xAB);
                send_byte_step4[1] = (byte) (0x10);
                // Position within the group, 1 to 16: index%16 with 0 mapped to 0x10, so packet 16
                // gives 0x10 and packet 17 gives 1.
                send_byte_step4[2] = (byte) (0x00 + index % 16);
                if (send_byte_step4[2]==0)
                    send_byte_step4[2]=0x10;
                for (int i = 0; i < 16; i++) {
                    send_byte_step4[3 + i] = read_byte[i];
                    update_checksum_add += (read_byte[i]&0xff);
                    if (i % 2 == 0) {
                        // i is always even, so i+1 stays at or below 15 and each pair forms one
                        // big-endian word.
                        int temp = (read_byte[i] & 0xff) * 0x100 + (read_byte[i + 1] & 0xff);
                        update_checksum_xor ^= temp;
                    }
                }
                send_byte_step4[19] = create_crc(send_byte_step4, 19);
                BleService.SendToRideControl(mac,send_byte_step4);
                break;
            case 5:
                byte[] aes_data_stepA3 = new byte[20];
                byte[] send_byte_stepA3 = new byte[20];
                aes_data_stepA3[0] = (byte) (0xA3);
                aes_data_stepA3[1] = (byte) (0x08);
                // Sum as four big-endian bytes; each byte cast keeps only the low 8 bits of its
                // quotient. Bytes 6 and 7 stay zero, and the XOR word follows at 8 and 9.
                aes_data_stepA3[2] = (byte) (update_checksum_add / 256 / 256 / 256);
                aes_data_stepA3[3] = (byte) (update_checksum_add / 256 / 256);
                aes_data_stepA3[4] = (byte) (update_checksum_add / 256);
                aes_data_stepA3[5] = (byte) (update_checksum_add % 256);
                aes_data_stepA3[6] = (byte) (0);
                aes_data_stepA3[7] = (byte) (0);
                aes_data_stepA3[8] = (byte) (update_checksum_xor / 256);
                aes_data_stepA3[9] = (byte) (update_checksum_xor % 256);
                aes_data_stepA3 = aes.AES_Encode((byte) 8, aes_data_stepA3);
                send_byte_stepA3[0] = (byte) (0xfb);
                send_byte_stepA3[1] = (byte) (0x21);
                for (int i = 0; i < 16; i++)
                    send_byte_stepA3[2 + i] = aes_data_stepA3[i];
                send_byte_stepA3[18] = (byte) 0x08;
                send_byte_stepA3[19] = create_crc(send_byte_stepA3, 19);
                BleService.SendToRideControl(mac,send_byte_stepA3);
                break;
        }
    }


    /**
     * Sends the same frame as UPDATE step 2 without changing any update state.
     */
    void cmd_18(String mac) {
        byte[] aes_data_step = new byte[20];
        byte[] send_byte_step = new byte[20];
        aes_data_step[0] = (byte) (0x18);
        aes_data_step[1] = (byte) (0x01);
        aes_data_step = aes.AES_Encode((byte) 1, aes_data_step);
        send_byte_step[0] = (byte) (0xfb);
        send_byte_step[1] = (byte) (0x21);
        for (int i = 0; i < 16; i++)
            send_byte_step[2 + i] = aes_data_step[i];
        send_byte_step[18] = (byte) 0x01;
        send_byte_step[19] = create_crc(send_byte_step, 19);
        BleService.SendToRideControl(mac,send_byte_step);
    }

    /**
     * XOR of the first length bytes, placed by callers right after them; for step 0, 0xfb ^ 0x11
     * gives 0xea.
     */
    public byte create_crc(byte[] byte_data, int length) {
        byte CRC = 0;
        for (int i = 0; i < length; i++) {
            CRC = (byte)(CRC ^ byte_data[i]);
        }
        return CRC;
    }

    /**
     * With both flags cleared, BLE_receive and BLE_step3_L2 ignore later events; the next
     * StartL2Update resets the checksums.
     */
    public void cancelupdate(){
        update_send_flag = false;
        is_step3 = false;
    }
}
