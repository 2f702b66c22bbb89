/*
 * Carries one of five negative error codes, from -10001 to -10005, with a message so callers can
 * tell why a USB or serial operation failed.
 */
package com.quanetia.android.biometric.core.exception;

/**
 * A transport (USB or serial) operation failed; the code tells which.
 */
public class BiometricTransportException extends Exception {
    public static final int ERROR_NOT_FOUND = -10001;
    public static final int ERROR_NO_PERMISSION = -10002;
    public static final int ERROR_OPEN = -10003;
    public static final int ERROR_NOT_OPENED = -10004;
    public static final int ERROR_IO = -10005;

    private final int mErrorCode;

    public BiometricTransportException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
