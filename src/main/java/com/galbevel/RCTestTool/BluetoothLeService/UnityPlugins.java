/*
 * Bridges a Unity game to Android Bluetooth LE work: static methods called from Unity post their
 * work to the UI thread of the activity captured at class load. From there they call a shared
 * BleService, three firmware-update helpers, four tracker-file helpers and the DFU library. Init
 * must run first, since it builds those helpers (each only if still null) and hands them to the
 * BleService. Results flow back as UnitySendMessage calls to the object named by TAG, with fields
 * joined by '|'. Outgoing 20-byte packets get AES over bytes 2..17, every outgoing packet gets a
 * trailing XOR check byte, and incoming packets with 0x21 in byte 1 are decrypted.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class UnityPlugins extends Activity {
    private static final String TAG = "UnityPlugins#";
    /**
     * Read once when the class loads; every later call posts its work to this activity's UI
     * thread, so Unity's current activity must already be set by then.
     */
    private static Activity mUnityplayer = UnityPlayer.currentActivity;
    /**
     * Built by Init and read by StartScan; Destroy sets it back to null.
     */
    public static BleService mBleService = null;
    /**
     * Each helper is created by Init and passed to the BleService; the Start and Abort methods
     * below call them directly, so they throw NullPointerException on the UI thread if Init has
     * not run yet.
     */
    public static UPDATE_set_L2 m_UPDATE_set_L2 = null;
    public static UPDATE_set_v1 m_UPDATE_set_v1 = null;
    public static UPDATE_set_v2 m_UPDATE_set_v2 = null;
    public static Tracker_get_Single m_Tracker_get_Single = null;
    public static Tracker_write_Single m_Tracker_write_Single = null;
    public static Tracker_get_SyncFile m_Tracker_get_SyncFile = null;
    public static Tracker_write_SyncFile m_Tracker_write_SyncFile = null;

    /**
     * Forwards each DFU library event to Unity: status names go to DFUStatus as 'address|Name',
     * percent goes to DFUProgress, and failures go to DFUError as
     * 'address|error|errorType|message'. Registered in Init and unregistered in Destroy.
     */
    private static final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Connecting");
        }

        @Override
        public void onDeviceConnected(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Connected");
        }

        @Override
        public void onDfuProcessStarting(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Starting");
        }

        @Override
        public void onDfuProcessStarted(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Started");
        }

        @Override
        public void onEnablingDfuMode(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|EnablingDFUMode");
        }

        @Override
        public void onProgressChanged(@NonNull String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Only the percent is sent, and speed and part counts are dropped, so Unity gets e.g.
            // 'AA:BB|42'.
            UnityPlayer.UnitySendMessage(TAG, "DFUProgress", deviceAddress + "|" + percent);
        }

        @Override
        public void onFirmwareValidating(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Validating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Disconnecting");
        }

        @Override
        public void onDeviceDisconnected(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Disconnected");
        }

        @Override
        public void onDfuCompleted(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Completed");
        }

        @Override
        public void onDfuAborted(@NonNull String deviceAddress) {
            UnityPlayer.UnitySendMessage(TAG, "DFUStatus", deviceAddress + "|Aborted");
        }

        @Override
        public void onError(@NonNull String deviceAddress, int error, int errorType, String message) {
            UnityPlayer.UnitySendMessage(TAG, "DFUError", deviceAddress + "|" + error + "|" + errorType + "|" + message);
        }
    };

    /**
     * The work runs later on the UI thread, so no field is set yet when Init returns; calls that
     * Unity makes afterwards are queued behind it and see the built objects.
     */
    public static void Init() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Init.....");
                // Permission requests are issued on every Init, before any helper is built.
                checkPermission();
                if(m_UPDATE_set_L2 == null) {
                    // The L2 helper and the v2 helper report under the same Unity method names, so
                    // a Unity handler receives both through L2_UpdateMsg and L2_UpdateError.
                    m_UPDATE_set_L2 = new UPDATE_set_L2(new L2Event() {
                        @Override
                        public void UpdateMsg(String address, String msg) {
                            UnityPlayer.UnitySendMessage(TAG, "L2_UpdateMsg", address+"|"+msg);
                        }

                        @Override
                        public void UpdateError(String address, String errormsg) {
                            UnityPlayer.UnitySendMessage(TAG, "L2_UpdateError", address+"|"+errormsg);
                        }
                    });
                }

                if(m_UPDATE_set_v1 == null) {
                    m_UPDATE_set_v1 = new UPDATE_set_v1(new L1Event() {
                        @Override
                        public void UpdateMsg(String address, String msg) {
                            UnityPlayer.UnitySendMessage(TAG, "L1_UpdateMsg", address+"|"+msg);
                        }

                        @Override
                        public void UpdateError(String address, String errormsg) {
                            UnityPlayer.UnitySendMessage(TAG, "L1_UpdateError", address+"|"+errormsg);
                        }
                    });
                }

                if(m_UPDATE_set_v2 == null) {
                    m_UPDATE_set_v2 = new UPDATE_set_v2(new L2Event() {
                        @Override
                        public void UpdateMsg(String address, String msg) {
                            UnityPlayer.UnitySendMessage(TAG, "L2_UpdateMsg", address+"|"+msg);
                        }

                        @Override
                        public void UpdateError(String address, String errormsg) {
                            UnityPlayer.UnitySendMessage(TAG, "L2_UpdateError", address+"|"+errormsg);
                        }
                    });
                }

                // All four tracker helpers share mTrackerEvent, which is assigned when the class
                // loads, before Init can run.
                if(m_Tracker_get_Single == null){
                    m_Tracker_get_Single = new Tracker_get_Single(mTrackerEvent);

                }

                if(m_Tracker_write_Single == null){
                    m_Tracker_write_Single = new Tracker_write_Single(mTrackerEvent);

                }

                if(m_Tracker_get_SyncFile == null){
                    m_Tracker_get_SyncFile = new Tracker_get_SyncFile(mTrackerEvent);

                }

                if(m_Tracker_write_SyncFile == null){
                    m_Tracker_write_SyncFile = new Tracker_write_SyncFile(mTrackerEvent);

                }



                // The BleService receives the helpers as they stand at this point, so they must be
                // built above first or it would be handed nulls.
                if(mBleService == null)
                {
                    mBleService = new BleService(mUnityplayer, new BleEvent() {
                        @Override
                        public void OnReceiveDevice(String address, String deviceName, int rssi) {
                            // Drops devices with no name, including names that arrive as the
                            // literal text 'null'.
                            if(deviceName == null || deviceName.equals("null"))
                                return;
                            Log.d(TAG, "OnReceiveDevice | address:" + address + ", name:" + deviceName);
                            UnityPlayer.UnitySendMessage(TAG, "OnReceiveDevice", address + "|" + deviceName + "|" + rssi);
                        }

                        @Override
                        public void DeviceStateChange(String address, BLEObj.BLEStatus newStatus) {
                            Log.d(TAG, "DeviceStateChange | address:" + address + ", newStatus:" + newStatus.toString());
                            String str = address +"|";
                            // Any state other than the four listed ones is reported to Unity as
                            // Disconnect.
                            switch (newStatus)
                            {
                                case Disconnect:
                                    str += "Disconnect";
                                    break;
                                case Connecting:
                                    str += "Connecting";
                                    break;
                                case Connected:
                                    str += "Connected";
                                    break;
                                case Disconnecting:
                                    str += "Disconnecting";
                                    break;
                                default:
                                    str += "Disconnect";
                                    break;
                            }
                            UnityPlayer.UnitySendMessage(TAG, "DeviceStateChange", str);
                        }

                        @Override
                        public void OnReceiveRawData(String address, byte[] data) {
                            Log.d(TAG, "PluginOnReceiveRawData | address:"+address+", data.length:"+data.length);
                            // Builds 'address|b0,b1,...' in upper-case hex, e.g. address 'AA:BB'
                            // with bytes 0x0A,0xFF gives 'AA:BB|0A,FF'; an empty array leaves just
                            // the address with no '|'.
                            String str = address;
                            for(int i=0; i<data.length; i++) {
                                if(i == 0) {
                                    str = String.format("%s|%02X", str, (data[i]&0xFF));
                                }
                                else if(i > 0) {
                                    str = String.format("%s,%02X", str, (data[i]&0xFF));
                                }
                            }
                            // Kept before Decode runs, because Decode overwrites bytes 2..17 of
                            // data in place.
                            String raw = str;
                            // Only packets of at least 20 bytes with 0x21 in byte 1 are decrypted;
                            // Decode reads up to byte 18, so a shorter packet cannot be passed to
                            // it.
                            if(data.length >= 20 && data[1] == 0x21) {
                                byte[] decode = Decode(data);
                                str = address;
                                for(int i=0; i<decode.length; i++) {
                                    if(i == 0) {
                                        str = String.format("%s|%02X", str, (decode[i]&0xFF));
                                    }
                                    else if(i > 0) {
                                        str = String.format("%s,%02X", str, (decode[i]&0xFF));
                                    }
                                }
                                // The decrypted form goes first, then the raw form is sent for
                                // every packet, so Unity gets one or two messages per packet.
                                UnityPlayer.UnitySendMessage(TAG, "OnReceiveDecodeRawData", str);
                            }
                            UnityPlayer.UnitySendMessage(TAG, "OnReceiveEncodeRawData", raw);
                        }
                    }, m_UPDATE_set_L2, m_UPDATE_set_v1, m_UPDATE_set_v2, m_Tracker_get_Single, m_Tracker_write_Single, m_Tracker_get_SyncFile, m_Tracker_write_SyncFile);

                }
                // The notification channel is created and the progress listener registered on
                // every Init, even when the service already exists.
                DfuServiceInitiator.createDfuNotificationChannel(mUnityplayer);
                DfuServiceListenerHelper.registerProgressListener(mUnityplayer, dfuProgressListener);
            }
        });
    }


    /**
     * Shared by all four tracker helpers; forwards their messages and errors as 'address|text'.
     */
    private static final TrackerEvent mTrackerEvent =  new TrackerEvent() {

        @Override
        public void TrackerMsg(String address, String msg) {
            UnityPlayer.UnitySendMessage(TAG, "TrackerMsg", address+"|"+msg);
        }

        @Override
        public void TrackerError(String address, String errormsg) {
            UnityPlayer.UnitySendMessage(TAG, "TrackerError", address+"|"+errormsg);
        }
    };

    /**
     * Only mBleService and m_UPDATE_set_L2 are cleared. The next Init rebuilds these two and
     * passes the existing v1, v2 and tracker helpers to the new BleService. This runs on the UI
     * thread too, after the calls that Unity made before it.
     */
    public static void Destroy()
    {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBleService = null;
                m_UPDATE_set_L2 = null;
                DfuServiceListenerHelper.unregisterProgressListener(mUnityplayer, dfuProgressListener);
            }
        });
    }

    public static void StartScan() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "StartScan...");
                // Goes through the instance built by Init, while the other BLE calls below use
                // static BleService methods.
                mBleService.StartScan();
            }
        });
    }

    public static void StopScan() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "StopScan...");
                BleService.StopScan();
            }
        });
    }

    public static void Connect(final String address) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Connect :" + address);
                BleService.ConnectDevice(address);

            }
        });
    }

    public static void Disconnect(final String address) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Disconnect :" + address);
                BleService.DisconnectDevice(address);
            }
        });
    }

    /**
     * The controller returned by the last StartDFU is kept for AbortDFU; nothing here clears it
     * afterwards.
     */
    private static DfuServiceInitiator starter = null;
    private static DfuServiceController starter_controller = null;
    public static void StartDFU(final String address, final String filepath) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new initiator is built for each call with the settings from
                // initializeDfuStarter, then pointed at the zip at filepath and started as
                // DfuService.
                starter = initializeDfuStarter(address);
                starter.setZip(filepath);
                starter_controller = starter.start(mUnityplayer, DfuService.class);
            }
        });
    }

    public static void AbortDFU() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when StartDFU has never run.
                if(starter_controller == null)
                    return;
                starter_controller.abort();
            }
        });
    }

    public static void StartL2(final String address, final String func, final String filePath) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // func is a hex string cast to a byte, e.g. '1A' gives 26, and '1FF' gives 511,
                // which the cast cuts to 0xFF; text that is not hex throws NumberFormatException
                // on the UI thread.
                byte type = (byte)Integer.parseInt(func, 16);
                m_UPDATE_set_L2.StartL2Update(address, type, filePath);
            }
        });
    }

    public static void AbortL2() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the current L2 helper, which is null after Destroy until Init runs again.
                m_UPDATE_set_L2.cancelupdate();
            }
        });
    }

    public static void StartL1(final String address, final String func, final String filePath) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte type = (byte)Integer.parseInt(func, 16);
                m_UPDATE_set_v1.StartL1Update(address, type, filePath);
            }
        });
    }

    public static void AbortL1() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_UPDATE_set_v1.cancelupdate();
            }
        });
    }


    public static void StartV2(final String address, final String func, final String filePath) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte type = (byte)Integer.parseInt(func, 16);
                m_UPDATE_set_v2.StartV2Update(address, type, filePath);
            }
        });
    }

    public static void AbortV2() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_UPDATE_set_v2.cancelupdate();
            }
        });
    }

    /**
     * Shared settings for every DFU transfer: foreground service, no resume of an earlier
     * transfer, no bond kept and no forced DFU.
     */
    private static DfuServiceInitiator initializeDfuStarter(final String address) {
        final DfuServiceInitiator starter = new DfuServiceInitiator(address);
        starter.setForeground(true);
        starter.disableResume();
        starter.setDeviceName("GIANT e-bike");
        starter.setKeepBond(false);

        starter.setForceDfu(false);

        // packet receipt notifications every 12 packets
        starter.setPacketsReceiptNotificationsEnabled(true);
        // The device confirms after every 12 packets, which paces the upload.
        starter.setPacketsReceiptNotificationsValue(12);

        // Delay in milliseconds before each data object is prepared on the device.
        starter.setPrepareDataObjectDelay(400);

        /**
         * Buttonless service: abortOnProgress
         */
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        return starter;
    }

    /**
     * The address, save path and directory and file numbers are passed unchanged to the get-single
     * helper.
     */
    public static void GetTrackerFile(final String address, final String savePath, final int RootDir, final int ChildDir, final int FileID) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Tracker_get_Single.Start_get_Single(address, savePath, RootDir, ChildDir, FileID);
            }
        });
    }

    public static void AbortGetTrackerFile() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Tracker_get_Single.cancel();
            }
        });
    }

    public static void WriteTrackerFile(final String address, final String filePath, final int RootDir, final int ChildDir) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Tracker_write_Single.Start_write_Single(address, filePath, RootDir, ChildDir);
            }
        });
    }

    public static void AbortWriteTrackerFile() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Tracker_write_Single.cancel();
            }
        });
    }

    /**
     * Progress and results for this and the other tracker calls return through mTrackerEvent as
     * TrackerMsg or TrackerError.
     */
    public static void GetTrackerUnsyncFiles(final String address, final int RootDir, final int ChildDir) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Tracker_get_SyncFile.Start_get_SyncFile(address, RootDir, ChildDir);
            }
        });
    }

    public static void AbortGetTrackerUnsyncFiles() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Tracker_get_SyncFile.cancel();
            }
        });
    }

    public static void WriteTrackerUnsyncFiles(final String address, final int RootDir, final int ChildDir, final int FileID) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Tracker_write_SyncFile.Start_write_SyncFile(address, RootDir, ChildDir, FileID);
            }
        });
    }

    public static void AbortWriteTrackerUnsyncFiles() {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Tracker_write_SyncFile.cancel();
            }
        });
    }

    /**
     * data holds comma-separated hex bytes and key_num a hex key number; the bytes are encrypted
     * and checksummed by Encode, then sent with BleService.SendToRideControl.
     */
    public static void SendData(final String address, final String data, final String key_num) {
        mUnityplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SendData :" + address+"|"+data);
                // An empty data string splits into one empty item, which parseInt rejects with
                // NumberFormatException, so Encode never receives an empty array.
                String[] send_data = data.split(",");
                Log.d(TAG, "Lenth: " + send_data.length + ", Item0:" + send_data[0]);
                byte[] data_byte = new byte[send_data.length];
                for(int i=0; i<send_data.length; i++) {
                    int r = Integer.parseInt(send_data[i], 16);
                    data_byte[i] = (byte)r;
                    Log.d(TAG, "SendData r: " + r +", byte: " + String.format("%02X", (data_byte[i]&0xFF)));
                }

                byte key = (byte)Integer.parseInt(key_num, 16);
                // The last byte the caller supplies is replaced by the check byte, e.g.
                // '10,21,05,00' is sent as 10,21,05,34, since 0x10^0x21^0x05 = 0x34.
                data_byte = Encode(data_byte, key);
                BleService.SendToRideControl(address, data_byte);
            }
        });
    }

    /**
     * Shared by Encode and Decode.
     */
    private static final AES class_AES = new AES();
    /**
     * Only a 20-byte packet is encrypted: bytes 2..17 go into a 20-byte buffer whose last four
     * bytes stay zero, the AES helper encodes it with key_num, and the first 16 result bytes
     * replace bytes 2..17. Any length then gets its last byte set to the XOR of all bytes before
     * it, and the same array is returned.
     */
    private static byte[] Encode(byte[] input, byte key_num) {
        if(input.length == 20) {
            byte[] aes_data = new byte[20];
            for (int i = 0; i < 16; i++) {
                aes_data[i] = input[i + 2];
            }
            aes_data = class_AES.AES_Encode(key_num, aes_data);
            for (int i = 0; i < 16; i++) {
                input[2 + i] = aes_data[i];
            }
        }
        input[input.length-1] = create_crc(input, input.length-1);
        return input;
    }

    /**
     * Reverses the encryption step for bytes 2..17, using byte 18 as the key number; it works in
     * place on input, which needs at least 19 bytes.
     */
    private static byte[] Decode(byte[] input) {
        byte[] aes_data = new byte[16];
        for(int i=0; i<16; i++) {
            aes_data[i] = input[i+2];
        }
        aes_data = class_AES.AES_Decode(input[18], aes_data);
        for(int i=0; i<16; i++) {
            input[2+i] = aes_data[i];
        }
        return input;
    }

    /**
     * XOR of the first num bytes; num 0 gives 0, and e.g. bytes 01,02,03 give 00.
     */
    public static byte create_crc(byte[] data, int num) {
        byte crc = 0;
        for(int i=0; i<num; i++) {
            crc = (byte)(crc ^ data[i]);
        }
        return crc;
    }

    /**
     * Asks for the Bluetooth and storage permissions on the captured activity; the same set is
     * requested under request codes 0 and 1, both through the activity and through ActivityCompat.
     */
    public static void checkPermission() {
        String[] items = {android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE};
        mUnityplayer.requestPermissions(items, 0);
        mUnityplayer.requestPermissions(items, 1);
        ActivityCompat.requestPermissions(mUnityplayer, items, 0);
        ActivityCompat.requestPermissions(mUnityplayer, items, 1);
    }


    /**
     * AES in CBC mode with PKCS5 padding over the whole text with the given IV and key; any
     * failure, such as a key that is not 16, 24 or 32 bytes or an IV that is not 16 bytes, returns
     * null instead of throwing.
     */
    private static byte[] EncodeAES(byte[] iv, byte[] key, byte[] text) {
        try
        {
            AlgorithmParameterSpec mAlgorithmParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(key, "AES");
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            mCipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec, mAlgorithmParameterSpec);
            return mCipher.doFinal(text);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Reverses EncodeAES with the same IV and key; a wrong key, IV or padding makes it return
     * null.
     */
    private static byte[] DecodeAES(byte[] iv, byte[] key, byte[] text)
    {
        try
        {
            AlgorithmParameterSpec mAlgorithmParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(key, "AES");
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, mAlgorithmParameterSpec);


            return mCipher.doFinal(text);

        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
