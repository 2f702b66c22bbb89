/*
 * Polls a USB camera with fixed vendor and product IDs and publishes each frame as a CameraEvent.
 * init sizes the buffers and creates the USB device object, and internalOpen opens it and
 * allocates the buffers. Each doRun reads one frame into the YUV buffer, rotates it with
 * YUV420pRotate90, converts it into the NV21 buffer with YUV420p2YUV420sp and hands the refilled
 * shared event to every listener. capture needs the buffers that internalOpen allocates and
 * internalClose drops.
 */
package com.quanetia.android.biometric.device.camera;

import android.content.Context;
import android.util.Log;

import com.quanetia.android.biometric.device.BiometricEventListener;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.device.usb.UsbDeviceBase;
import com.quanetia.android.biometric.device.utils.ImageUtils;

import java.util.Map;

/**
 * USB Camera device
 */
public class UsbCameraDevice extends CameraDevice {

    private static final String TAG = UsbCameraDevice.class.getSimpleName();

    /**
     * Fixed frame size read from the device. After rotation the event reports it as 568 wide by
     * 1112 high.
     */
    public static final int PREVIEW_IMAGE_WIDTH = 1112;
    public static final int PREVIEW_IMAGE_HEIGHT = 568;

    private static final int USB_VID_TOP = 0x1B55;
    private static final int USB_PID_TOP = 0x08B1;

    private Context mContext;
    private UsbDeviceBase usbDeviceBase;
    /**
     * Size of camera
     */
    private int mImageWidth = PREVIEW_IMAGE_WIDTH;
    /**
     * Size of camera
     */
    private int mImageHeight = PREVIEW_IMAGE_HEIGHT;
    /**
     * Original size of NV21 image
     */
    private int mImageBufferLen;
    /**
     * Buffer to store the YUV image
     */
    private byte[] mYUVBuffer = null;
    /**
     * Buffer to store the rotated YUV image
     */
    private byte[] mYUVBufferRotate90 = null;
    /**
     * Buffer to store the rotated NV21 image
     */
    private byte[] mNV21Buffer = null;
    private CameraEvent mCameraEvent;

    public UsbCameraDevice(Context context) {
        super();

        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void init(int deviceIndex, Map<String, Object> params) {
        super.init(deviceIndex, params);

        // Original size of NV21 image
        mImageBufferLen = mImageWidth * mImageHeight * 3 / 2;
        if (mImageBufferLen <= 0) {
            Log.e(TAG, "Invalid image width(" + mImageWidth + ") or image height(" + mImageHeight + ")");
        }
        // Only creates the device object; internalOpen opens it.
        this.usbDeviceBase = new UsbDeviceBase(mContext, USB_VID_TOP, USB_PID_TOP);
    }

    /**
     * Returns false without touching the event when the device object is missing or the read
     * fails. Width and height are passed swapped to the converter and to the event, because the
     * rotated image is 568 wide.
     */
    public boolean capture() {
        boolean success = false;
        if (usbDeviceBase != null) {
            boolean ret = usbDeviceBase.readImage(mYUVBuffer, 0, mImageBufferLen, 1);
            if (ret) {
                ImageUtils.YUV420pRotate90(mYUVBuffer, mYUVBufferRotate90, mImageWidth, mImageHeight);
                ImageUtils.YUV420p2YUV420sp(mYUVBufferRotate90, mNV21Buffer, mImageHeight, mImageWidth);
                mCameraEvent.setNv21ImageBuf(mNV21Buffer);
                mCameraEvent.setHeight(mImageWidth);
                mCameraEvent.setWidth(mImageHeight);
                success = true;
            }
        }
        return success;
    }

    @Override
    public void free() {
        super.free();
        releaseBuffer();
    }

    /**
     * Allocates only missing or empty buffers, sized by mImageBufferLen from init. The event
     * carries the rotated dimensions even before any frame arrives.
     */
    private boolean initBuffer() {
        boolean res = false;
        try {
            if (null == mYUVBuffer || 0 == mYUVBuffer.length) {
                mYUVBuffer = new byte[mImageBufferLen];
            }

            if (null == mYUVBufferRotate90 || 0 == mYUVBufferRotate90.length) {
                mYUVBufferRotate90 = new byte[mImageBufferLen];
            }

            if (null == mNV21Buffer || 0 == mNV21Buffer.length) {
                mNV21Buffer = new byte[mImageBufferLen];
            }

            if (mCameraEvent == null) {
                mCameraEvent = new CameraEvent();
                mCameraEvent.setNv21ImageBuf(mNV21Buffer);
                mCameraEvent.setWidth(mImageHeight);
                mCameraEvent.setHeight(mImageWidth);
            }
            res = true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return res;
    }

    private void releaseBuffer() {
        if (null != mYUVBuffer) {
            mYUVBuffer = null;
        }

        if (null != mYUVBufferRotate90) {
            mYUVBufferRotate90 = null;
        }

        if (null != mNV21Buffer) {
            mNV21Buffer = null;
        }

        if (mCameraEvent != null) {
            mCameraEvent = null;
        }
    }

    @Override
    public boolean internalOpen() throws UnavailableDeviceException, DeviceNotFoundException, InvalidDeviceConfigException {
        boolean res = false;
        // Buffers are allocated only after the device opens, so a failed open leaves them
        // unallocated.
        if(usbDeviceBase != null && usbDeviceBase.open()) {
            res = true;
        }

        if (res) {
            initBuffer();
        }
        return res;
    }

    @Override
    public boolean internalClose() {
        releaseBuffer();
        if (usbDeviceBase != null) {
            usbDeviceBase.close();
        }

        return true;
    }

    @Override
    public long getWaitInterval() {
        // Poll interval given to the base class, shorter than the built-in camera's 50.
        return 35;
    }

    @Override
    public int doRun() {
        // Returns 0 after a frame is read and dispatched and -1 when the read fails. Listeners are
        // called under the list lock, and each gets the same event object every time.
        boolean ret = capture();
        if (ret) {
            if (mListeners != null) {
                synchronized (mListeners) {
                    for (BiometricEventListener l : mListeners) {
                        l.onEventDispatched(mCameraEvent);
                    }
                }
            }
        }
        return ret ? 0 : -1;
    }

    @Override
    public int getType() {
        return CAMERA_DEVICE_TYPE_USB;
    }

    /**
     * Nothing to queue again, because each capture reads into this device's own buffers.
     */
    @Override
    public void onFrameProcessed() {

    }
}
