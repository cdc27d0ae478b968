package com.norretro.bluetoothunityapi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the remote device: a classic serial module such as an HC-05, built on Robolectric's
 * Bluetooth shadows. It turns the default adapter on and is bonded under its name and address, can
 * be found while discovery runs, echoes every byte that the app writes to its connected RFCOMM
 * socket, and can drop the link.
 */
public class SerialModuleStub {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final Thread echo;
    private volatile boolean running = true;

    public SerialModuleStub(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        echo = new Thread(this::echo, "serial module " + name);
        echo.setDaemon(true);
        echo.start();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Answers a running discovery as the module would: an ACTION_FOUND broadcast with its rssi. */
    public void answerDiscovery(short rssi) {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering())
            return;

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    /** The module goes out of range: the system reports the link as gone. */
    public void drop() {
        // Only the broadcast goes out: the socket stays connected and keeps echoing, whereas on a
        // real lost link the socket's reads and writes fail with IOException.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public void close() throws InterruptedException {
        running = false;
        echo.join();
    }

    // Serves one connection after another: waits for the app to connect the socket, echoes until
    // the app closes it, then takes the next one.
    private void echo() {
        byte[] buffer = new byte[64];

        try {
            while (running) {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);

                while (running && !socket.isConnected())
                    Thread.sleep(2);

                // The shadow hands one socket to every caller; a fresh one awaits the next connect.
                ShadowBluetoothDevice.reset();

                ShadowBluetoothSocket link = shadowOf(socket);
                InputStream received = link.getOutputStreamSink();

                while (running && socket.isConnected()) {
                    int count = Math.min(received.available(), buffer.length);

                    if (count == 0) {
                        Thread.sleep(2);
                        continue;
                    }

                    count = received.read(buffer, 0, count);
                    link.getInputStreamFeeder().write(buffer, 0, count);
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
