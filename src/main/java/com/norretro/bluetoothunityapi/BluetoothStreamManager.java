/*
 * Base for the framing layers that sit between a helper's transceiver and its data-received event.
 * The constructor wires the manager both ways: it registers itself as the transceiver's message
 * listener and stores itself as the helper's streamManager, so the helper must already return its
 * transceiver at that point. Callers store outgoing bytes with set and then call sendData, whose
 * framing each subclass defines. The static helpers convert between strings, byte arrays and boxed
 * Byte arrays at one byte per char.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

public abstract class BluetoothStreamManager implements ITransceiver.OnTransceiverMessageReceived {
    protected BluetoothHelper helper;
    protected ITransceiver transceiver;
    /**
     * Outgoing payload kept until sendData frames and writes it; it stays set after sending, so a
     * later sendData sends it again.
     */
    protected byte[] data_out;

    public BluetoothStreamManager(BluetoothHelper helper)
    {
        this.helper = helper;
        transceiver = helper.getTransceiver();
        transceiver.setOnMessageReceived(this);
        // The helper's disconnect and BLE notifications reach the framing through streamManager.
        helper.streamManager = this;
    }

    public void Listen()
    {
        transceiver.listen();
    }

    public void set(byte[] data)
    {
        this.data_out = data;
    }

    public void set(String data)
    {
        set(StringToBytes(data));
    }

    public abstract void sendData();

    public final void setStopThread(boolean stopThread)
    {
        transceiver.stop(stopThread);
    }

    /**
     * Convert string to a byte[] array
     * @param str
     * @return byte[] array
     */
    protected static byte[] StringToBytes(String str)
    {
        // Each char is cast to byte, keeping only its low 8 bits, so characters above 0xFF do not
        // survive; e.g. 'A' becomes 65.
        byte[] bytes = new byte[str.length()];

        for (int i = 0; i < bytes.length; ++i)
            bytes[i] = (byte)str.charAt(i);

        return bytes;
    }

    /**
     * Convert byte[] to String
     * @param array
     * @param len
     * @return String
     */
    protected static String BytetoString(byte[] array, int len)
    {
        // Reads only the first len bytes, so len must not exceed array.length; toUnsigned maps
        // each byte to a char from 0 to 255.
        char[] chars = new char[len];

        for (int i = 0; i < len; ++i)
            chars[i] = toUnsigned(array[i]);

        return new String(chars);
    }

    protected static byte[] toPrimitive(Byte[] array) {
        byte[] prim = new byte[array.length];

        // Unboxing throws NullPointerException if any element of array is null.
        for (int i = 0 ; i < array.length; ++i)
            prim[i] = array[i];

        return prim;
    }

    protected static Byte[] toObject(byte[] array) {
        return toObject(array, array.length);
    }

    /**
     * len must not exceed array.length; copying only a prefix lets callers pass a partly filled
     * array.
     */
    protected static Byte[] toObject(byte[] array, int len) {
        Byte[] bytes = new Byte[len];

        for (int i = 0; i < len; ++i)
            bytes[i] = array[i];

        return bytes;
    }

    /**
     * Negative bytes are moved into 128–255; e.g. (byte)0xF0 is -16 and becomes 240.
     */
    protected static char toUnsigned(byte b) {
        int value = b;

        if (value < 0)
            value += 256;

        return (char)value;
    }
}
