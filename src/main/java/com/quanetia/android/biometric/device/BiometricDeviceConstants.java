/*
 * Holds the parameter keys and a factory that puts all five values into a new HashMap; the ints
 * are boxed to Integer, which getIntegerParamValue() requires.
 */
package com.quanetia.android.biometric.device;

import java.util.HashMap;
import java.util.Map;

public final class BiometricDeviceConstants {
    
    public static final String PARAM_PORT = "port";
    public static final String PARAM_POWER = "power";
    public static final String PARAM_BAUDRATE = "baudrate";
    public static final String PARAM_GPIO = "gpio";
    public static final String PARAM_WAIT_TIMEOUT = "wait_timeout";
    
    /**
     * Each call returns a fresh mutable map, which matters because free() clears the map a device
     * was given.
     */
    public static Map<String, Object> newParams(int port, String power, int baudrate, int gpio, int waitTimeout) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_PORT, port);
        params.put(PARAM_POWER, power);
        params.put(PARAM_BAUDRATE, baudrate);
        params.put(PARAM_GPIO, gpio);
        params.put(PARAM_WAIT_TIMEOUT, waitTimeout);
        return params;
    }

}
