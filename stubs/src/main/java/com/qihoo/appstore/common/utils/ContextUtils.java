package com.qihoo.appstore.common.utils;

import android.content.Context;

/**
 * Stand-in for the app-store SDK's context holder (the SDK is not served by a registry).
 */
public class ContextUtils {
    private static Context sContext;

    public static void setApplicationContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
