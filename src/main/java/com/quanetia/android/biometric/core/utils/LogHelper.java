/*
 * Logs debug and error messages under one fixed tag, each only when the shared static threshold is
 * at or below that message's priority.
 */
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

/**
 * Log wrapper with a threshold in android.util.Log priorities.
 */
public class LogHelper {
    private static final String TAG = "BiometricCore";
    /**
     * VERBOSE is the lowest priority, so by default both methods log.
     */
    private static int sLevel = Log.VERBOSE;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void d(String message) {
        if (sLevel <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void e(String message) {
        if (sLevel <= Log.ERROR) {
            Log.e(TAG, message);
        }
    }
}
