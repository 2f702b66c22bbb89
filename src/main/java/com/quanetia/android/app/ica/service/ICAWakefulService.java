/*
 * Keeps the CPU running while the service is started, if the device configuration enables the
 * screen wake lock. The first start command takes a partial wake lock and starts the application's
 * wakeful alarm. Destroying the service cancels that alarm and releases the lock.
 */
package com.quanetia.android.app.ica.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.ICAApplication;

/**
 * Keeps the terminal awake when the device configuration asks for it: holds a wake lock and runs
 * the application's heartbeat.
 */
public class ICAWakefulService extends Service {
    private static final String TAG = "ICA:ICAWakefulService";

    /**
     * Non-null exactly while this service holds the lock; it is the guard for both acquiring and
     * releasing.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands, including sticky restarts, skip this block once a lock is held,
        // so no second lock or alarm is created.
        if (DeviceConfig.isScreenWakeLockEnabled() && mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();
            ICAApplication.getContext().startWakefulAlarm();
        }
        // The intent is never read, so a null intent on a sticky restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mWakeLock != null) {
            ICAApplication.getContext().cancelWakefulAlarm();
            mWakeLock.release();
            mWakeLock = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
