package com.quanetia.android.host;

/**
 * Host stand-in: the far end of a USB device the app talks to, answering its transfers.
 */
public interface UsbPeer {
    /**
     * A bulk transfer to the device.
     */
    void receive(byte[] data);

    /**
     * A bulk transfer from the device.
     *
     * @return the bytes given, 0 when the device has nothing to send
     */
    int send(byte[] buffer, int offset, int length);

    /**
     * A control transfer, either way.
     *
     * @return the bytes moved, or a negative number when the device refuses the request
     */
    int control(int requestType, int request, int value, int index, byte[] buffer, int length);
}
