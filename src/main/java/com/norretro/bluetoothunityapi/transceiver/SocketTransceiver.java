/*
 * Reads and writes a classic Bluetooth connection through the helper's streams. A background
 * thread polls the input stream and hands each chunk it reads to the listener. listen starts that
 * thread, and stop(true) or an exception ends it; a write failure also stops reading and reports a
 * failed connection through the helper. The volatile flags carry this state between caller threads
 * and the reader thread.
 */
package com.norretro.bluetoothunityapi.transceiver;

import android.util.Log;

import com.norretro.bluetoothunityapi.ClassicBluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SocketTransceiver implements ITransceiver {

    private final ClassicBluetoothHelper helper;
    // Shared by the caller's threads and the reader thread.
    private volatile boolean listening;
    private volatile boolean stopThread;
    private Thread thread;

    private volatile OnTransceiverMessageReceived listener;

    private InputStream inputStream;

    public SocketTransceiver(ClassicBluetoothHelper helper){
        this.helper = helper;
        stopThread = false;
        listening = false;
    }

    @Override
    public void listen() {
        // Clearing a pending stop first means a listen call made while the thread still runs keeps
        // that thread alive instead of starting a second one.
        stopThread = false;
        if( listening ) return;
        listening = true;
        // The thread reads only from the stream taken here, so the helper must already supply one.
        inputStream = helper.getInputStream();

        thread = new Thread(() -> {
            // Each read takes at most 100 bytes, so longer incoming data reaches the listener in
            // several chunks.
            byte[] buffer = new byte[100]; // buffer store for the stream
            int bytes; // bytes returned from read()

            // Keep listening to the InputStream until stopped or an exception occurs
            while (!Thread.currentThread().isInterrupted() && !stopThread) {
                try {
                    // Polling available() with a 10 ms sleep keeps read from blocking, so the loop
                    // notices stopThread between checks.
                    if(inputStream.available() == 0){
                        Thread.sleep(10);
                    }
                    else {
                        bytes = inputStream.read(buffer);
                        // Data read while no listener is set is discarded.
                        if(listener != null){
                            Log.d("BluetoothAPI", "Received " + bytes);
                            byte[] data = Arrays.copyOfRange(buffer, 0, bytes);
                            listener.OnMessageReceived(data);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    Log.e("BluetoothAPI", e.getMessage());
                    e.printStackTrace();
                    // A failure that follows a stop is not reported. Setting stopThread afterwards
                    // ends the loop and keeps the check below from reporting it twice.
                    if(!stopThread) {
                        helper.invokeOnConnectionFailed();
                    }
                    stopThread = true;
                }
            }
            // Lets a later listen start a fresh thread.
            listening = false;
            // Reached with stopThread still false only when the interrupt flag ended the loop, and
            // that exit is reported as a failure.
            if(!stopThread) {
                helper.invokeOnConnectionFailed();
            }
        });
        thread.start();
    }

    @Override
    public void setOnMessageReceived(OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    @Override
    public void write(byte message) {
        try{
            helper.getOutputStream().write(message);
        }catch (Exception e){
            // The exception is not passed to the caller; the reader loop is ended and the failure
            // reported instead.
            stopThread = true;
            helper.invokeOnConnectionFailed();
            e.printStackTrace();
        }
    }

    public Thread getThread(){return thread;}

    @Override
    public void write(byte[] message) {
        try{
            Log.d("BluetoothAPI", "Sending message");
            helper.getOutputStream().write(message);
            Log.d("BluetoothAPI", "Message sent");
        }catch (Exception e){
            Log.e("BluetoothAPI", e.getMessage());
            stopThread = true;
            helper.invokeOnConnectionFailed();
            e.printStackTrace();
        }
    }

    @Override
    public void stop(boolean stop) {
        // stop(false) only clears the flag and does not restart a thread that has already ended.
        stopThread = stop;
    }
}
