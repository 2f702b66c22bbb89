/*
 * Drives an MCU board over USB by turning every call into a GPIO read or write on one
 * UsbDeviceBase, addressed by its INDEX_* constants. init must run before open because it creates
 * the UsbDeviceBase and the shared event. Without init, internalOpen and every control method
 * return false. Each run cycle reads the two-byte distance status and passes it to all registered
 * listeners.
 */
package com.quanetia.android.biometric.device.mcu;

import android.content.Context;

import com.quanetia.android.biometric.device.BiometricEventListener;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.device.usb.UsbDeviceBase;

import java.util.Map;

public class UsbMcuDevice extends McuDevice {

    public static final int DISABLE = 0x00;

    public static final int ENABLE = 0x01;

    private static final String TAG = UsbMcuDevice.class.getSimpleName();

    private static final int USB_VID = 0x1B55;

    private static final int USB_PID = 0x824;

    private UsbDeviceBase usbDeviceBase;

    private Context context;

    /**
     * Stays at USB_VID/USB_PID unless the three-argument constructor overrides it.
     */
    private int vendorId = USB_VID;

    private int productId = USB_PID;

    /**
     * One event object, created in init and reused for every dispatch.
     */
    private DistanceDetectEvent distanceDetectEvent;

    public UsbMcuDevice(Context context) {
        this(context, USB_VID, USB_PID);
    }

    public UsbMcuDevice(Context context, int vendorId, int productId) {
        this.context = context;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public void init(int deviceIndex, Map<String, Object> params) {
        super.init(deviceIndex, params);

        // Each init builds a new UsbDeviceBase from the ids given at construction.
        usbDeviceBase = new UsbDeviceBase(context, vendorId, productId);
        distanceDetectEvent = new DistanceDetectEvent();
    }

    @Override
    public boolean internalOpen() throws UnavailableDeviceException, DeviceNotFoundException, InvalidDeviceConfigException {
        return usbDeviceBase != null && usbDeviceBase.open();
    }

    @Override
    public boolean internalClose() {
        if (usbDeviceBase != null) {
            usbDeviceBase.close();
        }
        return true;
    }

    @Override
    public long getWaitInterval() {
        return 50;
    }

    /**
     * Filled by getADCStatus in each doRun, then copied into the event.
     */
    private byte[] adcBuffer = new byte[2];

    @Override
    public int doRun() {
        // On a failed read no listener is called, and the cycle still returns 0.
        boolean ret = getADCStatus(adcBuffer);
        if (ret && mListeners != null) {
            // Iteration holds the lock on mListeners, so code that changes the list under the same
            // lock waits until dispatch ends.
            synchronized(mListeners) {
                for (final BiometricEventListener listener : mListeners) {
                    // Every listener gets the same event object. Its status array is overwritten
                    // in place on the next cycle, so a listener that keeps the event sees later
                    // values.
                    distanceDetectEvent.setStatus(adcBuffer);
                    listener.onEventDispatched(distanceDetectEvent);
                }
            }
        }
        return 0;
    }

    @Override
    public boolean enableLight(boolean enable) {

        boolean ret = false;
        if (usbDeviceBase != null) {
            ret = usbDeviceBase.setGPIO(UsbDeviceBase.INDEX_LIGHT, enable ? 1 : 0);
        }
        return ret;
    }

    @Override
    public boolean setBrightness(int value) {
        boolean ret = false;
        // Values outside 0 to 100, such as 150 or -1, return false without any USB transfer.
        if (value >= 0 && value <= MAX_VISIBLE_LIGHT_BRIGHTNESS && usbDeviceBase != null) {
            ret = usbDeviceBase.setGPIO(UsbDeviceBase.INDEX_BRIGHT, value);
        }
        return ret;
    }

    @Override
    public boolean feedWatchdog(int value) {
        boolean ret = false;
        // Accepts 0 to 65534; 70000, for example, is refused before reaching the device.
        if (value >= 0 && value <= 65534 && usbDeviceBase != null) {
            ret = usbDeviceBase.setGPIO(UsbDeviceBase.INDEX_WATCHDOG, value);
        }
        return ret;
    }

    @Override
    public boolean closeWatchdog() {
        boolean ret = false;
        if (usbDeviceBase != null) {
            // Writes 0 to the watchdog address, the same transfer as feedWatchdog(0).
            ret = usbDeviceBase.setGPIO(UsbDeviceBase.INDEX_WATCHDOG, 0);
        }
        return ret;
    }

    @Override
    public boolean enableRelay(boolean enable) {
        boolean ret = false;
        if (usbDeviceBase != null) {
            ret = usbDeviceBase.setGPIO(UsbDeviceBase.INDEX_LOCK_CTRL, enable ? 1 : 0);
        }
        return ret;
    }

    @Override
    public boolean getADCStatus(byte[] buffer) {
        // Reads two bytes from the distance-detect address into buffer, which needs room for both.
        return usbDeviceBase == null ? false : usbDeviceBase.getGPIO2(UsbDeviceBase.INDEX_DISTANCE_DETECTED, buffer);
    }

    @Override
    public int getType() {
        return MCU_DEVICE_TYPE_USB;
    }
}
