/*
 * Runs one classic session and one BLE session under Robolectric, driving a BluetoothHelper the
 * way a host would. Each session gets a helper from the factory, registers a listener, finds and
 * connects to the device, sends framed text through a stream manager and disconnects. Every
 * listener callback ends in print, which releases one permit on the shared semaphore. The classic
 * run blocks in awaitEvents for the number of events it expects. The BLE run moves the main looper
 * instead, because its callbacks are posted there.
 */
package com.norretro.bluetoothunityapi.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.norretro.bluetoothunityapi.BluetoothDeviceAddress;
import com.norretro.bluetoothunityapi.BluetoothEventListener;
import com.norretro.bluetoothunityapi.BluetoothHelper;
import com.norretro.bluetoothunityapi.BluetoothLengthStreamManager;
import com.norretro.bluetoothunityapi.BluetoothOneCharStreamManager;
import com.norretro.bluetoothunityapi.BluetoothStreamManager;
import com.norretro.bluetoothunityapi.CharArrayWrapper;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.stubs.BlePeripheralStub;
import com.norretro.bluetoothunityapi.stubs.SerialModuleStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part, as a Unity game does through the plug-in, with Robolectric as Android and
 * the stand-in devices: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * SERIAL_CHARACTERISTIC is given to serialService for both the written and the notified
     * characteristic, so one characteristic carries both directions.
     */
    private static final UUID SERIAL = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    // Counts the events, so the example waits for each one as a game's frame loop would.
    private final Semaphore events = new Semaphore(0);

    /**
     * Each callback ends in print, so every event, OnScanEnded included, adds exactly one permit.
     */
    private final BluetoothEventListener printer = new BluetoothEventListener() {
        public void OnDataReceived(CharArrayWrapper data) {
            // ISO-8859-1 turns each byte into one char, so bytes from 0x80 up print as single
            // characters instead of being treated as broken multi-byte sequences.
            print("OnDataReceived " + new String(data.getData(), StandardCharsets.ISO_8859_1));
        }

        public void OnConnected() {
            print("OnConnected");
        }

        public void OnConnectionFailed() {
            print("OnConnectionFailed");
        }

        public void OnScanEnded(List<BluetoothDeviceAddress> devices) {
            // Found devices are printed before the event line, and they add no permits of their
            // own.
            for (BluetoothDeviceAddress device : devices)
                System.out.println("  found " + device.getDeviceName() + " " + device.getDeviceAddress() + " rssi " + device.getRssi());
            print("OnScanEnded");
        }

        public void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic) {
            print("OnCharacteristicChanged " + characteristic.getName());
        }

        public void OnCharacteristicNotFound(String service, String characteristic) {
            print("OnCharacteristicNotFound " + characteristic);
        }

        public void OnServiceNotFound(String service) {
            print("OnServiceNotFound " + service);
        }
    };

    /**
     * The permit is released only after the line is printed, so a waiter wakes after the event's
     * output is already written.
     */
    private void print(String event) {
        System.out.println(event);
        events.release();
    }

    private void awaitEvents(int count) throws InterruptedException {
        // tryAcquire takes all count permits at once or none of them. If they are not all there
        // within five seconds, the run fails instead of hanging. Extra permits stay for the next
        // wait.
        if (!events.tryAcquire(count, 5, TimeUnit.SECONDS))
            throw new AssertionError("the device did not answer");
    }

    @Test
    public void classic() throws Exception {
        // A created and resumed Activity serves as the helper's Context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SerialModuleStub module = new SerialModuleStub("HC-05", "00:11:22:33:44:55");
        System.out.println("-- classic");

        // false makes GetInstance build a ClassicBluetoothHelper, initialise it and register it
        // under a fresh id.
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        // Despite its name, this adds the printer to the list that receives every event, not only
        // data.
        helper.setOnDataReceivedListener(printer);
        // isDevicePaired runs the device search again each time it is called.
        System.out.println("paired: " + helper.isDevicePaired());

        helper.connect();
        // Exactly one event is awaited here: either OnConnected or OnConnectionFailed.
        awaitEvents(1);

        // Messages are framed with "\n", so each message sent comes back as its own
        // OnDataReceived.
        BluetoothStreamManager manager = new BluetoothOneCharStreamManager(helper, "\n", true);
        // Listen is called before anything is sent, so the replies are caught.
        manager.Listen();
        manager.set("Hello");
        manager.sendData();
        manager.set("World");
        manager.sendData();
        // The two sends produce two OnDataReceived events, which are awaited together.
        awaitEvents(2);

        helper.disconnect();
        // The helper lets go of the link before the module it talks to is closed.
        module.close();
    }

    @Test
    public void ble() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With fine location granted, the helper runs an LE scan itself instead of starting the
        // companion chooser.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", "AA:BB:CC:DD:EE:FF",
                BlePeripheralStub.serialService(SERIAL, SERIAL_CHARACTERISTIC, SERIAL_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY));

        System.out.println("-- BLE");
        // true selects a BLEBluetoothHelper.
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HM-10", true);
        helper.setOnDataReceivedListener(printer);

        // The scan's end and the GATT callbacks run on the main looper, whose clock Robolectric
        // moves: each event has come when it returns.
        helper.scanNearbyDevices();
        // The advertisement comes after the scan has started, so the scan sees it at -55.
        peripheral.advertise(-55);
        // Eight seconds of looper time is enough to reach the scan's end, which prints the devices
        // found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        helper.connect();
        // idle runs the GATT callbacks already posted, so the connection is set up before anything
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothStreamManager manager = new BluetoothLengthStreamManager(helper);
        manager.Listen();
        // 38 characters plus the 4-byte length header make 42 bytes, which go out in 20-byte
        // writes: 20, 20 and 2.
        manager.set("Hello over BLE, in more than one write");
        manager.sendData();

        helper.disconnect();
    }
}
