/*
 * Frames outgoing bytes as two 0x55 bytes, a 16-bit length sent high byte first, and then the
 * payload. Incoming chunks are parsed one step at a time by a state machine. The fields state,
 * length, remaining and messageBuffer keep their values between OnMessageReceived calls, so one
 * message can arrive spread over several transceiver chunks. Once the stated number of payload
 * bytes has been collected, the buffer goes to the helper's data-received event and parsing
 * returns to looking for the preamble.
 */
package com.norretro.bluetoothunityapi;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothLengthStreamManager extends BluetoothStreamManager {

    /**
     * PRE1 and PRE2 wait for the two 0x55 bytes, LENGTH1 and LENGTH2 read the high and low length
     * bytes, and DATA collects the payload.
     */
    private enum STATE
    {
        PRE1,
        PRE2,
        LENGTH1,
        LENGTH2,
        DATA
    }

    private STATE state;
    private int length;
    private final List<Byte> messageBuffer;
    /**
     * Payload bytes still expected in the current message; it counts down from length to 0.
     */
    private int remaining;

    public BluetoothLengthStreamManager(BluetoothHelper helper) {
        super(helper);
        state = STATE.PRE1;
        length = 0;
        remaining = 0;
        messageBuffer = new ArrayList<>();
    }

    /**
     * Start to listen for data on the transceiver
     * The DataReceived event is started if specified message format is received
     */
    @Override
    public void Listen() {
        transceiver.listen();
    }

    /**
     * Returns up to r_length bytes starting at offset, or fewer if the array ends first; e.g.
     * in.length 10, offset 7, r_length 5 gives 3 bytes. An empty result is signalled by throwing
     * instead of returning an empty array.
     */
    private byte[] read(byte[] in, int offset, int r_length) throws NullPointerException
    {
        int min = Math.min(r_length, in.length - offset);

        if (min == 0)
            throw new NullPointerException();

        return Arrays.copyOfRange(in, offset, offset + min);
    }

    /**
     * overridden interface method
     * parse message
     * add bytes to message buffer
     * invoke onDataReceived event
     * Message Format is as follows
     * 0x55 0x55 LENGTHHIGH LENGTHLOW DATA_BYTES
     * @param buff
     */
    @Override
    public void OnMessageReceived(byte[] buff) {
        byte[] read = null;
        for (int i = 0; i < buff.length; ) {
            try {
                switch (state) {
                    case PRE1:
                        read = read(buff, i, 1);
                        // 85 is 0x55; any other byte leaves state at PRE1, so the scan moves on to
                        // the next byte.
                        if (read[0] == 85)
                            state = STATE.PRE2;
                        Log.d("BluetoothAPI", "State 1 read " + read[0]);
                        break;

                    case PRE2:
                        read = read(buff, i, 1);
                        if (read[0] == 85) {
                            state = STATE.LENGTH1;
                        } else {
                            // A single 0x55 followed by any other byte restarts the search, and
                            // that second byte is consumed rather than checked again as a first
                            // preamble byte.
                            state = STATE.PRE1;
                        }
                        Log.d("BluetoothAPI", "State 2 read " + read[0]);
                        break;

                    case LENGTH1:
                        read = read(buff, i, 1);
                        // The mask keeps bits 8 to 15 after the signed byte is widened and
                        // shifted, so a high byte of 0x81 (-127) gives 0x8100 rather than a
                        // negative value.
                        length = (read[0]<<8) & 0xff00;
                        state = STATE.LENGTH2;
                        Log.d("BluetoothAPI", "State 3 " + read[0]);
                        break;

                    case LENGTH2:
                        read = read(buff, i, 1);
                        // Masking with 0xff makes the low byte unsigned before the OR; e.g. high
                        // 0x01 and low 0xF0 give length 0x01F0 = 496.
                        length |= read[0] & 0x00ff;
                        state = STATE.DATA;
                        remaining = length;
                        // The buffer is cleared at the start of each message, so bytes left from
                        // an earlier message never mix in.
                        messageBuffer.clear();
                        Log.d("BluetoothAPI", "length read " + length);
                        // A zero-length message is dropped without raising an event, and parsing
                        // goes straight back to the preamble.
                        if (length == 0)
                            state = STATE.PRE1;
                        break;

                    case DATA:
                        // Takes as many of the remaining payload bytes as this chunk holds in one
                        // step; e.g. remaining 10 with 4 bytes left in buff reads 4, leaves
                        // remaining 6 and waits for the next chunk.
                        read = read(buff, i, remaining);
                        remaining -= read.length;

                        messageBuffer.addAll(Arrays.asList(toObject(read, read.length)));

                        if (remaining == 0) {
                            Log.d("BluetoothAPI", "Invoking data received");
                            // messageBuffer.toArray yields Byte objects, which the Object[]
                            // constructor of CharArrayWrapper unboxes.
                            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
                            state = STATE.PRE1;
                        }
                        break;
                }
                // Advances by however many bytes the current state consumed: one in the header
                // states, up to remaining in DATA.
                i += read.length;
            }
            catch (NullPointerException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * overridden interface method
     * used to send in proper message format as follows
     * 0x55 0x55 LENGTHHIGH LENGTHLOW DATA_BYTES
     */
    @Override
    public void sendData() {
        // The length field holds the low 16 bits of len, high byte first, which is the order
        // OnMessageReceived reassembles; e.g. 300 payload bytes give 0x01 0x2C.
        int len = data_out.length;
        byte[] data = new byte[data_out.length + 4];

        data[0] =  0x55;
        data[1] =  0x55;
        data[2] = (byte)((len & 0xff00) >> 8);
        data[3] = (byte)(len & 0x00ff);

        System.arraycopy(data_out, 0, data, 4, data_out.length);

        // data_out must have been filled through set() before this call.
        transceiver.write(data);
    }
}
