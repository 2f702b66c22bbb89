/*
 * MCU variant that uses no USB device: opening and closing return true, and the run step does
 * nothing. Only the relay does any work, by writing "1" or "0" to two sysfs GPIO files through
 * Gpio.doWriteFile_led. The light, brightness, watchdog and ADC calls all return false, so callers
 * that check results treat them as not done.
 */
package com.quanetia.android.biometric.device.mcu;

import android.content.Context;

import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;

public class NativeMcuDevice extends McuDevice {
    private static final String TAG = NativeMcuDevice.class.getSimpleName();

    /**
     * The context is neither stored nor used.
     */
    public NativeMcuDevice(Context context) {
    }

    @Override
    public boolean internalOpen() throws UnavailableDeviceException, DeviceNotFoundException, InvalidDeviceConfigException {
        return true;
    }

    @Override
    public boolean internalClose() {
        return true;
    }

    @Override
    public long getWaitInterval() {
        return 50L;
    }

    @Override
    public int doRun() {
        return 0;
    }

    @Override
    public int getType() {
        return MCU_DEVICE_TYPE_NATIVE;
    }

    @Override
    public boolean enableLight(boolean enable) {
        return false;
    }

    @Override
    public boolean setBrightness(int value) {
        return false;
    }

    @Override
    public boolean feedWatchdog(int delay) {
        return false;
    }

    @Override
    public boolean closeWatchdog() {
        return false;
    }

    /**
     * Both GPIO files get the same value, and the result is true in either branch whatever the
     * writes did.
     */
    @Override
    public boolean enableRelay(boolean enable) {
        if (enable) {
            Gpio.doWriteFile_led("/sys/class/rk29-keypad/gpio0", "1");
            Gpio.doWriteFile_led("/sys/class/rk29-keypad/gpio1", "1");
        } else {
            Gpio.doWriteFile_led("/sys/class/rk29-keypad/gpio0", "0");
            Gpio.doWriteFile_led("/sys/class/rk29-keypad/gpio1", "0");
        }
        return true;
    }

    @Override
    public boolean getADCStatus(byte[] buffer) {
        return false;
    }
}
