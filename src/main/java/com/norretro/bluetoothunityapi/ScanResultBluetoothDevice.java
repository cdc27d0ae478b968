package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by a scan or found among the bonded ones, with its signal strength.
 */
public class ScanResultBluetoothDevice {
    private final BluetoothDevice device;
    /**
     * Not final, so a later sighting of the same device can change it.
     */
    private int rssi;

    public ScanResultBluetoothDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    // Equal by address, so a scan keeps one entry per device however often it is seen.
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ScanResultBluetoothDevice && getAddress().equals(((ScanResultBluetoothDevice) obj).getAddress());
    }

    /**
     * Hashed by address to match equals, so two sightings of one device make one key in a set or
     * map.
     */
    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }
}
