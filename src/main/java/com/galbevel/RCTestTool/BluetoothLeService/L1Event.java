/*
 * Listener for text messages and error messages, each tagged with a device address.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

public interface L1Event {
    void UpdateMsg(String address, String valMsg);
    void UpdateError(String address, String errorMsg);
}
