package com.qihoo.appstore.common.utils;

import android.util.Log;

/**
 * Stand-in for the app-store SDK's debug helpers (the SDK is not served by a registry).
 */
public class DebugUtils {
    private static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void check(boolean condition) {
        assertTrue(condition, "check failed");
    }

    public static void log(String tag, String message) {
        if (sDebug) {
            Log.d(tag, message);
        }
    }
}
