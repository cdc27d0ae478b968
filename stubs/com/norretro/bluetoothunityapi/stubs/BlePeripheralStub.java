package com.norretro.bluetoothunityapi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a remote BLE peripheral, built on Robolectric's shadows. It advertises its name to a
 * running LE scan and answers the app's connectGatt as a device does: it connects, offers its
 * services for discovery and takes part in the MTU exchange; its answers come over the air, after
 * the call that asked. It can be slow to answer writes, and meanwhile the stack refuses the next
 * write, as Android's does. It sits between the shadow GATT and the app's callback, so what the
 * app writes to a characteristic of a serial service comes back as a notification from the
 * service's characteristic whose notifications the app has turned on; a read answers the
 * characteristic's last written value.
 */
public class BlePeripheralStub {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final BluetoothGattService[] services;
    private final Handler air = new Handler(Looper.getMainLooper());
    private boolean answering = true;
    private boolean mtuAccepted = true;
    private long writeAnswerMillis;

    public BlePeripheralStub(String name, String address, BluetoothGattService... services) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.services = services;
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * A serial service: tx takes writes and reads, rx sends them back with rxProperty (notify or
     * indicate); tx and rx may be one characteristic.
     */
    public static BluetoothGattService serialService(UUID service, UUID tx, UUID rx, int rxProperty) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int txProperties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ;
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;

        BluetoothGattCharacteristic rxCharacteristic = new BluetoothGattCharacteristic(rx,
                rxProperty | (tx.equals(rx) ? txProperties : 0), permissions);
        rxCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, permissions));
        gattService.addCharacteristic(rxCharacteristic);

        if (!tx.equals(rx))
            gattService.addCharacteristic(new BluetoothGattCharacteristic(tx, txProperties, permissions));

        return gattService;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Switched off, the device lets connection attempts go unanswered. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public void setMtuAccepted(boolean mtuAccepted) {
        this.mtuAccepted = mtuAccepted;
    }

    /** Each characteristic write keeps the stack busy this long, in real time, awaiting its answer. */
    public void setWriteAnswerMillis(long writeAnswerMillis) {
        this.writeAnswerMillis = writeAnswerMillis;
    }

    /** One advertisement, seen by every LE scan that runs. */
    public void advertise(int rssi) {
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        if (!answering)
            return;

        ShadowBluetoothGatt link = shadowOf(gatt);

        for (BluetoothGattService service : services) {
            link.addDiscoverableService(service);

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                if (characteristic.getDescriptor(CLIENT_CONFIG) != null)
                    link.allowCharacteristicNotification(characteristic);
        }

        link.setGattCallback(new Peer(link.getGattCallback()));
        // The device answers over the air, after connectGatt has returned.
        air.post(() -> link.notifyConnection(device.getAddress()));
    }

    /** The device's side of the link: passes the shadow's callbacks on to the app's, and acts on them. */
    private class Peer extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private int state = BluetoothProfile.STATE_DISCONNECTED;

        Peer(BluetoothGattCallback app) {
            this.app = app;
        }

        // A link goes down once: a disconnect of a link already down reports nothing.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == state)
                return;

            state = newState;
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            int answer = mtuAccepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
            later(gatt, () -> app.onMtuChanged(gatt, mtu, answer));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(gatt, () -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        // An answer over the air; a client closed meanwhile hears nothing more.
        private void later(BluetoothGatt gatt, Runnable answer) {
            air.post(() -> {
                if (!shadowOf(gatt).isClosed())
                    answer.run();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);

            if (writeAnswerMillis > 0) {
                ShadowBluetoothGatt link = shadowOf(gatt);
                // Unlike Android, where the stack is busy only until a write's callback arrives,
                // here the callback comes first and further writes get
                // ERROR_GATT_WRITE_REQUEST_BUSY for writeAnswerMillis afterwards.
                link.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                new Thread(() -> {
                    try {
                        Thread.sleep(writeAnswerMillis);
                    } catch (InterruptedException ignored) {
                    }
                    link.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                }).start();
            }

            byte[] value = characteristic.getValue();

            for (BluetoothGattCharacteristic rx : characteristic.getService().getCharacteristics())
                if (sendsTo(rx)) {
                    rx.setValue(value);
                    // The echo reaches the app inside the write's callback on the same thread, not
                    // later over the air as from a real device.
                    app.onCharacteristicChanged(gatt, rx, value);
                }
        }

        // Only what the app turned on in the client configuration, and the characteristic supports.
        private boolean sendsTo(BluetoothGattCharacteristic rx) {
            BluetoothGattDescriptor config = rx.getDescriptor(CLIENT_CONFIG);

            if (config == null)
                return false;

            return (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
    }
}
