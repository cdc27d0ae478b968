package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits the stream on a single terminator byte and emits each complete message without the
 * terminator; bytes after the last terminator wait in messageBuffer for the next chunk.
 */
public class BluetoothOneCharStreamManager extends BluetoothStreamManager {
    private final byte terminator;
    private final boolean appendTerminator;
    private final List<Byte> messageBuffer;

    public BluetoothOneCharStreamManager(BluetoothHelper sender, String terminator, boolean appendTerminator) {
        super(sender);

        // A null, empty or NUL-led string makes byte 0 the terminator; otherwise only the low byte
        // of the first character is used.
        if (terminator == null || terminator.length() == 0 || terminator.charAt(0) == 0)
            this.terminator = 0;
        else
            this.terminator = (byte) terminator.charAt(0);

        this.appendTerminator = appendTerminator;
        messageBuffer = new ArrayList<>();
    }

    /**
     * overridden interface method
     * we use the messageBuffer as a buffer to wait to receive a full message
     * once message is complete we invoke the DataReceived event
     * @param buff
     */
    @Override
    public void OnMessageReceived(byte[] buff) {
        int oldIndex = 0;
        int indexOfTerminator;

        while ((indexOfTerminator = getTerminatorCharIndex(buff, oldIndex)) >= 0) {
            // Bytes held over from earlier chunks are already in messageBuffer, so a message split
            // across chunks is joined before being emitted.
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(buff, oldIndex, indexOfTerminator))));
            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
            messageBuffer.clear();
            oldIndex = indexOfTerminator + 1;
        }

        // Only -2 means a tail without terminator remains; -1 means the chunk ended exactly on a
        // terminator and nothing is left to keep.
        if (indexOfTerminator == -2)
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(buff, oldIndex, buff.length))));
    }

    /**
     * Start to listen for data on the transceiver
     * The DataReceived event is started if terminator byte is received
     * The terminator byte is specified in the constructor
     */
    @Override
    public void Listen() {
        transceiver.listen();
    }

    // send out byte array to connected Bluetooth device
    // if appendTerminator is true add the terminator byte at the end of the message
    @Override
    public void sendData() {
        if (!appendTerminator)
            transceiver.write(data_out);
        else {
            byte[] data = Arrays.copyOf(data_out, data_out.length + 1);
            data[data.length - 1] = terminator;

            transceiver.write(data);
        }
    }

    /**
     * Search for terminator byte in byte array
     * @return index of the terminator, -1 if startIndex is past the end, -2 if no terminator was found
     */
    private int getTerminatorCharIndex(byte[] array, int startIndex) {
        // Return codes: -1 when the start is past the end, -2 when the scan runs off the end; both
        // stop the caller's loop.
        if (startIndex >= array.length)
            return -1;

        while (array[startIndex] != terminator) {
            ++startIndex;

            if (startIndex >= array.length)
                return -2;
        }

        return startIndex;
    }

}
