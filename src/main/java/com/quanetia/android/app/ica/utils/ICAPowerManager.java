package com.quanetia.android.app.ica.utils;

import android.content.Context;
import android.os.PowerManager;

import com.quanetia.android.app.ica.ICAApplication;

/**
 * Keeps the screen on while a person is at the terminal, and wakes it when someone comes near.
 */
public class ICAPowerManager {
    private static final String TAG = "ICA:ICAPowerManager";
    /**
     * A screen wake lock held for a moment counts as user activity; ON_AFTER_RELEASE keeps the
     * screen on for the screen-off timeout after it.
     */
    private static final long USER_ACTIVITY_TIMEOUT = 1000;

    private static ICAPowerManager sInstance;

    private final PowerManager mPowerManager;

    private ICAPowerManager(Context context) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static synchronized ICAPowerManager getInstance() {
        if (sInstance == null) {
            sInstance = new ICAPowerManager(ICAApplication.getContext());
        }
        return sInstance;
    }

    /**
     * Counts as a touch at (x, y) on the screen: the screen-off timer starts again.
     */
    @SuppressWarnings("deprecation")
    public void keepScreenOn(int x, int y) {
        acquire(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE);
    }

    @SuppressWarnings("deprecation")
    public void turnScreenOn() {
        acquire(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE);
    }

    private void acquire(int levelAndFlags) {
        PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(levelAndFlags, TAG);
        wakeLock.acquire(USER_ACTIVITY_TIMEOUT);
    }
}
