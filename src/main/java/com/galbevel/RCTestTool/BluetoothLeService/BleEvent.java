/*
 * Listener that BleService calls for each newly scanned device, for each connection state change,
 * and for raw values from notifications and write completions.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

public interface BleEvent {
    void OnReceiveDevice(String address, String deviceName, int rssi);
    void DeviceStateChange(String address, BLEObj.BLEStatus state);
    void OnReceiveRawData(String address, byte[] data);

}
