package com.norretro.bluetoothunityapi;

/**
 * Name, address and signal strength of a device, as the host reads them from the scan's and the
 * paired list's results.
 */
public class BluetoothDeviceAddress {
    private final String name;
    private final String address;
    private final int rssi;

    /**
     * All three fields are final, so a list handed to the host does not change under it.
     */
    public BluetoothDeviceAddress(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getDeviceName() {
        return name;
    }

    public String getDeviceAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }
}
