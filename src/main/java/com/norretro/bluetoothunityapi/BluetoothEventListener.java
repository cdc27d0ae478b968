package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;

/**
 * Implemented by the host (a Unity proxy) to receive a helper's events.
 */
public interface BluetoothEventListener {
    /**
     * Calls may come from worker threads, so an implementation must not assume the UI thread.
     */
    void OnDataReceived(CharArrayWrapper data);

    void OnConnected();

    void OnConnectionFailed();

    /**
     * The list is a copy and stays valid after the next scan clears the helper's own.
     */
    void OnScanEnded(List<BluetoothDeviceAddress> devices);

    void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic);

    void OnCharacteristicNotFound(String service, String characteristic);

    void OnServiceNotFound(String service);
}
