/*
 * Formats a byte array as upper-case two-digit hex, each byte followed by a space, and logs the
 * result at debug level.
 */
package com.quanetia.android.biometric.core.utils;

public class ToolUtils {

    /**
     * Logs the bytes as hex.
     */
    public static void outputHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        LogHelper.d(sb.toString());
    }
}
