package com.quanetia.android.biometric.device;

/**
 * This enumeration is for biometric device hardware interface and category identification.
 *
 */
public enum BiometricDeviceType {
    
    /**
     * The plain names map to the USB device in openDevice().
     */
    FP,
    FP_SENSOR_USB,
    FP_SENSOR_SERIAL,
    
    CAMERA,
    CAMERA_NATIVE,
    CAMERA_USB,

    PALM,
    
    MCU,
    MCU_USB,
    MCU_NATIVE,
    
    IDCARD,
    IDCARD_USB,
    IDCARD_SERIAL

}
