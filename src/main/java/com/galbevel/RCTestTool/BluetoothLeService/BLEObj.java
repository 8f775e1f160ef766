/*
 * Per-device record kept in BleService's list, holding the address, the scanned device, the GATT
 * handle and the connection status. clear() drops the device and handle and resets the status, but
 * keeps the address.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class BLEObj {
    public String m_Address = "";
    public BluetoothDevice m_BluetoothDevice = null;
    public BluetoothGatt m_BluetoothGatt = null;
    public BLEStatus status = BLEStatus.Disconnect;

    public enum BLEStatus
    {
        Disconnect,
        Connecting,
        Connected,
        Disconnecting,
    }

    public void clear()
    {
        m_BluetoothDevice = null;
        m_BluetoothGatt = null;
        status = BLEStatus.Disconnect;
    }
}
