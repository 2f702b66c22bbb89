/*
 * Device lifecycle contract: init stores the index and params, open connects, start and stop
 * control running, close disconnects, reboot reconnects, suspend and resume block and wake a
 * thread, and free releases held state.
 */
package com.quanetia.android.biometric.device;

import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;

import java.util.Map;

public interface BiometricDeviceInterface {
    
    void init(int deviceIndex, Map<String, Object> params);
    
    boolean open() throws UnavailableDeviceException, DeviceNotFoundException,
    InvalidDeviceConfigException;
    
    void start();

    void stop();
    
    void close();
    
    void reboot();
    
    void resume();
    
    void suspend();
    
    void free();

}
