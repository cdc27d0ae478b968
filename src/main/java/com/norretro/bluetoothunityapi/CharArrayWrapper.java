/*
 * Holds a message's bytes for the data-received event, built from chars, bytes, a string or boxed
 * Bytes, and gives them out by index, length or as the whole array.
 */
package com.norretro.bluetoothunityapi;

public class CharArrayWrapper {
    private final byte[] data;

    public CharArrayWrapper(char[] array)
    {
        data = new byte[array.length];

        // Each char keeps only its low 8 bits, the reverse of BytetoString.
        for (int i = 0; i < data.length; ++i)
            data[i] = (byte) array[i];
    }

    public CharArrayWrapper(byte[] array) {
        this.data = array;
    }

    public CharArrayWrapper(String str) {
        this(str.toCharArray());
    }

    /**
     * Elements must be Byte objects; a null array gives an empty wrapper.
     */
    public CharArrayWrapper(Object[] array) {
        if (array == null) {
            data = new byte[0];
            return;
        }
        data = new byte[array.length];

        for (int i = 0; i < data.length; ++i)
            data[i] = (Byte) array[i];
    }

    public byte getElement(int index)
    {
        // An index out of range returns 0 instead of throwing, so a 0 result cannot tell a zero
        // byte from a bad index.
        if (!(index < 0 || index >= data.length)) {
            return data[index];
        }

        return 0;
    }

    public int length()
    {
        return data.length;
    }

    /**
     * Returns the internal array itself, so changes made through it show in getElement.
     */
    public byte[] getData()
    {
        return data;
    }

}
