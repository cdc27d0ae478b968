/*
 * Groups characteristics under a named service and stamps each added characteristic with that
 * service's name. Services, like characteristics, compare equal by non-null name.
 */
package com.norretro.bluetoothunityapi.ble;

import java.util.LinkedList;

public class BluetoothHelperService {
    private LinkedList<BluetoothHelperCharacteristic> characteristics;
    private String name;

    public BluetoothHelperService(String name) {
        characteristics = new LinkedList<>();
        this.name = name;
    }
    public BluetoothHelperService(){
        characteristics = new LinkedList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // contains relies on BluetoothHelperCharacteristic.equals. A second characteristic with
        // the same name is skipped and keeps its earlier service, while an unnamed one is never
        // seen as present and is always added.
        if(characteristics.contains(characteristic)) return;
        // The name is copied at the time of adding, so a later setName does not reach
        // characteristics already in the list.
        characteristic.setService(name);
        characteristics.add(characteristic);
    }

    public LinkedList<BluetoothHelperCharacteristic> getCharacteristics(){
        return characteristics;
    }

    @Override
    public boolean equals(Object obj) {
        if(name == null) return false;
        if(obj instanceof BluetoothHelperService){
            return name.equals(((BluetoothHelperService) obj).name);
        }
        return false;
    }
}
