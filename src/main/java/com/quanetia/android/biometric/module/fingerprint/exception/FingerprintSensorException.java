package com.quanetia.android.biometric.module.fingerprint.exception;

/**
 * A fingerprint sensor command failed.
 */
public class FingerprintSensorException extends Exception {
    public FingerprintSensorException(String message) {
        super(message);
    }
}
