/*
 * Abstract MCU controller built on the runnable biometric device. Each subclass reports its
 * transport through one of the two type constants. It also drives light, brightness, relay,
 * watchdog and a two-byte ADC read, and each of these returns success as a boolean.
 */
package com.quanetia.android.biometric.device.mcu;

import com.quanetia.android.biometric.device.AbstractBiometricRunnableDevice;

public abstract class McuDevice extends AbstractBiometricRunnableDevice {

    /**
     * UsbMcuDevice.setBrightness refuses any value above this bound.
     */
    public static final int MAX_VISIBLE_LIGHT_BRIGHTNESS = 100;

    public static final int MCU_DEVICE_TYPE_USB = 1;

    public static final int MCU_DEVICE_TYPE_NATIVE = 2;

    abstract public int     getType();

    abstract public boolean setBrightness(int value);

    abstract public boolean enableLight(boolean enable);

    abstract public boolean enableRelay(boolean enable);

    abstract public boolean getADCStatus(byte[] buffer);

    abstract public boolean feedWatchdog(int delay);

    abstract public boolean closeWatchdog();
}
