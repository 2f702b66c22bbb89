/*
 * Wraps one Android USB device, found by vendor and product id, and talks to it with vendor
 * control transfers, plus bulk reads for image data. open finds the first matching device and,
 * with permission, opens it, picks a bulk IN endpoint of interface 0, claims that interface and
 * sends CMD_INIT. The GPIO and image methods need the connection left in mUsbDeviceConnection. The
 * transfer methods are synchronized, so image reads and GPIO calls on one instance run one at a
 * time. close releases the interface and connection, and free then drops the references.
 */
package com.quanetia.android.biometric.device.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.quanetia.android.biometric.device.AbstractBiometricDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbDeviceBase extends AbstractBiometricDevice {

    private static final String TAG = UsbDeviceBase.class.getSimpleName();

    /**
     * Timeout in milliseconds for every control and bulk transfer here.
     */
    public static final int TIME_OUT = 500;

    public static final int INDEX_INFRARED = 0x00;

    public static final int INDEX_COLOR = 0x01;

    public static final int INDEX_LOCK_CTRL = 0x03;

    public static final int INDEX_WATCHDOG = 0x08;

    public static final int INDEX_BRIGHT = 0X20;

    public static final int INDEX_LIGHT = 0X21;

    public static final int INDEX_DISTANCE_DETECTED=0x70;

    public static final int	CMD_INDEX = 61;
    public static final int	EPROMADDR = 59;
    public static final int	EPROMLEN = 30;

    public static final int	BARCODELEN = 11;
    public static final int	BARCODEADD = 14;

    public static final int	TOP_CAMERA = 0;
    public static final int   BOTTOM_CAMERA = 1;

    public static final int CMD_INIT	=		0xE0;
    public static final int CMD_SET_GPIO	=	0xE1;
    public static final int CMD_GET_GPIO	=	0xE2;
    public static final int CMD_SET_CMOS  =    0xE3;
    public static final int	CMD_GET_CMOS  =   0xE4;
    public static final int CMD_GET_IMAGE   =	0xE5;
    public static final int CMD_SET_NVM	=	0xE6;
    public static final int CMD_GET_NVM	=	0xE7;
    public static final int CMD_SET_IIC	=	0xE8;
    public static final int CMD_GET_IIC  =	0xE9;
    public static final int CMD_DET_IMAGE  =	0xEA;
    public static final int CMD_CLR_IMAGE  =	0xEB;
    /**
     * Request code for both GPIO writes and reads; the direction bit in the request type tells
     * them apart.
     */
    public static final int CMD_GPIO      =  0xDD;

    public static final int ERROR_GET_IMAGE_FAILED   = 1;
    public static final int ERROR_INIT_FAILED_TOP    = 2;
    public static final int ERROR_INIT_FAILED_BOTTOM = 3;
    public static final int ERROR_WRONG_CAMERA_INDEX = 4;
    public static final int ERROR_CONNECTION_NULL = 5;
    public static final int ERROR_WRONG_SIZE = 6;
    public static final int ERROR_SET_CMOS = 7;

    /**
     * 1<<6 is 0x40, so a device-recipient write goes out as 0x40. Adding UsbConstants.USB_DIR_IN
     * (0x80) gives 0xC0 for the reads in getGPIO and getGPIO2.
     */
    public static final int USB_TYPE_VENDOR = 0x01 << 6;

    public static final int USB_RECIP_DEVICE = 0x00;

    public static final int SUCCESS = 0x00;

    protected final int mVendorId;

    protected final int mProductId;

    protected UsbManager mUsbManager;

    protected UsbDevice mUsbDevice;

    protected UsbDeviceConnection mUsbDeviceConnection;

    protected UsbInterface mUsbInterface;

    protected UsbEndpoint mUsbEndpointOut;

    protected UsbEndpoint mUsbEndpointIn;

    /**
     * 16384-byte scratch buffer for bulk reads. It is allocated once in findDevice, kept across
     * opens until free clears it, and readImage relies on it.
     */
    protected byte[] mReadBuffer;

    public UsbDeviceBase(Context context, int vendorId, int productId) {
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        mVendorId = vendorId;
        mProductId = productId;
    }

    public boolean findDevice(int vendorId, int productId) {
        boolean ret = false;
        UsbDeviceFilter filter = UsbDeviceFilter.create(vendorId, productId);
        List<UsbDevice> deviceList = getDeviceList(filter);
        Log.i(TAG, "Find device list:" + deviceList);

        if (deviceList == null || deviceList.isEmpty()) {
            Log.e(TAG, "No UsbDevice with vendor id(" + vendorId + ") and product id(" + productId);
        } else {
            // When several devices match, only the first in the list is used, and HashMap order
            // decides which one that is.
            mUsbDevice = deviceList.get(0);
            Log.i(TAG, "Find device:" + mUsbDevice);
            try {
                // Later lookups reuse the buffer. An OutOfMemoryError here makes the lookup fail
                // even though a device was found.
                if (mReadBuffer == null || mReadBuffer.length == 0) {
                    mReadBuffer = new byte[16384];
                }
                ret = true;
            } catch (OutOfMemoryError e) {
                ret = false;
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public boolean open() {
        boolean ret = false;
        if (findDevice(mVendorId, mProductId)) {
            if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
                // openDevice returns null when the device cannot be opened, and open then returns
                // false.
                mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);

                if (mUsbDeviceConnection == null) {
                    return ret;
                }

                // Only support one interface
                mUsbInterface = mUsbDevice.getInterface(0);
                // Only bulk IN endpoints are kept; if there are several, the last in interface
                // order wins.
                for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = mUsbInterface.getEndpoint(i);
                    if (endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            mUsbEndpointIn = endpoint;
                        }
                    }
                }

                // Passing true to claimInterface forces any kernel driver off the interface. With
                // no bulk IN endpoint or a failed claim, the connection is closed and open returns
                // false.
                if (mUsbEndpointIn == null || !mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
                    mUsbDeviceConnection.close();
                    return ret;
                }

                // CMD_INIT has no data stage. A negative result means the transfer failed, and
                // close then releases the claimed interface before open returns false.
                int controlRet = mUsbDeviceConnection.controlTransfer(USB_TYPE_VENDOR | USB_RECIP_DEVICE,
                        CMD_INIT, 0x00, 0x00, null, 0, TIME_OUT);

                if (controlRet < 0) {
                    close();
                    return ret;
                }
            }
            Log.i(TAG, "Open device:" + mUsbDevice + " success");

            ret = true;
        }
        return ret;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void close() {
        // Nothing is released unless both the connection and the interface are set. The fields
        // stay assigned afterwards, so free is what drops them.
        if (mUsbDeviceConnection != null && mUsbInterface != null) {
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
        }
    }

    @Override
    public void free() {
        // Only drops references; releasing the interface and closing the connection are done by
        // close.
        mUsbDevice = null;
        mUsbDeviceConnection = null;
        mUsbInterface = null;
        mUsbEndpointIn = null;
        mUsbEndpointOut = null;
        if (mReadBuffer != null) {
            mReadBuffer = null;
        }
    }

    private boolean filterDevice(UsbDevice usbDevice, UsbDeviceFilter filter) {
        return usbDevice != null && (filter == null || filter.matches(usbDevice));
    }

    public List<UsbDevice> getDeviceList() {
        return getDeviceList((List<UsbDeviceFilter>)null);
    }

    /**
     * A null filter returns every attached device. The result is a new list, empty when nothing
     * matches.
     */
    public List<UsbDevice> getDeviceList(UsbDeviceFilter filter) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        List<UsbDevice> result = new ArrayList<UsbDevice>();
        if (deviceList != null) {
            for (UsbDevice usbDevice : deviceList.values()) {
                if (filter == null || filter.matches(usbDevice)) {
                    result.add(usbDevice);
                }
            }
        }
        return result;
    }

    /**
     * A null or empty filter list returns every device; otherwise a device is kept if any filter
     * matches it, and a null entry matches all. The break adds each device at most once even when
     * several filters match.
     */
    public List<UsbDevice> getDeviceList(List<UsbDeviceFilter> filters) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        List<UsbDevice> result = new ArrayList<UsbDevice>();
        if (deviceList != null) {
            if (filters == null || filters.isEmpty()) {
                result.addAll(deviceList.values());
            } else {
                for (UsbDevice usbDevice : deviceList.values()) {
                    for (UsbDeviceFilter filter : filters) {
                        if (filter == null || filter.matches(usbDevice)) {
                            result.add(usbDevice);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return mUsbDeviceConnection;
    }

    public UsbInterface getUsbInterface() {
        return mUsbInterface;
    }

    public UsbEndpoint getUsbEndpointOut() {
        return mUsbEndpointOut;
    }

    public UsbEndpoint getUsbEndpointIn() {
        return mUsbEndpointIn;
    }

    /**
     * Reads exactly length bytes of image data from the camera at cameraIndex into buffer starting
     * at offset, so buffer needs offset+length room.
     */
    public synchronized boolean readImage(byte[] buffer, int offset, int length, int cameraIndex) {
        boolean ret = false;

        if (mUsbDeviceConnection != null && mUsbEndpointIn != null) {
            if (buffer != null && length != 0) {
                // A CMD_GET_IMAGE request with value 0 comes before the bulk reads and one with
                // value 2 comes after them, both with the camera index in the index field.
                int controlRet = mUsbDeviceConnection.controlTransfer(USB_TYPE_VENDOR | USB_RECIP_DEVICE,
                        CMD_GET_IMAGE, 0x00, cameraIndex, null, 0, TIME_OUT);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int bulkLen = 0;
                int len = 0;
                // Each bulkTransfer reads up to 16384 bytes. The loop stops when the total reaches
                // length or a read returns zero or less, as on a timeout. For length 40000, reads
                // of 16384, 16384 and 7232 leave bulkLen at 40000.
                while (bulkLen < length) {
                    len = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, mReadBuffer, 16384, TIME_OUT);
                    if (len > 0) {
                        out.write(mReadBuffer, 0x00, len);
                        bulkLen += len;
                    } else {
                        break;
                    }
                }
                controlRet = mUsbDeviceConnection.controlTransfer(USB_TYPE_VENDOR | USB_RECIP_DEVICE,
                        CMD_GET_IMAGE, 0x02, cameraIndex, null, 0, TIME_OUT);
                // The total must match exactly. A short read fails, and so does a last chunk that
                // overshoots, such as 16384 bytes arriving when 7000 were left.
                if (bulkLen == length) {
                    byte[] tempArray = out.toByteArray();
                    System.arraycopy(tempArray, 0x00, buffer, offset, length);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * value goes in the setup packet's value field and addr in its index field, with no data
     * stage; any non-negative result counts as success.
     */
    public synchronized boolean setGPIO(int addr,int value) {
        boolean ret = false;
        if(mUsbDeviceConnection == null){
            return false;
        }
        int controlRet = mUsbDeviceConnection.controlTransfer(USB_TYPE_VENDOR | USB_RECIP_DEVICE,
                CMD_GPIO, value, addr, null, 0, TIME_OUT);

        if (controlRet < 0) {
            Log.e(TAG, "Set GPIO failed");
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Reads one byte from the GPIO at addr into buf[0], so buf needs at least one byte. Any
     * non-negative transfer length counts as success.
     */
    public synchronized boolean getGPIO(int addr,byte buf[]) {
        boolean ret = false;
        if(mUsbDeviceConnection==null){
            return false;
        }
        int controlRet = mUsbDeviceConnection.controlTransfer(USB_TYPE_VENDOR |USB_RECIP_DEVICE | UsbConstants.USB_DIR_IN,
                CMD_GPIO, 0x00,addr,buf, 1, TIME_OUT);
        if (controlRet < 0){
            Log.e(TAG, "Get GPIO failed");
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Like getGPIO but requests two bytes, so buf needs at least two; UsbMcuDevice reads the
     * distance status this way.
     */
    public synchronized boolean getGPIO2(int addr,byte buf[]) {
        boolean ret = false;
        if(mUsbDeviceConnection==null){
            return false;
        }
        int controlRet = mUsbDeviceConnection.controlTransfer(USB_TYPE_VENDOR |USB_RECIP_DEVICE | UsbConstants.USB_DIR_IN,
                CMD_GPIO, 0x00,addr,buf, 2, TIME_OUT);
        if (controlRet < 0){
            Log.e(TAG, "Get getGPIO2 failed");
        } else {
            ret = true;
        }
        return ret;
    }
}
