/*
 * Listener for tracker messages and tracker errors, each tagged with a device address.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

public interface TrackerEvent {
    void TrackerMsg(String address, String valMsg);
    void TrackerError(String address, String errorMsg);
}
