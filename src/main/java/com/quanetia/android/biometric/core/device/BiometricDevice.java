/*
 * Chooses and owns a byte channel to a biometric module, building a USB or serial transport from
 * the transport type and the params map. Callers open the transport for an index, then read and
 * write raw bytes with timeouts, and close it. destroy() closes index 0 through the transport.
 * Both channels report failures as BiometricTransportException with a code. The device id from the
 * constructor is the key BiometricFactory uses to look devices up.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.device.usb.UsbDeviceFilter;
import com.quanetia.android.biometric.device.utils.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Base of the biometric modules: picks the byte channel, USB bulk transfers or a serial port, from
 * the transport type and the params ("param.key.vid"/"param.key.pid" for USB,
 * "param.key.baudrate" for serial).
 */
public class BiometricDevice {
    public static final String PARAM_KEY_VID = "param.key.vid";
    public static final String PARAM_KEY_PID = "param.key.pid";
    public static final String PARAM_KEY_BAUDRATE = "param.key.baudrate";

    protected final Context mContext;
    protected final Transport transportDevice;
    private final String mDeviceId;

    public BiometricDevice(Context context, TransportType type, Map<String, Object> params) {
        mContext = context;
        if (type == TransportType.USB) {
            // Both ids must be present as Integer values in the params, because they are unboxed
            // directly.
            int vid = (Integer) params.get(PARAM_KEY_VID);
            int pid = (Integer) params.get(PARAM_KEY_PID);
            transportDevice = new UsbTransport(context, vid, pid);
            // USB ids come from the type and the vendor/product ids, e.g. "USB:1234:5678". Two
            // objects made for the same ids therefore share one id.
            mDeviceId = type + ":" + vid + ":" + pid;
        } else {
            Object baudrate = params.get(PARAM_KEY_BAUDRATE);
            // A missing baud rate falls back to 115200.
            transportDevice = new SerialTransport(baudrate == null ? 115200 : (Integer) baudrate);
            // Serial ids use the object's identity hash instead of port details, so they differ
            // from one instance to the next.
            mDeviceId = type + ":" + System.identityHashCode(this);
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void destroy() {
        transportDevice.destroy();
    }

    /**
     * A byte channel to the module; index selects the device or port.
     */
    public abstract static class Transport {
        public abstract TransportType getType();

        /**
         * No-op by default, for transports that need a setup step before open().
         */
        public void init() throws BiometricTransportException {
        }

        public abstract void open(int index) throws BiometricTransportException;

        public abstract void close(int index) throws BiometricTransportException;

        public void free(int index) throws BiometricTransportException {
        }

        /**
         * @return the bytes read, 0 when nothing came within the timeout
         */
        public abstract int read(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException;

        public abstract int write(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException;

        public void destroy() {
            try {
                // Both transports here ignore the index in close(), so closing index 0 releases
                // whatever is open. A failure is only printed, so destroy() itself does not throw.
                close(0);
            } catch (BiometricTransportException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bulk transfers on the first interface of the USB device with the given ids.
     */
    private static class UsbTransport extends Transport {
        private final UsbManager mUsbManager;
        private final UsbDeviceFilter mFilter;
        private UsbDeviceConnection mConnection;
        private UsbInterface mInterface;
        private UsbEndpoint mEndpointIn;
        private UsbEndpoint mEndpointOut;

        UsbTransport(Context context, int vid, int pid) {
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            mFilter = UsbDeviceFilter.create(vid, pid);
        }

        @Override
        public TransportType getType() {
            return TransportType.USB;
        }

        @Override
        public synchronized void open(int index) throws BiometricTransportException {
            UsbDevice device = null;
            int found = 0;
            for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
                // The && skips found++ for devices that don't match, so only matches are counted.
                // index 1 picks the second matching device in the manager's list order.
                if (mFilter.matches(usbDevice) && found++ == index) {
                    device = usbDevice;
                }
            }
            if (device == null) {
                throw new BiometricTransportException(BiometricTransportException.ERROR_NOT_FOUND, "no usb device " + mFilter);
            }
            // Permission has to have been granted beforehand; this method only checks it.
            if (!mUsbManager.hasPermission(device)) {
                throw new BiometricTransportException(BiometricTransportException.ERROR_NO_PERMISSION, "no permission for " + device.getDeviceName());
            }
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            if (connection == null) {
                throw new BiometricTransportException(BiometricTransportException.ERROR_OPEN, "cannot open " + device.getDeviceName());
            }
            mInterface = device.getInterface(0);
            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mInterface.getEndpoint(i);
                // Only bulk endpoints are kept. If an interface has several of one direction, the
                // last one wins.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mEndpointIn = endpoint;
                    } else {
                        mEndpointOut = endpoint;
                    }
                }
            }
            // force = true claims the interface even if a kernel driver holds it. The connection
            // is closed on failure so it isn't leaked.
            if (mEndpointIn == null || mEndpointOut == null || !connection.claimInterface(mInterface, true)) {
                connection.close();
                throw new BiometricTransportException(BiometricTransportException.ERROR_OPEN, "no bulk endpoints on " + device.getDeviceName());
            }
            mConnection = connection;
        }

        @Override
        public synchronized void close(int index) {
            if (mConnection != null) {
                // The interface is released before the connection is closed.
                mConnection.releaseInterface(mInterface);
                mConnection.close();
                mConnection = null;
            }
        }

        @Override
        public int read(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException {
            int ret = connection().bulkTransfer(mEndpointIn, buffer, length, timeout);
            // A failed or timed-out transfer reads as 0 bytes, the same as "nothing arrived" for
            // callers.
            return ret < 0 ? 0 : ret;
        }

        @Override
        public int write(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException {
            int ret = connection().bulkTransfer(mEndpointOut, buffer, length, timeout);
            // Unlike read(), a failed write is an error rather than zero bytes.
            if (ret < 0) {
                throw new BiometricTransportException(BiometricTransportException.ERROR_IO, "usb write failed");
            }
            return ret;
        }

        /**
         * Synchronized with open() and close(), so callers see either a fully opened connection or
         * an exception.
         */
        private synchronized UsbDeviceConnection connection() throws BiometricTransportException {
            if (mConnection == null) {
                throw new BiometricTransportException(BiometricTransportException.ERROR_NOT_OPENED, "usb device not opened");
            }
            return mConnection;
        }
    }

    /**
     * The serial port /dev/ttyS{index}.
     */
    private static class SerialTransport extends Transport {
        private final int mBaudrate;
        private SerialPort mSerialPort;

        SerialTransport(int baudrate) {
            mBaudrate = baudrate;
        }

        @Override
        public TransportType getType() {
            return TransportType.SERIALPORT;
        }

        @Override
        public synchronized void open(int index) throws BiometricTransportException {
            try {
                // The index selects /dev/ttyS{index}; e.g. 1 opens /dev/ttyS1. An open failure,
                // including a SecurityException, becomes ERROR_OPEN.
                mSerialPort = new SerialPort(new File("/dev/ttyS" + index), mBaudrate, 0);
            } catch (IOException | SecurityException e) {
                throw new BiometricTransportException(BiometricTransportException.ERROR_OPEN, "cannot open /dev/ttyS" + index + ": " + e);
            }
        }

        @Override
        public synchronized void close(int index) {
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
        }

        @Override
        public int read(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException {
            try {
                InputStream in = port().getInputStream();
                long end = System.currentTimeMillis() + timeout;
                // Polls every 5 ms until bytes are waiting or the timeout passes. A 100 ms timeout
                // means about 20 polls.
                while (in.available() == 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
                // Reads no more than what is already waiting, capped at length, so the read does
                // not block. It returns 0 when the timeout ran out with nothing waiting.
                return in.available() == 0 ? 0 : in.read(buffer, 0, Math.min(length, in.available()));
            } catch (IOException | InterruptedException e) {
                // An interrupt while waiting is reported as an I/O failure.
                throw new BiometricTransportException(BiometricTransportException.ERROR_IO, e.toString());
            }
        }

        @Override
        public int write(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException {
            try {
                OutputStream out = port().getOutputStream();
                out.write(buffer, 0, length);
                out.flush();
                // The stream write blocks until all bytes are handed over, so length is returned
                // as written.
                return length;
            } catch (IOException e) {
                throw new BiometricTransportException(BiometricTransportException.ERROR_IO, e.toString());
            }
        }

        private synchronized SerialPort port() throws BiometricTransportException {
            if (mSerialPort == null) {
                throw new BiometricTransportException(BiometricTransportException.ERROR_NOT_OPENED, "serial port not opened");
            }
            return mSerialPort;
        }
    }
}
