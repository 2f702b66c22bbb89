/*
 * Runs a device on its own worker thread. open() records a first connection attempt, start()
 * spawns the thread, and run() repeats doRun(), failure counting and a sleep until stop() or
 * reboot() clears mLoop. After a reboot, run() closes, pauses and reopens through internalOpen()
 * on the same thread; stop() ends both loops and joins the thread. When the worker finishes it
 * calls free().
 */
package com.quanetia.android.biometric.device;

import android.util.Log;

import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;

import java.util.concurrent.Executors;

public abstract class AbstractBiometricRunnableDevice extends AbstractBiometricDevice implements BiometricDeviceRunnableInterface {

    private Thread mThread;
    // The worker thread reads these while other threads stop or reboot the device.
    private volatile boolean mLoop = false;
    private volatile boolean mRestarted = false;
    private volatile boolean mHasAttemptOpen = false;
    private volatile boolean mOpened = false;
    // Set by stop(): the worker ends even when the stop comes before its first pass.
    private volatile boolean mStopped = false;

    @Override
    public final boolean open() throws UnavailableDeviceException, DeviceNotFoundException, InvalidDeviceConfigException {
        boolean succeeded = internalOpen();
        // Setting both flags lets the first pass of run() reuse this result instead of calling
        // internalOpen() again.
        mHasAttemptOpen = true;
        mOpened = succeeded;
        return succeeded;
    }

    @Override
    public final void start() {
        // No thread is created unless the device is open, and mStopped is cleared so an earlier
        // stop() does not end the new worker at once.
        if (isOpened()) {
            mStopped = false;
            mThread = Executors.defaultThreadFactory().newThread(this);
            mThread.start();
        }
    }

    @Override
    public final void stop() {
        mStopped = true;
        mLoop = false;
        // join() blocks the caller until the worker exits, and on the normal path that exit
        // includes the worker's close() and free() calls.
        if (isOpened() && mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }
    }

    @Override
    public final void close() {
        if (mOpened) {
            internalClose();
            mOpened = false;
            // Clearing mHasAttemptOpen makes the next pass of run() call internalOpen() again.
            mHasAttemptOpen = false;
        }
    }

    @Override
    public final void reboot() {
        Log.i(this.getClass().getSimpleName(), "reboot device");
        // Does not close the device directly. Clearing mLoop ends the inner loop, run() then
        // closes (the device is still marked open, so close() reaches internalClose()), waits up
        // to 500 ms and reopens because mRestarted is set.
        mLoop = false;
        mRestarted = true;
    }
    
    @Override
    public final void run() {
        try {
            do {
                mRestarted = false;
                // The first pass after open() keeps that result, while a pass after close()
                // reconnects here. If opening fails, one doWait() runs and the thread then ends
                // unless reboot() was called in the meantime.
                mOpened = mHasAttemptOpen ? mOpened : internalOpen();
                mLoop = mOpened;
                if (mLoop) {
                    do {
                        int ret = doRun();
                        checkFailTimes(ret);
                        doWait();
                    } while (mLoop && !mStopped);
                    close();
                    if (mRestarted) {
                        synchronized (mSuspendLock) {
                            try {
                                mSuspendLock.wait(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    doWait();
                }
            } while (mRestarted && !mStopped);
            free();
        } catch (InterruptedException e) {
            close();
            free();
            Thread.currentThread().interrupt();
        } catch (DeviceNotFoundException e) {
            e.printStackTrace();
        } catch (InvalidDeviceConfigException e) {
            e.printStackTrace();
        } catch (UnavailableDeviceException e) {
            e.printStackTrace();
        }
    }

    private void doWait() throws InterruptedException {
        // A zero or negative interval skips the sleep, so doRun() is called back to back.
        if (getWaitInterval() > 0) {
            Thread.sleep(getWaitInterval());
        }
    }

    public final boolean isOpened() {
        return mOpened;
    }

}
