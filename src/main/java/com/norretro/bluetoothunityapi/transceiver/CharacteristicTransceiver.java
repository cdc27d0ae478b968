/*
 * Sends bytes over BLE by writing them to the helper's transmit characteristic in blocks of at
 * most 20 bytes. Incoming data is handed in through InvokeMessageReceived and passed to the
 * listener only after listen has been called and while a listener is set. stop does nothing here.
 */
package com.norretro.bluetoothunityapi.transceiver;

import android.util.Log;

import com.norretro.bluetoothunityapi.BLEBluetoothHelper;
import com.norretro.bluetoothunityapi.BluetoothHelper;

import java.util.Arrays;

public class CharacteristicTransceiver implements ITransceiver {

    private final BLEBluetoothHelper helper;
    private OnTransceiverMessageReceived listener;
    private boolean listening;

    public CharacteristicTransceiver(BLEBluetoothHelper helper){
        this.helper = helper;
        listening = false;
    }

    @Override
    public void write(byte message) {
        byte[] data = new byte[1];
        data[0] = message;
        write(data);
    }

    @Override
    public void write(byte[] message) {
        // Checked before any block is sent, so a missing characteristic fails the whole message
        // with nothing written.
        if(helper.getTxCharacteristic() == null){
            Log.e("test", "Default characteristic null");
            throw new BluetoothHelper.BluetoothTransmissionCharacteristicNotSetException();
        }
        // Send in 20-byte chunks
        int rem = message.length / 20;
        // Example: a 45-byte message gives rem 2, so bytes 0–19 and 20–39 go out in the loop and
        // bytes 40–44 in the tail.
        int i = 0;
        while(rem > 0){
            // ++i moves the block index while computing the end, so the block spans old i*20 up to
            // (old i + 1)*20.
            byte[] data = Arrays.copyOfRange(message, i * 20, ++i * 20);
            --rem;
            helper.getTxCharacteristic().setValue(data);
            writeBlock();
            try{
                // This pause only follows full blocks. An interruption is swallowed and sending
                // carries on.
                Thread.sleep(20);
            }catch (Exception e){
            }
        }
        // Sends the leftover when the length is not a multiple of 20. An empty message sends
        // nothing at all.
        if(message.length % 20 != 0){
            byte[] data = Arrays.copyOfRange(message, i * 20, message.length);
            helper.getTxCharacteristic().setValue(data);
            writeBlock();
        }
    }

    // The stack refuses a write while the previous one awaits its answer, so a refused block is
    // offered again after a pause, for up to the half second that the helper gives an outstanding
    // GATT operation.
    private void writeBlock() {
        // Makes up to 26 attempts with 20 ms pauses between them, then returns without telling
        // write whether the block went out.
        for(int waited = 0; !helper.getGatt().writeCharacteristic(helper.getTxCharacteristic()) && waited < 500; waited += 20){
            try{
                Thread.sleep(20);
            }catch (Exception e){
            }
        }
    }

    @Override
    public void listen() {
        listening = true;
    }

    @Override
    public void setOnMessageReceived(OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    public void InvokeMessageReceived(byte [] data){
        if(listening && listener != null){
            listener.OnMessageReceived(data);
        }
    }

    @Override
    public void stop(boolean stop) {

    }
}
