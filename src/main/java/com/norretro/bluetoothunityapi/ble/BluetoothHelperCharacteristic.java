/*
 * Holds one characteristic's name, its descriptor strings and the name of the service that owns
 * it. Two characteristics count as equal when their non-null names match.
 */
package com.norretro.bluetoothunityapi.ble;

import java.util.LinkedList;

public class BluetoothHelperCharacteristic {
    private LinkedList<String> descriptors;
    private String name;
    private String service;

    public BluetoothHelperCharacteristic(String name){
        descriptors = new LinkedList<>();
        this.name = name;
    }

    public BluetoothHelperCharacteristic(){
        descriptors = new LinkedList<>();
    }

    /**
     * Duplicates are kept, and descriptors stay in insertion order.
     */
    public void addDescriptor(String descriptor){
        descriptors.add(descriptor);
    }
    /**
     * Returns the field itself, so changes a caller makes to the list change this object.
     */
    public LinkedList<String> getDescriptors(){return descriptors;}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // A null name makes the object unequal to everything, itself included, so an unnamed
        // characteristic is never found by contains.
        if(name == null) return false;
        if(obj instanceof  BluetoothHelperCharacteristic){
            return name.equals(((BluetoothHelperCharacteristic) obj).name);
        }
        return false;
    }
    public void setService(String uuid){
        service = uuid;
    }
    public String getService(){return service;}
}
