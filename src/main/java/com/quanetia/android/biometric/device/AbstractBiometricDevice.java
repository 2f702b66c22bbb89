/*
 * Base class for biometric devices. It holds the device index and parameter map passed to init(),
 * four separate listener sets, and a lock object that suspend, resume and reboot all wait on.
 * Subclasses supply open() and close(). reboot() calls them in turn with a short pause between,
 * and checkFailTimes() calls reboot() after a run of failures. The static param helpers read typed
 * values from the map without throwing when a key is absent or a value has the wrong type. free()
 * drops the params and every listener set, after which listener add and remove calls do nothing.
 */
package com.quanetia.android.biometric.device;

import android.util.Log;

import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @see BiometricDeviceType
 */
public abstract class AbstractBiometricDevice implements BiometricDeviceInterface {
    
    /**
     * These are the codes checkFailTimes() expects: SUCCESS resets the failure count, FAIL
     * increments it, and IGNORE (or any other value) leaves it unchanged.
     */
    public static final int RESULT_IGNORE = 1;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = -1;
    
    /**
     * With a limit of 100, the 100th FAIL in a row triggers reboot(), and a SUCCESS at any point
     * restarts the count from zero.
     */
    protected static final int REBOOT_DEVICE_AFTER_FAIL_TIMES = 100;
    
    private AtomicInteger mFailTimesCounter = new AtomicInteger();
    
    /**
     * init() stores this by reference, so free() also clears the caller's own map.
     */
    protected Map<String, Object> mParams;
    
    protected int mDeviceIndex;
    
    /**
     * generic listener for any extra event.
     */
    protected Set<BiometricEventListener> mListeners = new HashSet<BiometricEventListener>();
    
    /**
     * generic listener for any extra event.
     */
    protected Set<BiometricEventListener> mListeners2 = new HashSet<BiometricEventListener>();
    
    /**
     * generic listener for any extra event.
     */
    protected Set<BiometricEventListener> mListeners3 = new HashSet<BiometricEventListener>();
    
    /**
     * generic listener for any extra event.
     */
    protected Set<BiometricEventListener> mListeners4 = new HashSet<BiometricEventListener>();


    
    /**
     * The zero-length array serves as a monitor: suspend() waits on it, resume() notifies one
     * waiter, and reboot() and the runnable worker do timed waits on it.
     */
    protected final byte[] mSuspendLock = new byte[0];
    
    @Override
    public void init(int deviceIndex, Map<String, Object> params) {
        mDeviceIndex = deviceIndex;
        this.mParams = params;
    }
    

    /**
     * Reboot device. Close and open it again.
     */
    public void reboot() {
        Log.i(this.getClass().getSimpleName(), "reboot device");
        // open() sits in finally, so it is attempted even if close() throws an unchecked
        // exception; failures from open() are printed, not rethrown.
        try {
            close();
            synchronized (mSuspendLock) {
                try {
                    // The wait lasts at most 300 ms, and a resume() call during this window wakes
                    // it early.
                    mSuspendLock.wait(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            try {
                open();
            } catch (UnavailableDeviceException e) {
                e.printStackTrace();
            } catch (DeviceNotFoundException e) {
                e.printStackTrace();
            } catch (InvalidDeviceConfigException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Resume thread.
     */
    public void resume() {
        synchronized (mSuspendLock) {
            // notify() wakes a single waiting thread, so with several suspended threads each
            // resume() releases only one.
            mSuspendLock.notify();
        }
    }
    
    /**
     * Suspend thread until resume() is called.
     */
    public void suspend() {
        synchronized (mSuspendLock) {
            try {
                // This wait has no timeout and returns on resume(); an interrupt is printed and
                // swallowed rather than passed on.
                mSuspendLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void free() {
        if (mParams != null) {
            mParams.clear();
            mParams = null;
        }
        
        if (mListeners != null) {
            // Each set is cleared while holding its own monitor, so an add or remove already
            // holding that lock finishes first.
            synchronized (mListeners) {
                mListeners.clear();
            }
            mListeners = null;
        }
        
        if (mListeners2 != null) {
            synchronized (mListeners2) {
                mListeners2.clear();
            }
            mListeners2 = null;
        }
        
        if (mListeners3 != null) {
            synchronized (mListeners3) {
                mListeners3.clear();
            }
            mListeners3 = null;
        }
        if (mListeners4 != null) {
            synchronized (mListeners4) {
                mListeners4.clear();
            }
            mListeners4 = null;
        }
    }
    
    protected static boolean hasParam(String paramKey, Map<String, Object> params) {
        // Returns false for a null map or null key; a key mapped to null still counts as present.
        return params == null || paramKey == null ? false : params.containsKey(paramKey);
    }
    
    protected static Object getParamValue(String paramKey, Map<String, Object> params) {
        return params == null ? null : params.get(paramKey);
    }
    
    protected static int getIntegerParamValue(String paramKey, Map<String, Object> params) {
        // Integer.MIN_VALUE marks a missing or non-Integer value; for example, a stored Long 5L or
        // String "5" also yields MIN_VALUE.
        int resultValue = Integer.MIN_VALUE;
        if (params != null) {
            Object paramValueObj = params.get(paramKey);
            if (paramValueObj != null && paramValueObj instanceof Integer) {
                resultValue = (Integer) paramValueObj;
            }
        }
        return resultValue;
    }
    
    protected static String getStringParamValue(String paramKey, Map<String, Object> params) {
        // Returns null when the map is null, the key is absent, or the value is not a String.
        String resultValue = null;
        if (params != null) {
            Object paramValueObj = params.get(paramKey);
            if (paramValueObj != null && paramValueObj instanceof String) {
                resultValue = (String) paramValueObj;
            }
        }
        return resultValue;
    }
    
    public void addEventListener(BiometricEventListener listener) {
        // After free() the set is null and the listener is quietly dropped; adding the same
        // listener twice keeps one entry because the set is a HashSet.
        if (mListeners != null) {
            synchronized (mListeners) {
                mListeners.add(listener);
            }
        }
    }
    
    public void removeEventListener(BiometricEventListener listener) {
        if (mListeners != null) {
            synchronized (mListeners) {
                mListeners.remove(listener);
            }
        }
    }
    
    public void addEventListener2(BiometricEventListener listener) {
        if (mListeners2 != null) {
            synchronized (mListeners2) {
                mListeners2.add(listener);
            }
        }
    }
    
    public void removeEventListener2(BiometricEventListener listener) {
        if (mListeners2 != null) {
            synchronized (mListeners2) {
                mListeners2.remove(listener);
            }
        }
    }
    
    public void addEventListener3(BiometricEventListener listener) {
        if (mListeners3 != null) {
            synchronized (mListeners3) {
                mListeners3.add(listener);
            }
        }
    }
    
    public void removeEventListener3(BiometricEventListener listener) {
        if (mListeners3 != null) {
            synchronized (mListeners3) {
                mListeners3.remove(listener);
            }
        }
    }
    
    public void addEventListener4(BiometricEventListener listener) {
        if (mListeners4 != null) {
            synchronized (mListeners4) {
                mListeners4.add(listener);
            }
        }
    }
    
    public void removeEventListener4(BiometricEventListener listener) {
        if (mListeners4 != null) {
            synchronized (mListeners4) {
                mListeners4.remove(listener);
            }
        }
    }
        
    /**
     * Counts consecutive failures and reboots the device once the limit is reached.
     * @param ret result of the last device operation
     */
    protected synchronized void checkFailTimes(int ret) {
        // The method is synchronized, so each caller updates and tests the counter as one step.
        // For example, 99 FAILs followed by a SUCCESS reset it to 0, while a 100th FAIL resets it
        // and calls reboot(); in the runnable subclass that call only flags the worker loop to
        // restart.
        switch (ret) {
        case RESULT_SUCCESS:
            mFailTimesCounter.set(0);
            break;
        case RESULT_FAIL:
            mFailTimesCounter.incrementAndGet();
            if (mFailTimesCounter.get() == REBOOT_DEVICE_AFTER_FAIL_TIMES) {
                mFailTimesCounter.set(0);
                reboot();
            }
            break;
        }
    }

}
