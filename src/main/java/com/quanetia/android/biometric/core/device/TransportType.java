package com.quanetia.android.biometric.core.device;

/**
 * How a biometric module is connected.
 */
public enum TransportType {
    USB,
    SERIALPORT
}
