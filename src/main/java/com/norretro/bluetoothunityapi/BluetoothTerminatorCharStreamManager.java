package com.norretro.bluetoothunityapi;

import java.util.regex.Pattern;

/**
 * Splits incoming text on terminationChar and keeps any unterminated tail for the next chunk.
 */
public class BluetoothTerminatorCharStreamManager extends BluetoothStreamManager {

    private final String terminationChar;
    private String messageBuffer;
    private final boolean appendTerminator;

    public BluetoothTerminatorCharStreamManager(BluetoothHelper sender, String terminationChar, boolean appendTerminator) {
        super(sender);

        this.terminationChar = terminationChar;
        messageBuffer = "";
        this.appendTerminator = appendTerminator;
    }

    @Override
    public void OnMessageReceived(byte[] buff) {
        // Each byte becomes one char, as in BytetoString, so bytes from 0x80 up arrive unchanged.
        messageBuffer = messageBuffer.concat(BytetoString(buff, buff.length));

        if (messageBuffer.contains(terminationChar)) {

            // The terminator is quoted so the regex matches it literally, and limit -1 keeps
            // trailing empty strings, so input ending in the terminator leaves an empty tail.
            String[] messages = messageBuffer.split(Pattern.quote(terminationChar), -1);

            if (messages.length == 1) {
                helper.invokeDataReceivedEvent(new CharArrayWrapper(messages[0].toCharArray()));
                messageBuffer = "";
            } else if (messages.length > 1) {
                for (int i = 0; i < messages.length - 1; ++i)
                    helper.invokeDataReceivedEvent(new CharArrayWrapper(messages[i].toCharArray()));

                messageBuffer = messages[messages.length - 1];
            }
        }
    }

    @Override
    public void Listen()
    {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        if (!appendTerminator)
            transceiver.write(data_out);
        else {
            String str = BytetoString(data_out, data_out.length).concat(terminationChar);
            transceiver.write(StringToBytes(str));
        }
    }

}
