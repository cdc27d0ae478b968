package com.norretro.bluetoothunityapi.transceiver;

/**
 * Moves bytes to and from the remote device; a stream manager frames what it hands over.
 */
public interface ITransceiver {
    interface OnTransceiverMessageReceived {
        /**
         * Gets bytes as they arrive; a framed message may span several calls, or one call may hold
         * several messages.
         */
        void OnMessageReceived(byte[] data);
    }

    void write(byte message);

    void write(byte[] message);

    void listen();

    void stop(boolean stop);

    void setOnMessageReceived(OnTransceiverMessageReceived listener);
}
