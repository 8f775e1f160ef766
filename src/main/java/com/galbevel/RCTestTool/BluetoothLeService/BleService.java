/*
 * Scans for BLE devices whose advertising data matches either of two patterns and keeps them in
 * one static list. It connects to them, runs a short setup that enables notifications and writes a
 * config value, then passes each data notification to seven handler objects and a BleEvent
 * listener. All state is static, so the constructor has to run before scanning: it stores the
 * context, the listener and the handlers, and it fetches the adapter that the callbacks and API
 * methods use. Outgoing data goes to the config characteristic through SendToRideControl, and each
 * write's completion comes back through onCharacteristicWrite. Connection changes reach the list
 * through SetBLEObj.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class BleService {
    private static final String TAG = "RCTestTool.BleService";

    /**
     * UUID_SERV contains both characteristics below. UUID_CONF receives the setup write and every
     * SendToRideControl write, and UUID_DATA sends the notifications that are passed on to the
     * handlers.
     */
    public static UUID UUID_SERV = UUID.fromString("4D500001-4745-5630-3031-E50E24DCCA9E");
    public static UUID UUID_CONF = UUID.fromString("4D500002-4745-5630-3031-E50E24DCCA9E");
    public static UUID UUID_DATA = UUID.fromString("4D500003-4745-5630-3031-E50E24DCCA9E");
    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peripheral send notifications.
     */
    public static UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static so that the static scan methods can reach the adapter without an instance. BTAdapter
     * stays null when the manager is unavailable.
     */
    public static BluetoothManager mBleManager = null;
    public static BluetoothAdapter BTAdapter = null;
    /**
     * Shared by all instances. The scan callback fills it, StartScan empties it, and SetBLEObj
     * trims it on disconnect. Scan and GATT callbacks come on their own threads, so each use
     * holds the BleService class lock.
     */
    public static ArrayList<BLEObj> BTDevice_List = new ArrayList<>();


    //object use for BLE callback function.
    private static Context mContext = null;
    /**
     * Every callback target is static and is overwritten by each constructor call, so the most
     * recently built BleService decides which listener and handlers receive events for all
     * devices.
     */
    private static BleEvent mBleEvent = null;
    private static UPDATE_set_L2 mUpdate_set_l2 = null;
    private static UPDATE_set_v1 mUpdate_set_v1 = null;
    private static UPDATE_set_v2 mUpdate_set_v2 = null;
    private static Tracker_get_Single mTracker_get_single = null;
    private static Tracker_write_Single mTracker_write_single = null;
    private static Tracker_get_SyncFile mTracker_get_syncfile = null;
    private static Tracker_write_SyncFile mTracker_write_syncfile = null;

    //DFU - Scan target device
    public static String targetDevice = "";

    //***************************
    // BLE Callback Function
    //***************************
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // discoverServices is called on every state change, and its result arrives in
        // onServicesDiscovered. The listener hears the new state before SetBLEObj updates the
        // list, so on Disconnect the entry is still present while the listener runs.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String deviceAddress = gatt.getDevice().getAddress();

            gatt.discoverServices();
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Trace after a connect: the descriptor write from onServicesDiscovered
                    // completes and runs step 0 (the config write). That write's completion runs
                    // step 1 (a descriptor write), whose completion runs the idle default, leaving
                    // setupStep at 3.
                    setupStep = 0;
                    mBleEvent.DeviceStateChange(deviceAddress, BLEObj.BLEStatus.Connected);
                    SetBLEObj(deviceAddress, BLEObj.BLEStatus.Connected);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    mBleEvent.DeviceStateChange(deviceAddress, BLEObj.BLEStatus.Connecting);
                    SetBLEObj(deviceAddress, BLEObj.BLEStatus.Connecting);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    mBleEvent.DeviceStateChange(deviceAddress, BLEObj.BLEStatus.Disconnect);
                    SetBLEObj(deviceAddress, BLEObj.BLEStatus.Disconnect);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    mBleEvent.DeviceStateChange(deviceAddress, BLEObj.BLEStatus.Disconnecting);
                    SetBLEObj(deviceAddress, BLEObj.BLEStatus.Disconnecting);
                    break;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications need both the local flag and the descriptor write. That write's
            // completion starts SetupSensorStep through onDescriptorWrite.
            // A device that the second scan pattern accepted may lack the service; it gets no setup.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(UUID_SERV) != null) {
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = gatt.getService(UUID_SERV).getCharacteristic(UUID_DATA);
                gatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true);
                BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Finds the entry through the handle that ConnectDevice stored from connectGatt, so
            // this runs whether or not the service was found.
            BLEObj obj = getBLEObj(gatt);
            obj.m_BluetoothGatt = gatt;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                if (UUID_SERV.equals(characteristic.getUuid())) {
                }
            }
        }

        // Every write completion ends here, including the setup write and SendToRideControl
        // writes. On success, two update handlers get their step-3 call whatever characteristic
        // was written, and the listener then receives the value that was written.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //Setup Sensor
            if (UUID_CONF.equals(characteristic.getUuid())) {
                // During setup this is the completion of the step 0 config write, and it starts
                // step 1. After setup it only advances the counter.
                SetupSensorStep(gatt);
            }
            if(BluetoothGatt.GATT_SUCCESS == status) {
                mUpdate_set_l2.BLE_step3_L2(gatt.getDevice().getAddress());
                mUpdate_set_v2.BLE_step3_v2(gatt.getDevice().getAddress());
            }
            mBleEvent.OnReceiveRawData(gatt.getDevice().getAddress(), characteristic.getValue());
        }

        //接收到硬件返回的数据
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each UUID_DATA notification goes to all seven handlers and then to the listener,
            // each time with the same address and value. Notifications from other characteristics
            // are ignored.
            if (UUID_DATA.equals(characteristic.getUuid())) {
                mUpdate_set_l2.BLE_receive(gatt.getDevice().getAddress(), characteristic.getValue());
                mUpdate_set_v1.BLE_receive(gatt.getDevice().getAddress(), characteristic.getValue());
                mUpdate_set_v2.BLE_receive(gatt.getDevice().getAddress() ,characteristic.getValue());
                mTracker_get_single.BLE_receive(gatt.getDevice().getAddress(), characteristic.getValue());
                mTracker_write_single.BLE_receive(gatt.getDevice().getAddress(), characteristic.getValue());
                mTracker_get_syncfile.BLE_receive(gatt.getDevice().getAddress(), characteristic.getValue());
                mTracker_write_syncfile.BLE_receive(gatt.getDevice().getAddress(), characteristic.getValue());
                mBleEvent.OnReceiveRawData(gatt.getDevice().getAddress(), characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The first completion after a connect, from onServicesDiscovered, runs step 0. The
            // second, from step 1, runs the idle default case.
            SetupSensorStep(gatt);
        }

        // One counter for the static callback, shared by all devices and reset on each connection,
        // so the setup runs for every connection. Step 0 writes the config, step 1 re-enables
        // notifications, and 2 and up do nothing. Later UUID_CONF writes only increment it.
        int setupStep = 0;

        // Steps 0 and 1 look up UUID_SERV without a null check, so they rely on
        // onServicesDiscovered having found that service.
        public void SetupSensorStep(BluetoothGatt gatt) {
            switch (setupStep) {
                case 0:
                    BluetoothGattCharacteristic characteristic = gatt.getService(UUID_SERV).getCharacteristic(UUID_CONF);
                    // Sent once per connection; its completion returns through
                    // onCharacteristicWrite, which moves the setup on to step 1.
                    characteristic.setValue(new byte[]{0, 1, 2});
                    gatt.writeCharacteristic(characteristic);
                    break;
                case 1:
                    BluetoothGattCharacteristic mBluetoothGattCharacteristic = gatt.getService(UUID_SERV).getCharacteristic(UUID_DATA);
                    gatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true);
                    BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    break;
                default:
                    break;
            }
            // The counter is incremented after every call, including the no-op ones, so it keeps
            // growing past 2 until the next STATE_CONNECTED.
            setupStep++;
        }
    };

    public BleService(Context context, BleEvent event, UPDATE_set_L2 update_set_l2, UPDATE_set_v1 update_set_v1,
                      UPDATE_set_v2 update_set_v2, Tracker_get_Single tracker_get_single, Tracker_write_Single tracker_write_single,
                      Tracker_get_SyncFile tracker_get_syncfile, Tracker_write_SyncFile tracker_write_syncfile)
    {
        //指定cele callback class. start
        mContext = context;
        mBleEvent = event;
        mUpdate_set_l2 = update_set_l2;
        mUpdate_set_v1 = update_set_v1;
        mUpdate_set_v2 = update_set_v2;
        mTracker_get_single = tracker_get_single;
        mTracker_write_single = tracker_write_single;
        mTracker_get_syncfile = tracker_get_syncfile;
        mTracker_write_syncfile = tracker_write_syncfile;
        //指定cele callback class. end

        //BLE related setting. start
        mBleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter is only called when the system service exists. Either null is only logged,
        // and StartScan and StopScan then do nothing.
        BTAdapter = (mBleManager != null) ? mBleManager.getAdapter() : null;
        if (mBleManager == null) {
            Log.d(TAG, "mBleManager is null.");
        }

        if (BTAdapter == null) {
            Log.d(TAG, "BTAdapter is null.");
        }
        //BLE related setting. end
    }

    //掃描回來的裝置Callback函數
    public static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Devices that fail the advertising check are ignored completely, including the
                // update target.
                if (IsEbike(scanRecord)) {

                    // Each address is added and reported only once per scan, compared without
                    // regard to case. Repeat advertisements are dropped until StartScan empties
                    // the list.
                    if(!CheckBTDevice(device.getAddress()))
                    {
                        BLEObj obj = new BLEObj();
                        obj.m_Address = device.getAddress();
                        obj.m_BluetoothDevice = device;

                        synchronized (BleService.class) { BTDevice_List.add(obj); }
                        mBleEvent.OnReceiveDevice(device.getAddress(), device.getName(), rssi);
                    }

                    // The add above has already run, so ConnectDevice finds the entry even on the
                    // target's first sighting. The match with targetDevice is case-sensitive,
                    // unlike the list lookups.
                    if(mUpdate_set_v1.updata_send_flag || mUpdate_set_v2.updata_send_flag) {
                        if (device.getAddress().equals(targetDevice)) {
                            StopScan();
                            ConnectDevice(targetDevice);
                        }
                    }
                }
        }
    };

    //check符合裝置 (scan record, reversed hex)
    private static boolean IsEbike(byte[] scanRecord) {
        String org = "";
        // Bytes are appended last to first as two uppercase hex digits each; for example, {0x02,
        // 0x1A} becomes "1A02".
        for (int i = scanRecord.length - 1; i >= 0; i--) {
            org += String.format("%02X", scanRecord[i]);
        }

        // Lowercasing both the record text and the patterns makes the search case-insensitive. A
        // record that contains either pattern passes.
        String compare = org.toLowerCase();
        if(!compare.contains("4D500001".toLowerCase()) && !compare.contains("06FE59".toLowerCase()) ){
            return false;
        }
        return true;
    }

    /**
     * Returns false at the first missing link: an unknown address, no GATT handle because
     * ConnectDevice never ran, no UUID_SERV, or no UUID_CONF. True only means a write was
     * requested.
     */
    private static boolean WriteData(String address ,byte[] data) {
        if (address != null) {
            BLEObj obj = getBLEObj(address);
            if (obj == null)
                return false;
            if (obj.m_BluetoothGatt == null)
                return false;
            BluetoothGattService Service = obj.m_BluetoothGatt.getService(UUID_SERV);
            if (Service == null)
                return false;
            BluetoothGattCharacteristic characteristic =
                    Service.getCharacteristic(UUID_CONF);
            if (characteristic == null)
                return false;
            writeCharacteristic(obj.m_BluetoothGatt ,characteristic, data);
            return true;
        }
        return false;
    }

    /**
     * Checks that the handle belongs to a listed entry before setting the value and requesting the
     * write. The outcome arrives later in onCharacteristicWrite.
     */
    private static BluetoothGattCharacteristic writeCharacteristic (BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic, final byte[] values) {
        if(gatt == null)
            return null;

        BLEObj obj = getBLEObj(gatt);
        if (obj == null)
            return null;

        characteristic.setValue(values);
        gatt.writeCharacteristic(characteristic);

        return characteristic;
    }

    private void UpdateBLEObj(String address, BLEObj.BLEStatus status)
    {
        BLEObj obj = getBLEObj(address);
        if(obj == null)
            return;
    }

    //***************************
    // BLE API
    //***************************
    public void StartScan() {
        Log.d(TAG, "StartScan");
        // Disconnecting every listed device first means each scan starts from an empty list, and
        // the caller waits about one second for each open connection.
        ClearDevices();
        if (BTAdapter != null) {
            BTAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Each open handle is disconnected and closed. An exception is logged and the loop moves on to
     * the next entry, and the list is emptied either way.
     */
    private static synchronized void ClearDevices() {
        for (int i = 0; i < BTDevice_List.size(); i++) {
            if (BTDevice_List.get(i).m_BluetoothGatt != null) {
                try {
                    BTDevice_List.get(i).m_BluetoothGatt.disconnect();
                    BTDevice_List.get(i).m_BluetoothGatt.close();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BTDevice_List.get(i).m_BluetoothGatt = null;
                } catch (Exception e) {
                    Log.e(TAG, "ClearDevices Error :"+e);
                }
            }
        }
        BTDevice_List.clear();
    }

    /**
     * Only scanned entries that are not Connected get a connect call. autoConnect is false, so
     * this is a direct attempt, and the returned handle is stored at once so that getBLEObj(gatt)
     * finds the entry in later callbacks. True means connectGatt was called.
     */
    public static boolean ConnectDevice(String address) {
        BLEObj obj = getBLEObj(address);
        if(obj == null)
            return false;

        if (obj.status == BLEObj.BLEStatus.Connected)
            return false;

        if(!BTDevice_List.isEmpty() && CheckBTDevice(address))
        {
            obj.m_BluetoothGatt = obj.m_BluetoothDevice.connectGatt(mContext.getApplicationContext(), false, mGattCallback);
        }
        else
        {
            Log.e(TAG, "The device:["+address+"] is not exists.");
            return false;
        }
        return true;
    }

    /**
     * Closes the handle after a one-second wait that blocks the caller, then clears it, but leaves
     * the entry in the list. The entry's status is not changed here.
     */
    public static boolean DisconnectDevice(String address) {
        Log.d(TAG,"DisconnectDevice:" + address);
        if(!BTDevice_List.isEmpty() && CheckBTDevice(address))
        {
            BLEObj obj = getBLEObj(address);
            if (obj == null)
                return false;

            if (obj.m_BluetoothGatt == null)
                return false;

            BluetoothGatt gatt = obj.m_BluetoothGatt;
            gatt.disconnect();
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            gatt.close();
            obj.m_BluetoothGatt = null;
            Log.d(TAG, "DisconnectDevice :"+ address);
        }
        else
        {
            Log.d(TAG, "The device:["+address+"] is not exists.");
            return false;
        }
        return true;
    }

    /**
     * Compares with the device's own address without regard to case, so a lowercase address finds
     * an entry stored in uppercase.
     */
    private static synchronized boolean CheckBTDevice (String address)
    {
        boolean isExists = false;
        for (BLEObj obj : BTDevice_List)
        {
            if (obj != null && obj.m_BluetoothDevice != null && obj.m_BluetoothDevice.getAddress().compareToIgnoreCase(address) == 0)
            {
                isExists = true;
                break;
            }
        }

        return isExists;
    }

    /**
     * Compares with m_Address without regard to case and skips entries that have no device.
     * Returns the first match, or null.
     */
    public static synchronized BLEObj getBLEObj(String address) {
        BLEObj Obj = null;
        for (int i = 0; i < BTDevice_List.size(); i++) {
            Obj = BTDevice_List.get(i);
            if (Obj != null && Obj.m_BluetoothDevice != null && Obj.m_Address.compareToIgnoreCase(address) == 0) {
                return Obj;
            }
        }
        return null;
    }


    /**
     * Uses equals on the handle, so only an entry that stores this very GATT object matches.
     * Entries whose handle was cleared by a disconnect are no longer found.
     */
    public static synchronized BLEObj getBLEObj(BluetoothGatt bluetoothGatt) {
        BLEObj Obj = null;
        if (BTDevice_List == null)
            return null;
        if (bluetoothGatt == null)
            return null;

        for (int i = 0; i < BTDevice_List.size(); i++) {
            Obj = BTDevice_List.get(i);
            if (Obj != null && Obj.m_BluetoothGatt != null && Obj.m_BluetoothGatt.equals(bluetoothGatt))
                return Obj;
        }
        return null;
    }

    /**
     * Only the matching address gets the new status. On Disconnect, the matching entry is
     * disconnected, closed and removed, unless DisconnectDevice has already dropped its GATT.
     */
    public static synchronized void SetBLEObj(String address,BLEObj.BLEStatus status ) {
        // Iterator so that entries can be removed while walking the list
        Iterator<BLEObj> iterator = BTDevice_List.iterator();
        while (iterator.hasNext())
        {
            BLEObj obj = iterator.next();
            if (obj != null && obj.m_BluetoothDevice != null)
            {
                if (obj.m_BluetoothDevice.getAddress().compareToIgnoreCase(address) != 0)
                    continue;
                obj.status = status;

                if (status == BLEObj.BLEStatus.Disconnect)
                {
                    BluetoothGatt gatt = obj.m_BluetoothGatt;
                    // The loop stops here, and the entry keeps its new status and its place in the
                    // list.
                    if(gatt == null)
                        break;

                    // Reached from onConnectionStateChange, so this sleep holds the GATT callback
                    // thread one second.
                    gatt.disconnect();
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    gatt.close();
                    obj.m_BluetoothGatt = null;

                    // After removal, ConnectDevice and SendToRideControl fail for this address
                    // until a new scan adds it again.
                    iterator.remove();
                    Log.d(TAG, "SetBLEObj Disconnect :" + address);
                }

            }
        }
    }

    /**
     * Static, so the scan callback can call it when the update target appears.
     */
    public static void StopScan() {
        Log.d(TAG, "StopScan");
        if(BTAdapter != null)
        {
            BTAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * data cannot be null because its length is logged. The result of WriteData is dropped, so a
     * missing device or service only shows up as the absence of a write completion.
     */
    public static void SendToRideControl(String address, byte[] data) {
        Log.d(TAG, "SendToRideControl | address:"+address+", data.length:" + data.length);
        WriteData(address, data);
    }
}
