/*
 * Turns each listener callback into a string in one of two thread-safe queues, so a test thread
 * can wait for what worker threads report and check it in arrival order.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records a helper's events as text, in order, for the tests to wait on; messages go to their own
 * queue. Events come from the helpers' worker threads too.
 */
class RecordingListener implements BluetoothEventListener {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Volatile so that a list set on a helper's worker thread is seen by the test thread.
     */
    volatile List<BluetoothDeviceAddress> scanned;

    static String text(CharArrayWrapper data) {
        // ISO-8859-1 maps each byte to one char, so any data becomes text of the same length.
        return new String(data.getData(), StandardCharsets.ISO_8859_1);
    }

    String next() throws InterruptedException {
        // Gives null when nothing arrives within five seconds, so a test fails instead of hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    String nextMessage() throws InterruptedException {
        return messages.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void OnDataReceived(CharArrayWrapper data) {
        messages.add(text(data));
    }

    @Override
    public void OnConnected() {
        events.add("Connected");
    }

    @Override
    public void OnConnectionFailed() {
        events.add("ConnectionFailed");
    }

    @Override
    public void OnScanEnded(List<BluetoothDeviceAddress> devices) {
        // Set before the event is queued, so a test that takes "ScanEnded" already sees the list.
        scanned = devices;
        events.add("ScanEnded");
    }

    @Override
    public void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic) {
        // A value "hi" on a characteristic named "rx" yields "Changed rx hi".
        events.add("Changed " + characteristic.getName() + " " + text(value));
    }

    @Override
    public void OnCharacteristicNotFound(String service, String characteristic) {
        events.add("CharacteristicNotFound " + characteristic);
    }

    @Override
    public void OnServiceNotFound(String service) {
        events.add("ServiceNotFound " + service);
    }
}
