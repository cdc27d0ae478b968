/*
 * Holds a registry of helpers by id, the state the classic and BLE subclasses share, and the
 * fan-out of each event to every registered listener. GetInstance is the factory shown here: it
 * picks the subclass, runs BTinit and then assigns the id. Subclasses do the searching, scanning,
 * connecting and GATT work and report results through the invoke methods. The connect and
 * connection-failed events also reset the connection flags before notifying. Errors are reported
 * as unchecked subclasses of BluetoothHelperException.
 */
package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the classic and BLE helpers: the state both share, the events handed to the host's
 * listeners, and the factory through which the host gets a helper.
 */
public abstract class BluetoothHelper implements EmptyActivity.EmptyActivityEvent {

    // Helpers by id, so EmptyActivity can find the one that started it; 0 stands for none.
    private static final Map<Integer, BluetoothHelper> instances = new HashMap<>();
    /**
     * lastId is read and changed only inside the synchronized static methods. It is
     * pre-incremented, so ids start at 1 and 0 is never handed out.
     */
    private static int lastId = 0;

    /**
     * id stays 0 until GetInstance assigns it after BTinit.
     */
    private int id;

    protected Context context;
    protected BluetoothAdapter bluetoothAdapter;
    protected String deviceName;
    protected String deviceAddress;
    protected BluetoothDeviceAddress device;
    protected ScanResultBluetoothDevice bt_device;
    protected boolean devicePaired;
    protected boolean connected;
    protected boolean isConnecting;
    protected boolean isScanning;
    protected boolean stopThread;
    /**
     * Subclasses fill this list while scanning; invokeOnScanEnded hands listeners a copy of it.
     */
    protected List<BluetoothDeviceAddress> nearbyDevices;
    // Events come from worker threads while the host may still add listeners.
    protected List<BluetoothEventListener> listeners;
    protected BluetoothStreamManager streamManager;

    /**
     * The constructor only stores the name and context. The adapter and both lists stay null until
     * BTinit runs, so BTinit must come before any listener is added or event fired, as GetInstance
     * arranges.
     */
    BluetoothHelper(Context context, String deviceName) {
        this.context = context;
        this.deviceName = deviceName;
    }

    /**
     * The host's way in: makes a helper for the named device, classic or BLE, initialises it and
     * registers it under a new id.
     */
    public static synchronized BluetoothHelper GetInstance(Context context, String deviceName, boolean ble) {
        // ble true gives the BLE subclass; false gives the classic one.
        BluetoothHelper helper = ble ? new BLEBluetoothHelper(context, deviceName) : new ClassicBluetoothHelper(context, deviceName);
        // Initialisation happens before the helper is registered, so any helper found by id
        // already has its adapter and lists.
        helper.BTinit();
        // ++lastId gives 1, 2, 3 and so on; ids are not reused.
        helper.id = ++lastId;
        instances.put(helper.id, helper);
        return helper;
    }

    public static synchronized BluetoothHelper GetInstanceById(int id) {
        // Returns null for 0 or for any id GetInstance never handed out.
        return instances.get(id);
    }

    public int getId() {
        return id;
    }

    protected void BTinit() {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        nearbyDevices = new ArrayList<>();
        // A CopyOnWriteArrayList is iterated over a snapshot, so a listener added while events are
        // being sent does not cause a ConcurrentModificationException. Such a listener also does
        // not receive the event already under way.
        listeners = new CopyOnWriteArrayList<>();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    // searchForDevice matches by name whenever one is set, so naming the device by address drops it.
    public void setDeviceAddress(String deviceAddress) {
        this.deviceName = null;
        this.deviceAddress = deviceAddress;
    }

    public boolean isDevicePaired() {
        // The search runs on every call, so the answer reflects the current name or address.
        // devicePaired is set by the subclass's search.
        searchForDevice();
        return devicePaired;
    }

    protected boolean areLocationPermissionsGranted() {
        // Below API 23 permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // Either coarse or fine location is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void setOnDataReceivedListener(BluetoothEventListener listener) {
        // Duplicates are not checked, so a listener added twice gets each event twice.
        listeners.add(listener);
    }

    protected abstract void searchForDevice();

    public abstract List<BluetoothDeviceAddress> getPairedDevicesList();

    public abstract boolean scanNearbyDevices();

    public abstract void connect();

    public abstract void disconnect();

    public abstract ITransceiver getTransceiver();

    public abstract void subscribe(BluetoothHelperService service);

    public abstract void subscribe(BluetoothHelperCharacteristic characteristic);

    public abstract void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data);

    public abstract void readCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract void setTxCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract void setRxCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract List<BluetoothHelperService> getGattServices();

    //region events

    protected void invokeDataReceivedEvent(CharArrayWrapper data) {
        // Listeners run on the caller's thread, which for received data may be a worker thread.
        for (BluetoothEventListener listener : listeners)
            listener.OnDataReceived(data);
    }

    protected void invokeOnConnected() {
        // The flags are set before listeners are called, so a listener already sees connected as
        // true.
        connected = true;
        isConnecting = false;

        for (BluetoothEventListener listener : listeners)
            listener.OnConnected();
    }

    public void invokeOnConnectionFailed() {
        // Failure clears both connected and isConnecting, so a later connect starts from a cleared
        // state.
        connected = false;
        isConnecting = false;

        for (BluetoothEventListener listener : listeners)
            listener.OnConnectionFailed();
    }

    protected void invokeOnScanEnded() {
        // A copy, as the next scan clears nearbyDevices.
        List<BluetoothDeviceAddress> devices = new ArrayList<>(nearbyDevices);

        for (BluetoothEventListener listener : listeners)
            listener.OnScanEnded(devices);
    }

    protected void invokeOnCharacteristicChanged(byte[] value, BluetoothHelperCharacteristic characteristic) {
        // A new CharArrayWrapper is made for each listener around the same byte array.
        for (BluetoothEventListener listener : listeners)
            listener.OnCharacteristicChanged(new CharArrayWrapper(value), characteristic);
    }

    protected void invokeOnCharacteristicNotFound(String service, String characteristic) {
        for (BluetoothEventListener listener : listeners)
            listener.OnCharacteristicNotFound(service, characteristic);
    }

    protected void invokeOnServiceNotFound(String service) {
        for (BluetoothEventListener listener : listeners)
            listener.OnServiceNotFound(service);
    }

    //endregion

    //region exceptions

    public static class BluetoothHelperException extends RuntimeException {
    }

    /**
     * All of these are unchecked, so callers need no throws clause; catching
     * BluetoothHelperException covers every one of them.
     */
    public static class BlueToothNotEnabledException extends BluetoothHelperException {
    }

    public static class BlueToothNotReadyException extends BluetoothHelperException {
    }

    public static class BlueToothNotConnectedException extends BluetoothHelperException {
    }

    public static class ServiceNotFoundException extends BluetoothHelperException {
    }

    public static class CharacteristicNotFoundException extends BluetoothHelperException {
    }

    public static class MethodNotSupportedException extends BluetoothHelperException {
    }

    public static class BluetoothTransmissionCharacteristicNotSetException extends BluetoothHelperException {
    }

    //endregion
}
