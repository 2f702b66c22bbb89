/*
 * Hooks that the runnable device's worker loop drives: internalOpen and internalClose connect and
 * disconnect, doRun does one pass and returns a RESULT_ code, and getWaitInterval gives the sleep
 * between passes in milliseconds.
 */
package com.quanetia.android.biometric.device;

import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;

public interface BiometricDeviceRunnableInterface extends Runnable {
    
    boolean internalOpen()
            throws UnavailableDeviceException, DeviceNotFoundException,
            InvalidDeviceConfigException;

    boolean internalClose();
    
    int doRun();
    
    long getWaitInterval();

}
