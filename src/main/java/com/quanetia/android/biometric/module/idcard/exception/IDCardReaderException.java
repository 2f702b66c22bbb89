/*
 * Describes a failed reader command by two codes: a fixed negative error code naming the operation
 * and an internal code passed through from the caller unchanged. The constructor is private, so
 * instances come only from the static factories, one per operation, each pairing its ERROR_
 * constant with a fixed message. A caller can switch on getErrorCode to tell the step that failed
 * and read getInternalErrorCode for the transport's or reader's detail.
 */
package com.quanetia.android.biometric.module.idcard.exception;

/**
 * A reader command failed. The error code tells the operation; the internal code is the
 * transport's or the reader's own (-21000 - SW3 for a refused command).
 */
public class IDCardReaderException extends Exception {
    /**
     * The codes run from -1 to -8, one for each factory below, with no gaps.
     */
    public static final int ERROR_OPEN = -1;
    public static final int ERROR_CLOSE = -2;
    public static final int ERROR_CONTROL = -3;
    public static final int ERROR_RESET = -4;
    public static final int ERROR_GET_STATUS = -5;
    public static final int ERROR_FIND_CARD = -6;
    public static final int ERROR_SELECT_CARD = -7;
    public static final int ERROR_READ_CARD = -8;

    private final int mErrorCode;
    /**
     * Stored as given; no range is checked, so zero or a positive value passes through.
     */
    private final int mInternalErrorCode;

    private IDCardReaderException(int errorCode, int internalErrorCode, String message) {
        super(message);
        mErrorCode = errorCode;
        mInternalErrorCode = internalErrorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getInternalErrorCode() {
        return mInternalErrorCode;
    }

    public static IDCardReaderException openIDCardReaderFailed(int internalErrorCode) {
        return new IDCardReaderException(ERROR_OPEN, internalErrorCode, "open ID card reader failed");
    }

    public static IDCardReaderException closeIDCardReaderFailed(int internalErrorCode) {
        return new IDCardReaderException(ERROR_CLOSE, internalErrorCode, "close ID card reader failed");
    }

    /**
     * Used when the exchange of a command frame itself fails, rather than one of the named reader
     * steps.
     */
    public static IDCardReaderException controlIDCardDeviceFailed(int internalErrorCode) {
        return new IDCardReaderException(ERROR_CONTROL, internalErrorCode, "command exchange failed");
    }

    public static IDCardReaderException resetIDCardDeviceFailed(int internalErrorCode) {
        return new IDCardReaderException(ERROR_RESET, internalErrorCode, "reset failed");
    }

    /**
     * The lower-case s in the name is how callers must spell it.
     */
    public static IDCardReaderException getstatusIDCardDeviceFailed(int internalErrorCode) {
        return new IDCardReaderException(ERROR_GET_STATUS, internalErrorCode, "get status failed");
    }

    public static IDCardReaderException findCardIDCardDeviceFailed(int internalErrorCode) {
        return new IDCardReaderException(ERROR_FIND_CARD, internalErrorCode, "find card failed");
    }

    public static IDCardReaderException selectCardIDCardDeviceFailed(int internalErrorCode) {
        return new IDCardReaderException(ERROR_SELECT_CARD, internalErrorCode, "select card failed");
    }

    public static IDCardReaderException readCardIDCardDeviceFailed(int internalErrorCode) {
        return new IDCardReaderException(ERROR_READ_CARD, internalErrorCode, "read card failed");
    }
}
