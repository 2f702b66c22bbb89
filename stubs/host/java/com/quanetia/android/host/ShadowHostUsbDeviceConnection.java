/*
 * Passes the app's transfers to the peer that the USB manager shadow sets; without a peer, every
 * call fails.
 */
package com.quanetia.android.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Host stand-in: a USB connection whose transfers reach the device's peer.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHostUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private UsbPeer mPeer;

    void setPeer(UsbPeer peer) {
        mPeer = peer;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return mPeer != null;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return mPeer != null;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (mPeer == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            mPeer.receive(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        // On Android a timeout of 0 waits forever, but here 0 polls the peer once and then gives
        // -1.
        long end = System.currentTimeMillis() + timeout;
        int count;
        while ((count = mPeer.send(buffer, offset, length)) == 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        return count == 0 ? -1 : count;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return mPeer == null ? -1 : mPeer.control(requestType, request, value, index, buffer, length);
    }
}
