/*
 * Drives a Bluetooth Low Energy peripheral for the inherited helper API. A timed scan, or a
 * companion chooser when location is unavailable, collects named devices into a static list, and
 * searchForDevice matches that list by name or address. connect then opens a GATT link guarded by
 * a 10 second timeout with one retry. Service discovery builds the list returned by
 * getGattServices, asks for a 512 byte MTU and subscribes either to characteristics queued through
 * subscribe, one descriptor write at a time, or to a tx/rx pair chosen through setTxCharacteristic
 * or setRxCharacteristic or probed from three fixed services. The inherited connected and
 * isConnecting flags decide how the callbacks and the timeout treat a disconnect, so disconnect
 * clears them before closing.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.CharacteristicTransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BLEBluetoothHelper extends BluetoothHelper {

    /**
     * One of three fixed services probed in order by subscribeToSerialServices when no tx/rx
     * characteristic was chosen; for this one the first characteristic sends and PORT_UUID_CHAR is
     * subscribed for receiving.
     */
    private final UUID PORT_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final UUID PORT_UUID_CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Pair for ADA_SERVICE_UUID: ADA_DATA_IN_CHAR is subscribed for incoming data and
     * ADA_DATA_OUT_CHAR is used for sending.
     */
    private final UUID ADA_DATA_OUT_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_DATA_IN_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private final UUID ADA_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing an enable value to
     * it turns on notifications or indications at the peripheral.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used like PORT_UUID: the service's first characteristic sends and DF_ROBOT_SERVICE_UUID_CHAR
     * is subscribed.
     */
    private final UUID DF_ROBOT_SERVICE_UUID = UUID.fromString("0000dfb0-0000-1000-8000-00805f9b34fb");
    private final UUID DF_ROBOT_SERVICE_UUID_CHAR = UUID.fromString("0000dfb1-0000-1000-8000-00805f9b34fb");

    /**
     * Endpoints resolved by the serial path: tx is only looked up and exposed through
     * getTxCharacteristic, while rx is also subscribed. Either stays null when its service or
     * characteristic is absent.
     */
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;

    /**
     * Devices seen by the current scan, deduplicated and with averaged RSSI; copied into
     * sharedBleDevices when the scan ends.
     */
    private LinkedList<ScanResultBluetoothDevice> bleDevices;
    private BluetoothGatt gatt;
    /**
     * Set when a connected state starts discovery, so a repeated connected callback cannot start
     * it twice; cleared when services arrive or a new connect begins.
     */
    private boolean discoveringServices;
    /**
     * Services queued through subscribe while not connected; consumed by
     * subscribeToSelectedServices and emptied when the subscription queue drains.
     */
    private LinkedList<BluetoothHelperService> services;
    /**
     * Mirror of every service and characteristic the peripheral reported, rebuilt on each
     * discovery and emptied on disconnect or failure.
     */
    private List<BluetoothHelperService> peripheralServices;
    /**
     * Characteristics waiting for their descriptor write, drained one per onDescriptorWrite.
     */
    private LinkedList<BluetoothGattCharacteristic> pendingCharacteristics;
    /**
     * Optional user-chosen endpoints; when either is set, startSubscription takes the serial path
     * with them, even if services were queued.
     */
    private BluetoothHelperCharacteristic cRxCharacteristic;
    private BluetoothHelperCharacteristic cTxCharacteristic;
    private CharacteristicTransceiver transceiver;
    /**
     * Connection attempts left in the current connect cycle; see connectionRunnable.
     */
    private int retries;
    /**
     * Holds the pending timeout so the next connect can cancel it.
     */
    private Handler connectionHandler;

    //region CallBacks

    private final ScanCallback scanCallback = new ScanCallback() {
        // Every advertisement report is folded into bleDevices; scanning continues until
        // scanningRunnable stops it.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            processResult(result);

        }

        private void processResult(ScanResult result) {
            Log.d("BluetoothAPI", "found device ...");
            BluetoothDevice btDevice = result.getDevice();

            ScanResultBluetoothDevice device = new ScanResultBluetoothDevice(btDevice, result.getRssi());

            Log.d("BluetoothAPI", "found device [" + btDevice.getName() + "][" + btDevice.getAddress() + "]");

            // Unnamed devices are dropped after logging, so every entry later compared by name in
            // searchForDevice has a non-null name.
            if(btDevice.getName() == null) {
                return;
            }

            // Repeats are found through ScanResultBluetoothDevice equality; a repeat adds no entry
            // but blends its RSSI into the stored one.
            int idx = bleDevices.indexOf(device);

            if(idx == -1) {

                bleDevices.add(device);

            } else {
                // Pairwise running average truncated toward zero: stored -71 and new -60 give
                // -131/2 = -65. Recent readings weigh more than older ones.
                int newRssi = (result.getRssi() + bleDevices.get(idx).getRssi())/2;

                bleDevices.get(idx).setRssi(newRssi);
            }

        }
    };

    /**
     * Walks a connection through state change, discovery, MTU request and subscription; each
     * failure branch disconnects, closes the handle and reports through invokeOnConnectionFailed.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.d("BluetoothAPI", "onConnectionStateChange " + status);

            // A non-success status fails the attempt whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                Log.d("BluetoothAPI", "onConnectionStateChange failed");

                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();

            } else if (newState == BluetoothProfile.STATE_CONNECTED) {

                // A second connected report while discovery is running is ignored rather than
                // starting another discovery.
                if(discoveringServices) {
                    return;
                }

                discoveringServices = true;

                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                Log.d("BluetoothAPI", "Discovering services " + gatt.getServices().size());

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e("BluetoothAPI", "Error", e);
                }

                // After the pause, services already cached by the stack are used directly; status
                // is GATT_SUCCESS here because every other status took the failure branch above.
                if(gatt.getServices().size() != 0) {
                    onServicesDiscovered(gatt, status);
                } else if(!gatt.discoverServices()) {
                    Log.w("BluetoothAPI", "Unable to discover services");

                    gatt.disconnect();
                    gatt.close();

                    invokeOnConnectionFailed();
                } else {
                    Log.d("BluetoothAPI", "Discovering services started");
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                    && (connected || isConnecting)) {

                gatt.disconnect();
                gatt.close();

                peripheralServices.clear();

                invokeOnConnectionFailed();

            } else if (newState == BluetoothProfile.STATE_CONNECTING) {

                Log.d("BluetoothAPI", "Connecting");
                // A new connecting state allows the next connected report to start discovery
                // again.
                discoveringServices = false;
            }
        }


        // Reached from the stack or directly from onConnectionStateChange. The outer gatt field is
        // set here because subscribeBleService reads the field rather than a parameter.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            discoveringServices = false;
            BLEBluetoothHelper.this.gatt = gatt;

            Log.d("BluetoothAPI", "onServicesDiscovered");

            peripheralServices.clear();

            // A connection with no services is treated as failed; the stack's cached service table
            // is dropped first so a later attempt rediscovers from the peripheral.
            if (gatt.getServices().size() == 0) {
                Log.w("BluetoothAPI", "no services discovered, disconnecting");

                if(!refreshDeviceCache(gatt)) {
                    Log.w("BluetoothAPI", "failed to refresh cache");
                }

                gatt.disconnect();
                gatt.close();

                peripheralServices.clear();
                invokeOnConnectionFailed();

                return;
            }

            // Copies each service and its characteristics into helper objects named by their UUID
            // strings, which getGattServices hands out.
            for (BluetoothGattService svc : gatt.getServices()) {

                Log.d("BluetoothAPI", svc.getUuid().toString());

                BluetoothHelperService service = new BluetoothHelperService(svc.getUuid().toString());

                for(BluetoothGattCharacteristic btChar : svc.getCharacteristics()) {
                    BluetoothHelperCharacteristic c = new BluetoothHelperCharacteristic(btChar.getUuid().toString());

                    service.addCharacteristic(c);
                }

                peripheralServices.add(service);

            }

            Log.d("BluetoothAPI", "Services Count " + services.size());
            Log.d("BluetoothAPI", "Total Services Count " + peripheralServices.size());

            // The MTU request is followed by a fixed 500 ms pause and then subscription; a refused
            // MTU change is handled separately in onMtuChanged.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    gatt.requestMtu(512);
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {}

                startSubscription(gatt);
            } else {
                Log.d("BluetoothAPI", "onServicesDiscovered failed");

                gatt.disconnect();
                gatt.close();

                invokeOnConnectionFailed();
            }
        }

        // With no stream manager the value goes to listeners tagged with its service and
        // characteristic UUIDs; with one, the raw bytes go to the transceiver.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            Log.d("BluetoothAPI", "CHANGED!! " + characteristic.getValue().length);

            if(streamManager == null) {

                BluetoothHelperCharacteristic c = new BluetoothHelperCharacteristic();

                c.setService(characteristic.getService().getUuid().toString());
                c.setName(characteristic.getUuid().toString());

                BLEBluetoothHelper.this.invokeOnCharacteristicChanged(characteristic.getValue(), c);
            } else if(transceiver != null) {
                transceiver.InvokeMessageReceived(characteristic.getValue());
            }
        }

        // A refused MTU change tears down the connection and reports failure.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("BluetoothAPI", "onMtuChanged failed");

                gatt.disconnect();
                gatt.close();

                invokeOnConnectionFailed();
            } else {
                Log.d("BluetoothAPI", "MTU changed successfully");
            }
        }

        // Queued services are used only when neither tx nor rx was chosen; with nothing queued, or
        // with a chosen endpoint, the serial path runs.
        private void startSubscription(BluetoothGatt gatt) {
            Log.d("BluetoothAPI", "Ready to subscribe");

            if(services.size() != 0 && cTxCharacteristic == null && cRxCharacteristic == null) {
                subscribeToSelectedServices(gatt);
            } else {
                subscribeToSerialServices(gatt);
            }
        }

        // Replies to readCharacteristic reach listeners through the same call and UUID tagging as
        // notifications.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.d("BluetoothAPI", "Characteristic read");

            BluetoothHelperCharacteristic c = new BluetoothHelperCharacteristic();

            c.setService(characteristic.getService().getUuid().toString());
            c.setName(characteristic.getUuid().toString());

            BLEBluetoothHelper.this.invokeOnCharacteristicChanged(characteristic.getValue(), c);
        }

        // Each finished descriptor write, whatever its status, starts the next queued
        // subscription, so writes go out one after another.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("BluetoothAPI", "Subscription Completed " + status);

            subscribeSingleCharacteristics(gatt);
        }
    };

    /**
     * Resolves the tx/rx pair and reports the connection as up. invokeOnConnected is called even
     * when a service or characteristic is reported absent or no fixed service matches; only an
     * exception fails the connection.
     */
    private void subscribeToSerialServices(BluetoothGatt gatt) {
        try {
            if(cRxCharacteristic != null || cTxCharacteristic != null) {
                // A chosen tx characteristic is only looked up, never subscribed.
                if(cTxCharacteristic != null) {
                    BluetoothGattService service = gatt.getService(GetUUIDFromString(cTxCharacteristic.getService()));

                    if(service != null) {
                        txCharacteristic = service.getCharacteristic(GetUUIDFromString(cTxCharacteristic.getName()));

                        if(txCharacteristic == null) {
                            invokeOnCharacteristicNotFound(cTxCharacteristic.getService(), cTxCharacteristic.getName());
                        }
                    } else {
                        invokeOnServiceNotFound(cTxCharacteristic.getService());
                    }
                }

                if(cRxCharacteristic != null) {
                    BluetoothGattService service = gatt.getService(GetUUIDFromString(cRxCharacteristic.getService()));

                    if(service != null) {
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, GetUUIDFromString(cRxCharacteristic.getName()));
                    } else {
                        invokeOnServiceNotFound(cRxCharacteristic.getService());
                    }
                }
            } else {
                // Fallback order is PORT_UUID, then ADA_SERVICE_UUID, then DF_ROBOT_SERVICE_UUID;
                // the first service present wins.
                BluetoothGattService service = gatt.getService(PORT_UUID);

                if (service != null) {
                    Log.d("BluetoothAPI", "TX RX [" + PORT_UUID.toString() + "]");
                    // get(0) throws on a service without characteristics, and the catch below
                    // turns that into a connection failure.
                    txCharacteristic = service.getCharacteristics().get(0);
                    rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, PORT_UUID_CHAR);
                } else {
                    service = gatt.getService(ADA_SERVICE_UUID);

                    if (service != null) {
                        Log.d("BluetoothAPI", "TX RX [" + ADA_SERVICE_UUID.toString() + "]");
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, ADA_DATA_IN_CHAR);
                        txCharacteristic = service.getCharacteristic(ADA_DATA_OUT_CHAR);

                    } else {
                        service = gatt.getService(DF_ROBOT_SERVICE_UUID);

                        if(service != null) {
                            Log.d("BluetoothAPI", "TX RX [" + DF_ROBOT_SERVICE_UUID.toString() + "]");
                            txCharacteristic = service.getCharacteristics().get(0);
                            rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, DF_ROBOT_SERVICE_UUID_CHAR);
                        } else {
                            Log.d("BluetoothAPI", "Not subscribing");
                        }
                    }
                }
            }

            invokeOnConnected();

        } catch(Exception ex) {
            Log.d("BluetoothAPI", "Error", ex);

            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();

        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection. Any failure, including the
     * method not existing, yields false rather than an exception.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
            Log.e("BluetoothAPI", "An exception occurred while refreshing device", e);
        }
        return false;
    }

    /**
     * Enables local notification, then writes the descriptor, choosing indication when the
     * characteristic supports both. Returns the characteristic even if a step fails, and null only
     * when the service lacks it.
     */
    private BluetoothGattCharacteristic subscribeNotifyIndicateCharacteristic(BluetoothGatt gatt, BluetoothGattService service, UUID uuid) {

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);

        if(characteristic == null) {
            invokeOnCharacteristicNotFound(service.getUuid().toString(), uuid.toString());
            return null;
        }

        // Note that the Gatt passed in is retrieved by a previous call to BluetoothDevice.connectGatt(...)
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.d("BluetoothAPI", "subscription failed for [" + uuid.toString() + "]");
        }

        // Subscription for notifications/indications is done by writing the corresponding flag to a specific configuration-descriptor.
        // Retrieve the configuration-descriptor from the respective characteristic.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        // Without the descriptor, or without either property, nothing is written, so no
        // onDescriptorWrite follows from this call.
        if(descriptor != null) {
            int properties = characteristic.getProperties();

            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);

            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);

            }
        }

        return characteristic;
    }

    /**
     * Queues every characteristic of every selected service, then starts the write chain with the
     * first one.
     */
    private void subscribeToSelectedServices(BluetoothGatt gatt) {
        try {

            for(BluetoothHelperService s : services) {
                subscribeBleService(s);
            }

            subscribeSingleCharacteristics(gatt);

        } catch(Exception ex) {
            Log.d("BluetoothAPI", "Error", ex);

            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();

        }
    }

    /**
     * Resolves a requested service and its characteristics on the connected peripheral and appends
     * those found to pendingCharacteristics; it writes nothing itself. It reads the gatt field, so
     * onServicesDiscovered must have run.
     */
    private void subscribeBleService(BluetoothHelperService srvc) {
        Log.d("BluetoothAPI", "Service Name : " + srvc.getName());
        BluetoothGattService service = gatt.getService(GetUUIDFromString(srvc.getName()));

        if(service == null) {
            Log.d("BluetoothAPI", "service is null");
            invokeOnServiceNotFound(srvc.getName());
            return;
        }

        for(BluetoothHelperCharacteristic c : srvc.getCharacteristics()) {
            Log.d("BluetoothAPI", c.getName());
            BluetoothGattCharacteristic ch = service.getCharacteristic(GetUUIDFromString(c.getName()));

            // An absent characteristic is reported and skipped; the rest of the service is still
            // queued.
            if(ch == null) {
                Log.d("BluetoothAPI", "characteristic is null");
                invokeOnCharacteristicNotFound(c.getService(), c.getName());
                continue;
            }

            Log.d("BluetoothAPI", "Adding " + c.getName());

            pendingCharacteristics.add(ch);
        }
    }

    /**
     * Drains the queue one characteristic per call. When the queue is empty, the deferred service
     * list is cleared and the connection is reported as up unless it already is, so
     * invokeOnConnected fires once, after every descriptor write has finished.
     */
    private void subscribeSingleCharacteristics(BluetoothGatt gatt) {
        if(pendingCharacteristics.size() == 0) {

            Log.d("BluetoothAPI", "Done subscribing ... " + connected);

            services.clear();

            // The serial path, and a subscription made while connected, find it reported already.
            if(!connected) {
                invokeOnConnected();
            }

            return;
        }

        Log.d("BluetoothAPI", "Subscribing...");

        BluetoothGattCharacteristic characteristic = pendingCharacteristics.poll();

        if(characteristic == null) {
            Log.w("BluetoothAPI", "NO characteristic, should not reach here");
            return;
        }

        Log.d("BluetoothAPI", "Subscribing to : " + characteristic.getUuid().toString());

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        // Trace for a queue of A (notify), B (no descriptor), C (indicate): A's write is sent; its
        // onDescriptorWrite polls B, which has nothing to write and recurses to C; C's callback
        // finds the queue empty and reports the connection.
        if(descriptor != null) {
            Log.d("BluetoothAPI", "descr uuid : " + descriptor.getUuid().toString());
            int properties = characteristic.getProperties();

            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d("BluetoothAPI", "indication : " + descriptor.getUuid().toString());

            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d("BluetoothAPI", "notification : " + descriptor.getUuid().toString());

            } else {
                // No descriptor write means no callback to continue the chain, so the next entry
                // is taken at once.
                subscribeSingleCharacteristics(gatt);

            }
        } else {
            subscribeSingleCharacteristics(gatt);

        }
    }

    /**
     * Posted 8 seconds after a direct scan starts. sharedBleDevices and nearbyDevices are replaced
     * by this scan's devices before listeners hear the scan ended.
     */
    private final Runnable scanningRunnable = new Runnable() {
        @Override
        public void run() {
            isScanning = false;
            Log.d("BluetoothAPI", "Stopping scan");
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);

            sharedBleDevices.clear();
            nearbyDevices.clear();

            sharedBleDevices.addAll(bleDevices);

            Log.d("BluetoothAPI", "found " + sharedBleDevices.size() + " devices");

            for (ScanResultBluetoothDevice d : sharedBleDevices)
            {
                BluetoothDeviceAddress dev = new BluetoothDeviceAddress(d.getName(), d.getAddress(), d.getRssi());
                nearbyDevices.add(dev);

            }

            //verify device paired
            isDevicePaired();

            // isDevicePaired runs first, so whatever it updates is in place when listeners are
            // told.
            invokeOnScanEnded();

        }
    };

    /**
     * Runs 10 seconds after the latest connect(). It does nothing if the connection already
     * succeeded or failed. Otherwise it closes the handle and retries.
     */
    private final Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            if(!BLEBluetoothHelper.this.isConnecting) {
                return;
            }

            // connect sets retries to 2 on a fresh attempt and keeps it on a retry. First timeout:
            // 2 becomes 1, the handle is closed and connect runs again; second timeout: 1 becomes
            // 0 and failure is reported, so each cycle makes at most two connectGatt calls.
            retries--;

            // Exceptions here, such as from a null gatt, are swallowed.
            try {
                gatt.disconnect();
                gatt.close();
                gatt = null;

                if(retries > 0) {
                    connect();
                } else {
                    invokeOnConnectionFailed();
                }
            }catch (Exception ignored) {}
        }
    };
    //endregion


    //region functions

    private static final LinkedList<ScanResultBluetoothDevice> sharedBleDevices = new LinkedList<>();


    //endregion


    //region overridden functions

    BLEBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    /**
     * Creates the collections and transceiver used by the callbacks; they are null until this
     * runs.
     */
    @Override
    protected void BTinit() {
        super.BTinit();

        peripheralServices = new ArrayList<>();
        bleDevices = new LinkedList<>();
        services = new LinkedList<>();
        transceiver = new CharacteristicTransceiver(this);
        pendingCharacteristics = new LinkedList<>();
    }

    /**
     * Returns false when a scan is already running and throws when the adapter is off. Without
     * location permission, or with location services off, the companion chooser replaces the
     * direct scan.
     */
    @Override
    public boolean scanNearbyDevices() {
        if(isScanning) {
            return false;
        }

        if(!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }

        isScanning = true;

        Log.d("BluetoothAPI", "Preparing scanning");

        if(!areLocationPermissionsGranted() || isLocationServiceOff()) {
            return startCompanionScanning();
        }

        // Cleared only on the direct path; the scan stops itself through scanningRunnable after
        // 8000 ms.
        bleDevices.clear();

        Log.d("BluetoothAPI", "Start scanning");

        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);

        Log.d("BluetoothAPI", "Scan started");

        // Handler() binds to the calling thread's Looper, so this needs a thread that has one.
        new Handler().postDelayed(scanningRunnable, 8000);

        return true;
    }

    /**
     * Listing bonded devices does not apply to this helper, so this always throws.
     */
    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        throw new MethodNotSupportedException();
    }

    /**
     * Matches against the static list from the last finished scan. A set deviceName takes
     * precedence, deviceAddress is used only when the name is null, the first match wins and
     * comparison is exact and case-sensitive.
     */
    @Override
    protected void searchForDevice() {
        devicePaired = false;
        device = null;

        if( deviceName == null && deviceAddress == null) {
            return;
        }

        if(bluetoothAdapter == null) {
            return;
        }

        for(ScanResultBluetoothDevice d : sharedBleDevices) {

            if(deviceName != null) {

                if (!d.getName().equals(deviceName)) {
                    continue;
                }

                bt_device = d;
                devicePaired = true;
            } else {
                if(!d.getAddress().equals(deviceAddress)) {
                    continue;
                }

                bt_device = d;
                devicePaired = true;
            }

            break;
        }

        // device stays null when nothing matched; devicePaired is what connect checks.
        if(devicePaired) {
            device = new BluetoothDeviceAddress(bt_device.getName(), bt_device.getAddress(), bt_device.getRssi());
        }
    }

    @Override
    public void connect() {

        if(connected) {
            return;
        }

        // isConnecting false: fresh cycle, retries = 2. isConnecting true with retries 1: a retry
        // from connectionRunnable proceeds. isConnecting true with retries 0: the call is ignored.
        if(isConnecting && retries <= 0)
        {
            return;
        } else if(!isConnecting) {
            retries = 2;
        }

        if(!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }

        if(!devicePaired) {
            throw new BlueToothNotReadyException();
        }

        connected = false;

        Log.d("BluetoothAPI", "Connecting " + retries);

        isConnecting = true;

        discoveringServices = false;

        // From API 23 the LE transport is requested explicitly; autoConnect is false in both
        // calls.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gatt = bt_device.getBluetoothDevice().connectGatt(context, false, gattCallback);
        } else {
            gatt = bt_device.getBluetoothDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        // A timeout left from an earlier attempt must not cut this one short.
        if(connectionHandler != null) {
            connectionHandler.removeCallbacks(connectionRunnable);
        }

        // The timeout runs on the calling thread's Looper.
        connectionHandler = new Handler();
        connectionHandler.postDelayed(connectionRunnable, 10000);

    }

    @Override
    public void disconnect() {
        // connected and isConnecting are cleared before closing so that the resulting
        // STATE_DISCONNECTED callback is not reported as a connection failure, and a pending
        // connection timeout does nothing.
        connected = false;
        isConnecting = false;

        peripheralServices.clear();

        if (gatt != null) {
            gatt.disconnect();

            gatt.close();
            Log.d("BluetoothAPI", "Disconnected");
        }

        // Stops the inherited stream thread when one exists.
        if(streamManager != null) {
            streamManager.setStopThread(true);
        }

        // The target is forgotten too, so connecting again needs a new name or address and a new
        // search.
        gatt = null;
        device = null;
        bt_device = null;
        devicePaired = false;
        deviceName = null;
        deviceAddress = null;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    /**
     * Live handle; null before connecting, after disconnect and after a timeout.
     */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Null until the serial path resolves it.
     */
    public BluetoothGattCharacteristic getTxCharacteristic() {
        return txCharacteristic;
    }

    /**
     * Before connecting, the service is queued once, by equality, for subscription after
     * discovery; while connected, its characteristics are queued and the write chain starts at
     * once.
     */
    @Override
    public void subscribe(BluetoothHelperService service) {

        if(!connected) {
            if(services.contains(service)) {
                return;
            }

            services.add(service);
        } else {
            subscribeBleService(service);

            subscribeSingleCharacteristics(gatt);
        }
    }

    /**
     * Merges the characteristic into a queued service with the same id, so one entry collects
     * them: two characteristics of service ffe0 subscribed before connecting yield one queued
     * service holding both.
     */
    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {
        BluetoothHelperService service = new BluetoothHelperService(characteristic.getService());
        if(services.contains(service)) {
            service = services.get(services.indexOf(service));
        }

        service.addCharacteristic(characteristic);

        // While connected, the service built here or the queued one is subscribed immediately.
        if(connected) {
            subscribeBleService(service);

            subscribeSingleCharacteristics(gatt);
        } else if(!services.contains(service)) {
            services.add(service);
        }
    }

    /**
     * Requires a connection and resolves service then characteristic, throwing if either is
     * absent. The write is only handed to the stack; a refusal is logged, not thrown, and
     * completion is not awaited.
     */
    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic c, byte[] payload) {
        if(!connected) {
            throw new BlueToothNotConnectedException();
        }

        BluetoothGattService service = gatt.getService(GetUUIDFromString(c.getService()));
        if(service == null) {
            throw new ServiceNotFoundException();
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(GetUUIDFromString(c.getName()));
        if(characteristic == null) {
            throw new CharacteristicNotFoundException();
        }

        characteristic.setValue(payload);

        if(!gatt.writeCharacteristic(characteristic))  {
            Log.d("BluetoothAPI", "Writing failed");
        }
    }

    /**
     * The value arrives later through onCharacteristicRead; a refused request is only logged.
     */
    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic c) {
        if(!connected) {
            throw new BlueToothNotConnectedException();
        }

        BluetoothGattService service = gatt.getService(GetUUIDFromString(c.getService()));
        if(service == null) {
            throw new ServiceNotFoundException();
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(GetUUIDFromString(c.getName()));
        if(characteristic == null) {
            throw new CharacteristicNotFoundException();
        }

        Log.d("BluetoothAPI", "Reading characteristic [" + c.getName() + "]");

        if(!gatt.readCharacteristic(characteristic)) {
            Log.d("BluetoothAPI", "Reading failed");
        }
    }

    /**
     * Accepts 16-bit short forms: "FFE0" is lowered to "ffe0" and expanded with the Bluetooth base
     * UUID to 0000ffe0-0000-1000-8000-00805f9b34fb, which equals PORT_UUID. Other lengths are
     * parsed as full UUIDs, and UUID.fromString throws IllegalArgumentException on malformed text.
     * Null returns null.
     */
    private static UUID GetUUIDFromString(String name) {

        if(name == null) {
            return null;
        }

        String n = name.toLowerCase();

        if (n.length() == 4) {
            return UUID.fromString("0000" + n + "-0000-1000-8000-00805f9b34fb");
        } else {
            return UUID.fromString(n);
        }
    }

    /**
     * Set before the connection completes, it makes startSubscription take the serial path and use
     * this characteristic for sending.
     */
    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        cTxCharacteristic = characteristic;
    }

    /**
     * Set before the connection completes, it makes startSubscription take the serial path and
     * subscribe this characteristic.
     */
    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        cRxCharacteristic = characteristic;
    }

    /**
     * Returns the list itself, which discovery rebuilds and disconnect empties.
     */
    @Override
    public List<BluetoothHelperService> getGattServices() {
        return peripheralServices;
    }

    /**
     * Below API 26 location is reported on, so the direct scan is used. Otherwise location counts
     * as off only when both GPS and network providers are disabled; a provider whose check throws
     * counts as disabled.
     */
    private boolean isLocationServiceOff() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d("BluetoothAPI", "GPS Enabled [" + gps_enabled + "]");
        } catch (Exception ex) {
            Log.e("BluetoothAPI", "error", ex);
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d("BluetoothAPI", "Network Enabled [" + network_enabled + "]");
        } catch (Exception ex) {
            Log.e("BluetoothAPI", "error", ex);
        }

        return !gps_enabled && !network_enabled;
    }

    private boolean startCompanionScanning() {
        // The companion chooser is used only from API 26. On older versions this returns false,
        // and no scan runs.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            isScanning = false;
            return false;
        }

        Log.d("BluetoothAPI", "Starting companion scanning in new activity");

        // The helper's id is passed to EmptyActivity. No scanningRunnable is posted on this path,
        // so isScanning stays true until OnDeviceChosen clears it.
        Intent intent = new Intent(context, EmptyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("BluetoothAPI", getId());

        context.startActivity(intent);

        return true;
    }

    //endregion

    @Override
    public void OnDeviceChosen(BluetoothDevice d) {
        // Ends a companion scan. A null or unnamed choice adds nothing, but the lists are still
        // republished and the scan end still reported.
        isScanning = false;

        if(d != null && d.getName() != null) {
            // RSSI 0 because the chooser supplies no signal reading.
            ScanResultBluetoothDevice device = new ScanResultBluetoothDevice(d, 0);
            Log.d("BluetoothAPI", "got device [" + d.getName() + "][" + d.getAddress() + "]");

            bleDevices.add(device);
        }

        // Same publishing steps as scanningRunnable, so searchForDevice sees the chosen device.
        sharedBleDevices.clear();
        nearbyDevices.clear();

        sharedBleDevices.addAll(bleDevices);

        Log.d("BluetoothAPI", "found " + sharedBleDevices.size() + " devices");

        for (ScanResultBluetoothDevice dd : sharedBleDevices)
        {
            BluetoothDeviceAddress dev = new BluetoothDeviceAddress(dd.getName(), dd.getAddress(), dd.getRssi());
            nearbyDevices.add(dev);

        }

        //verify device paired
        isDevicePaired();

        invokeOnScanEnded();
    }

}
