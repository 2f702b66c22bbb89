/*
 * Sets up process-wide state when the app starts. It keeps this instance for static access,
 * initialises the device config, stores the default camera facing, starts a background handler
 * thread, installs a crash handler and creates the media folder, then starts the core service if
 * auto-boot is enabled. startWakefulAlarm drives a 10-second loop on the main handler that sends a
 * localhost reachability probe to a one-thread executor while the screen wake lock setting is on.
 * When no other handler catches an exception, it is logged and restart() schedules the main
 * activity and exits the process. onTerminate undoes this setup.
 */
package com.quanetia.android.app.ica;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quanetia.android.app.ica.activity.ICAMainActivity;
import com.quanetia.android.app.ica.service.ICACoreService;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ICAApplication extends Application {
    private static final String TAG = ICAApplication.class.getSimpleName();
    private static ICAApplication mApplication;
    /**
     * A single worker with an unbounded queue, so probes run one at a time in the order they were
     * queued.
     */
    private static final ThreadPoolExecutor HEARTBEAT_EXECUTOR = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Created when the Application object is constructed on the main thread, so it posts to the
     * main looper.
     */
    private Handler mHandler = new Handler();
    private LocalBroadcastManager mLocalBroadcastManager;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundHandlerThread;

    /**
     * Delay in milliseconds between wakeful ticks: 10 * 1000 = 10,000 ms, or 10 s.
     */
    public static final int WAKEFUL_INTERVAL = 10 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getContext already returns this instance during the steps below.
        mApplication = this;
        DeviceConfig.init(this);
        // Runs after DeviceConfig.init because it reads the default camera facing from the config.
        sendDefaultAppSettings();
        mBackgroundHandlerThread = new HandlerThread("ICABackgroundThread");
        mBackgroundHandlerThread.start();
        mBackgroundHandler = new Handler(mBackgroundHandlerThread.getLooper());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Applies to the whole process, so a crash on any thread ends in restart().
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        ICAFileIOUtils.createMediaFolder(this);
        if (DeviceConfig.isAutoBootApplicationEnabled()) {
            Intent intent = new Intent(this, ICACoreService.class);
            startService(intent);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded.
        MultiDex.install(this);
    }

    private void sendDefaultAppSettings() {
        // 应用使用的基础数据
        ICASharedPreferenceUtil.setCameraFacing(DeviceConfig.getDefaultCameraFacing());
    }

    public static ICAApplication getContext() {
        return mApplication;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return mLocalBroadcastManager;
    }

    /**
     * Each call adds another pending copy, so two calls run two interleaved loops;
     * cancelWakefulAlarm removes every pending copy.
     */
    public void startWakefulAlarm() {
        if (mHandler != null) {
            mHandler.postDelayed(mWakefulRunnable, WAKEFUL_INTERVAL);
        }
    }

    public void cancelWakefulAlarm() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mWakefulRunnable);
        }
    }

    private Runnable mWakefulRunnable = new Runnable() {
        @Override
        public void run() {
            // The setting is read on every tick; once it is off the runnable does not re-post, and
            // the loop only resumes through startWakefulAlarm.
            if (DeviceConfig.isScreenWakeLockEnabled()) {
                HEARTBEAT_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the executor thread because isReachable can block for up to
                            // 5,000 ms.
                            boolean reachable = InetAddress.getByName("127.0.0.1").isReachable(5 * 1000);
                            Log.i(TAG, "Localhost is reachable:" + reachable);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Re-posts right after queuing the probe, not after it finishes, so ticks stay 10
                // s apart however long a probe takes.
                startWakefulAlarm();
            }
        }
    };

    @Override
    public void onTerminate() {
        cancelWakefulAlarm();
        if (mBackgroundHandler != null) {
            // Quitting the looper drops its pending messages; join then waits at most 300 ms, and
            // the thread reference is cleared even if it is still alive.
            mBackgroundHandler.getLooper().quit();
            mBackgroundHandler = null;
        }
        if (mBackgroundHandlerThread != null) {
            mBackgroundHandlerThread.quitSafely();
            try {
                mBackgroundHandlerThread.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mBackgroundHandlerThread.isAlive()) {
                Log.e(TAG, "Failed to stop the looper.");
            }
            mBackgroundHandlerThread = null;
        }
        Intent intent = new Intent(this, ICACoreService.class);
        stopService(intent);
        super.onTerminate();
    }

    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The message holds the thread name and the full stack trace, logged under the "BioID"
            // tag.
            String msg = "Thread " + t.getName() + " has crashed" + "\n" + Log.getStackTraceString(e);
            Log.e("BioID", msg);
            restart();
        }
    };

    /**
     * Relaunches the app in a new process: the alarm fires the main activity 300 ms of elapsed
     * real time after System.exit ends this one. cancel first clears any earlier alarm for the
     * same request code, 9029, and intent.
     */
    public void restart() {
        Runnable restart = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ICAApplication.this, ICAMainActivity.class);
                int requestCode = 9029;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pi = PendingIntent.getActivity(ICAApplication.this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                mgr.cancel(pi);
                mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300, pi);
                System.exit(0);
            }
        };
        // A crash of the main thread has ended its looper, so nothing posted there would run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            restart.run();
        } else {
            // A crash on another thread leaves the main looper running, so the restart is posted
            // there with a 200 ms delay.
            mHandler.postDelayed(restart, 200);
        }
    }
}
