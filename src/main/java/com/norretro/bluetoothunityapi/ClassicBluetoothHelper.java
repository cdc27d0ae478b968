/*
 * Classic Bluetooth (RFCOMM socket) backend of the helper: it finds the target among bonded
 * devices by name or address, runs an 8-second discovery to list nearby devices, and connects on a
 * background thread. BTinit creates the SocketTransceiver and runs searchForDevice, which sets
 * devicePaired and bt_device; connect then requires devicePaired and an enabled adapter. A
 * receiver watching ACL disconnects for the chosen device raises the connection-failed event.
 * disconnect stops the stream manager's transceiver, closes the socket and streams, and
 * unregisters that receiver. GATT operations throw MethodNotSupportedException.
 */
package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;
import com.norretro.bluetoothunityapi.transceiver.SocketTransceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ClassicBluetoothHelper extends BluetoothHelper {

    // Receives broadcasts when the device disconnects
    private final BroadcastReceiver stateChanged = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Broadcasts about other devices are ignored by comparing addresses, and nothing
            // happens before a device has been chosen.
            if (device != null && ClassicBluetoothHelper.this.bt_device != null && device.getAddress().equals(ClassicBluetoothHelper.this.bt_device.getAddress())) {
                Log.d("BluetoothAPI", "State Changed! " + action);

                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    Log.d("BluetoothAPI", "DISCONNECTED");
                }

                // Every matching action reaches this call, not only the logged disconnect; since
                // connect registers the filter for ACL_DISCONNECTED alone, in practice that is the
                // only action.
                invokeOnConnectionFailed();
                connected = false;
            }
        }
    };

    /**
     * Ensures the state receiver is registered only once, however many times connect is called,
     * until disconnect unregisters it.
     */
    private boolean initializedIntent;

    // StreamManager Start/Stop Variable
    public boolean isStopThread()
    {
        return stopThread;
    }

    // socket bluetooth classes
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * getTransceiver returns null until BTinit has run, and a stream manager built before then
     * calls setOnMessageReceived on that null.
     */
    private SocketTransceiver transceiver;

    // UUID constant used for connecting via bluetooth socket
    private final UUID PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public void setOnDataReceivedListener(BluetoothEventListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Initialize the helper, create the socket transceiver and look for the paired device
     */
    @Override
    protected void BTinit() throws BluetoothHelperException {
        super.BTinit();
        // Reset here so the first connect after init registers stateChanged.
        initializedIntent = false;
        transceiver = new SocketTransceiver(this);
        searchForDevice();
    }

    /**
     * Given the list of paired devices, search for device
     * if device is found its address is saved
     * note that you have to pair ahead of time within android settings
     * flags for device paired and searching for device name must be valid
     */
    @Override
    protected void searchForDevice() {
        // Both results are reset first, so a search that finds nothing leaves devicePaired false
        // and device null.
        devicePaired = false;
        device = null;

        // With neither a name nor an address there is nothing to match, and the device stays
        // unpaired.
        if (deviceName == null && deviceAddress == null)
            return;

        if (bluetoothAdapter == null)
            return;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        Log.d("BluetoothAPI", "Bonded devices [" + pairedDevices.size() + "]");

        for(BluetoothDevice bt : pairedDevices) {
            Log.d("BluetoothAPI", "Checking device [" + bt.getName() + "] against [" + deviceName + "] [" + deviceAddress + "]");
            // A set name takes priority: while deviceName is non-null, addresses are never
            // compared, even if deviceAddress is also set.
            if (deviceName != null) {
                if (bt.getName().equals(deviceName)) {
                    // Bonded devices carry no scan signal strength, so the RSSI is recorded as 0.
                    bt_device = new ScanResultBluetoothDevice(bt, 0);
                    devicePaired = true;
                    break;
                }
            } else if (bt.getAddress().equals(deviceAddress)) {
                bt_device = new ScanResultBluetoothDevice(bt, 0);
                devicePaired = true;
                break;
            }
        }

        Log.d("BluetoothAPI", "Device paired [" + devicePaired + "]");

        // device copies bt_device's name, address and RSSI into the public address record.
        if (devicePaired)
            device = new BluetoothDeviceAddress(bt_device.getName(), bt_device.getAddress(), bt_device.getRssi());
    }

    /**
     * Get the list of devices that are currently paired
     * @return List of Paired Devices
     */
    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList()
    {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        List<BluetoothDeviceAddress> blue_address = new ArrayList<>();

        // RSSI is 0 here for the same reason as in searchForDevice.
        for(BluetoothDevice bt : pairedDevices)
            blue_address.add(new BluetoothDeviceAddress(bt.getName(), bt.getAddress(), 0));

        return blue_address;
    }

    /**
     * Classic sockets have no GATT services or characteristics, so each BLE operation below throws
     * MethodNotSupportedException.
     */
    @Override
    public void subscribe(BluetoothHelperService service)
    {
        throw new MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic)
    {
        throw new MethodNotSupportedException();
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data)
    {
        throw new MethodNotSupportedException();
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic)
    {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic)
    {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic)
    {
        throw new MethodNotSupportedException();
    }

    @Override
    public List<BluetoothHelperService> getGattServices()
    {
        throw new MethodNotSupportedException();
    }

    @Override
    public void OnDeviceChosen(BluetoothDevice device)
    {
        // This backend does not use device choice through the companion chooser; the callback only
        // logs.
        Log.d("BluetoothAPI", "No implementation here");
    }

    // devices found during the current scan
    private final List<BluetoothDeviceAddress> tempList = new LinkedList<>();

    // on found a device, add it to the list
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d("BluetoothAPI", "action [" + action + "]");

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {
                    // Short.MIN_VALUE marks a device whose broadcast carried no RSSI extra.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    BluetoothDeviceAddress bAddress = new BluetoothDeviceAddress(device.getName(), device.getAddress(), rssi);
                    // tempList fills during the scan and is copied to nearbyDevices only when the
                    // timer fires, so nearbyDevices keeps the previous scan's result until then.
                    tempList.add(bAddress);
                    Log.d("BluetoothAPI", "Found device [" + bAddress.getDeviceName() + "]");
                } else
                    Log.w("BluetoothAPI", "no device found");
            }
        }
    };


    /**
     * Scan for nearby devices.
     * must be not currently scanning
     * bluetooth must be enabled
     * @return true if the scan was started, false otherwise
     */
    @Override
    public boolean scanNearbyDevices() {
        Log.d("BluetoothAPI", "Scan to be started");

        // A scan already in progress returns false rather than restarting; only the timeout below
        // clears isScanning.
        if (isScanning)
            return false;

        if (!this.bluetoothAdapter.isEnabled())
            throw new BlueToothNotEnabledException();

        IntentFilter filter = new IntentFilter();

        // Cleared before the receiver is registered, so results from a previous scan do not mix
        // in.
        tempList.clear();

        filter.addAction(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(bReceiver, filter);

        // If discovery does not start no timeout will unregister the receiver, so it goes here.
        if (!this.bluetoothAdapter.startDiscovery()) {
            this.context.unregisterReceiver(bReceiver);
            return false;
        }

        isScanning = true;

        // Stop the scan after 8 seconds and publish the found devices
        new Handler().postDelayed(() -> {
            Log.d("BluetoothAPI", "Scan completed [" + tempList.size() + "]");
            bluetoothAdapter.cancelDiscovery();
            context.unregisterReceiver(bReceiver);

            isScanning = false;

            nearbyDevices.clear();
            nearbyDevices.addAll(tempList);

            // Fired after nearbyDevices holds the new list, so listeners can read it at once.
            invokeOnScanEnded();
        }, 8000);

        Log.d("BluetoothAPI", "Scan started");
        return true;
    }

    /**
     * Connect via socket to the paired device
     */
    @Override
    public void connect() {
        // Calls made while an attempt is running or a link is up return without effect.
        if (isConnecting || connected)
            return;

        if (!bluetoothAdapter.isEnabled())
            throw new BlueToothNotEnabledException();

        if (!devicePaired)
            throw new BlueToothNotReadyException();

        if (!initializedIntent) {
            initializedIntent = true;
            context.registerReceiver(stateChanged, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        }

        connected = false;
        // isConnecting stays true until the worker thread ends, which blocks a second connect in
        // the meantime.
        isConnecting = true;

        // socket.connect blocks, so the attempt runs off the calling thread, and invokeOnConnected
        // or invokeOnConnectionFailed is called on this worker thread.
        new Thread(() -> {
            try {

                // try to connect to socket with the saved device that was chosen earlier
                socket = bt_device.getBluetoothDevice().createRfcommSocketToServiceRecord(PORT_UUID);
                socket.connect();
                //Creating outputStream for Sending data to remote device
                outputStream = socket.getOutputStream();
                //Creating inputstream for listening for incoming data
                inputStream = socket.getInputStream();
                invokeOnConnected();
            } catch (Exception e) {
                Log.e("BluetoothAPI", e.getMessage());
                e.printStackTrace();
                // A failed socket is closed before the fallback replaces it, and so is a failed
                // fallback.
                closeSocket();
                try {

                    // if failure, try secondary connection method
                    Method m = bt_device.getBluetoothDevice().getClass().getMethod("createRfcommSocket", int.class);

                    socket = (BluetoothSocket)m.invoke(bt_device.getBluetoothDevice(), 1);
                    socket.connect();
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    invokeOnConnected();
                } catch (Exception e2) {
                    Log.e("BluetoothAPI", "Error", e2);
                    e2.printStackTrace();
                    closeSocket();
                    invokeOnConnectionFailed();
                }
            }

            // Cleared after either outcome so that connect can be tried again.
            isConnecting = false;
        }).start();
    }

    private void closeSocket() {
        // An IOException on close is ignored; the caller replaces or keeps the socket field.
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {}
    }


    /**
     * Disconnect from socket device
     */
    @Override
    public void disconnect() {
        // Cleared first so the helper reads as disconnected even if closing fails.
        connected = false;

        // close and free up the socket
        try {
            // Tells the transceiver to stop, through the stream manager, before the socket is
            // closed under it.
            if (streamManager != null)
                streamManager.setStopThread(true);

            if (socket != null)
                socket.close();
        } catch (IOException e) {}

        try {
            if (outputStream!= null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {}

        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {}

        // The fields are nulled so the getters return null and the next connect starts fresh.
        socket = null;
        inputStream = null;
        outputStream = null;

        // Unregistered only if connect registered it, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (initializedIntent) {
            initializedIntent = false;
            context.unregisterReceiver(stateChanged);
        }
    }

    /**
     * On Android 6.0 (API 23) and later, each missing permission is asked for in its own request
     * with request code 1; context must be an Activity for the cast. Earlier versions grant these
     * at install, so nothing is done there.
     */
    public static void EnablePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 1);
            }
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 1);
            }
        }
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    @Override
    public ITransceiver getTransceiver()
    {
        return transceiver;
    }

    ClassicBluetoothHelper(Context context, String deviceName)
    {
        super(context, deviceName);
    }
}
