/*
 * Opens, closes and holds the biometric hardware: ID card reader, fingerprint sensor, camera and
 * MCU board, choosing USB, serial or native drivers from DeviceConfig. A lazily created singleton
 * owns a HandlerThread. init starts that thread, install and uninstall queue the opening and
 * closing of the ID card reader and fingerprint sensor on it, and release stops it, so install
 * before init does nothing. The camera and MCU are opened by direct calls on the caller's thread.
 * Device events are re-posted to EventBus through one single-thread executor per device kind. The
 * MCU also drives the visible light, a watchdog fed on a timer and a door relay, all timed through
 * the application's background handler.
 */
package com.quanetia.android.app.ica.service;

import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import cn.pda.serialport.SerialPort;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.ICAPowerManager;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.biometric.device.BiometricDeviceConstants;
import com.quanetia.android.biometric.device.BiometricDeviceManager;
import com.quanetia.android.biometric.device.BiometricDeviceType;
import com.quanetia.android.biometric.device.BiometricEventListener;
import com.quanetia.android.biometric.device.GenericBiometricEvent;
import com.quanetia.android.biometric.device.camera.CameraDevice;
import com.quanetia.android.biometric.device.camera.CameraEvent;
import com.quanetia.android.biometric.device.camera.NativeCameraDevice;
import com.quanetia.android.biometric.device.camera.UsbCameraDevice;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.device.exception.UnsupportedDeviceTypeException;
import com.quanetia.android.biometric.device.fingerprint.FingerprintEvent;
import com.quanetia.android.biometric.device.fingerprint.FingerprintSensorSerial;
import com.quanetia.android.biometric.device.fingerprint.FingerprintSensorUSB;
import com.quanetia.android.biometric.device.fingerprint.IFingerprintSensor;
import com.quanetia.android.biometric.device.idcard.IDCardDevice;
import com.quanetia.android.biometric.device.idcard.IDCardEvent;
import com.quanetia.android.biometric.device.idcard.SerialIDCardReader;
import com.quanetia.android.biometric.device.idcard.UsbIDCardReader;
import com.quanetia.android.biometric.device.mcu.DistanceDetectEvent;
import com.quanetia.android.biometric.device.mcu.McuDevice;
import com.quanetia.android.biometric.device.mcu.NativeMcuDevice;
import com.quanetia.android.biometric.device.mcu.UsbMcuDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public final class ICABiometricDeviceLoader {
    /**
     * Key of a JVM system property that caches the reader's SAM id for the rest of the process, so
     * later opens and getSamId can skip asking the device.
     */
    private static final String SAM_ID = "extra_idcard_reader_samid";

    /**
     * Message codes handled by the device handler built in startDeviceHandler.
     */
    private static final int EVENT_OPEN_DEVICES = 0;
    private static final int EVENT_CLOSE_DEVICES = 1;

    /**
     * volatile is what makes the double-checked locking in getLoader publish a fully constructed
     * instance to other threads.
     */
    private static volatile ICABiometricDeviceLoader sLoader;

    private IDCardDevice idCardDevice;
    private McuDevice mcuDevice;
    private CameraDevice cameraDevice;
    private IFingerprintSensor fingerprintSensor;

    /**
     * Holds the requested light state rather than the hardware state: turnOffVisibleLight clears
     * it at once while the hardware is switched off only 10 s later.
     */
    private boolean isVisibleLightEnabled = false;

    private Handler mDeviceHandler;
    private HandlerThread mDeviceHandlerThread;
    /**
     * Used here only to set GPIO lines around powering and opening the fingerprint sensor.
     */
    private SerialPort mSerialPort = new SerialPort();
    /**
     * Delayed USB fingerprint open, kept so closeFingerprintSensor can cancel it before it runs.
     */
    private ScheduledFuture<?> mOpenFingerprintSensorTask;

    /**
     * Each executor has one thread and an unbounded queue, so events of one kind reach EventBus in
     * arrival order and are never rejected, and the listener returns without waiting for
     * subscribers.
     */
    protected static final ThreadPoolExecutor IDCARD_DISPATCH_EXECUTOR = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    protected static final ThreadPoolExecutor CAMERA_DISPATCH_EXECUTOR = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    protected static final ThreadPoolExecutor FINGERPRINT_DISPATCH_EXECUTOR = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    protected static final ThreadPoolExecutor DISTANCE_DISPATCH_EXECUTOR = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * The 30 s feed delay is shorter than the 45 s timeout handed to the MCU, leaving 15 s of
     * margin before the watchdog would expire.
     */
    private static final int FEED_WATCHDOG_TIMEOUT = 30 * 1000;
    private static final int WATCHDOG_DELAY = 45 * 1000;

    private Runnable mCloseDoorRunnable = () -> closeDoor();

    /**
     * Feeds once with the 45 s timeout; it does not repost itself, only enableWatchdog schedules
     * it.
     */
    private Runnable mFeedWatchdogRunnable = () -> {
        if (mcuDevice != null) {
            mcuDevice.feedWatchdog(WATCHDOG_DELAY);
        }
    };

    /**
     * Runs 10 s after turnOffVisibleLight; clearing the flag here too keeps it false even if a
     * turn-on raced in between.
     */
    private Runnable mTurnOffVisibleLightRunnable = () -> {
        if (mcuDevice != null) {
            mcuDevice.setBrightness(0);
            mcuDevice.enableLight(false);
            isVisibleLightEnabled = false;
        }
    };

    private BiometricEventListener mIDCardEventListener = new BiometricEventListener() {

        @Override
        public void onEventDispatched(final GenericBiometricEvent event) {
            // Posting is skipped when nothing subscribes to IDCardEvent, so no executor work is
            // queued for unwatched events.
            if (EventBus.getDefault().hasSubscriberForEvent(IDCardEvent.class)) {
                IDCARD_DISPATCH_EXECUTOR.execute(() -> EventBus.getDefault().post(event));
            }
        }
    };

    private BiometricEventListener mCameraEventListener = new BiometricEventListener() {

        @Override
        public void onEventDispatched(final GenericBiometricEvent event) {
            if (EventBus.getDefault().hasSubscriberForEvent(CameraEvent.class)) {
                CAMERA_DISPATCH_EXECUTOR.execute(() -> EventBus.getDefault().post(event));
            }
        }
    };

    private BiometricEventListener mFingerprintEventListener = new BiometricEventListener() {

        @Override
        public void onEventDispatched(final GenericBiometricEvent event) {
            if (EventBus.getDefault().hasSubscriberForEvent(FingerprintEvent.class)) {
                FINGERPRINT_DISPATCH_EXECUTOR.execute(() -> EventBus.getDefault().post(event));
            }
        }
    };

    private BiometricEventListener mDistanceDetectEventListener = new BiometricEventListener() {

        @Override
        public void onEventDispatched(final GenericBiometricEvent event) {
            if (event != null) {
                byte[] status = ((DistanceDetectEvent) event).getStatus();
                // The first two status bytes form a little-endian 16-bit value, low byte first:
                // {0x82, 0x00} gives 130 and wakes the screen, {0x81, 0x00} gives 129 and does
                // not. The status array must hold at least two bytes.
                int value = (status[0] & 0xff) | ((status[1] & 0xff) << 8);

                if (value >= 130) {
                    ICAPowerManager.getInstance().turnScreenOn();
                }
            }
            // A null event skips only the screen check above; the post below is still attempted.
            if (EventBus.getDefault().hasSubscriberForEvent(DistanceDetectEvent.class)) {
                DISTANCE_DISPATCH_EXECUTOR.execute(() -> EventBus.getDefault().post(event));
            }
        }
    };

    /**
     * Double-checked locking: the unsynchronized first test avoids taking the lock once the
     * instance exists.
     */
    public static ICABiometricDeviceLoader getLoader() {
        if (sLoader == null) {
            synchronized (ICABiometricDeviceLoader.class) {
                if (sLoader == null) {
                    sLoader = new ICABiometricDeviceLoader();
                }
            }
        }
        return sLoader;
    }

    private ICABiometricDeviceLoader() {
    }

    /**
     * Must run before install or uninstall, whose messages are silently dropped while the handler
     * is null.
     */
    public void init() {
        startDeviceHandler();
    }


    /**
     * Only queues the open on the handler thread and returns at once, so the devices may not be
     * ready yet when this returns.
     */
    public void install() {
        if (mDeviceHandler != null) {
            mDeviceHandler.sendEmptyMessage(EVENT_OPEN_DEVICES);
        }

    }

    public void uninstall() {
        if (mDeviceHandler != null) {
            mDeviceHandler.sendEmptyMessage(EVENT_CLOSE_DEVICES);
        }
    }

    /**
     * Does not close devices. Looper.quit discards queued messages, so an uninstall posted just
     * before this may never run.
     */
    public void release() {
        stopDeviceHandler();
    }

    /**
     * surfaceObj is used only for a native camera; the USB camera ignores it, and an object that
     * is neither a SurfaceHolder nor a SurfaceTexture adds no surface key.
     */
    public void openCameraDevice(Object surfaceObj) {
        try {
            if (DeviceConfig.getCameraType() == DeviceConfig.TYPE_USB) {
                cameraDevice = ((UsbCameraDevice) BiometricDeviceManager.getInstance().openDevice(
                        ICAApplication.getContext(),
                        BiometricDeviceType.CAMERA_USB, 0, null));
            } else {
                Map<String, Object> params = new HashMap<>();
                if (surfaceObj != null) {
                    if (surfaceObj instanceof SurfaceHolder) {
                        params.put("surface_holder",
                                surfaceObj);
                    } else if (surfaceObj instanceof SurfaceTexture) {
                        params.put("surface_texture",
                                surfaceObj);
                    }
                }
                params.put("camera_facing",
                        ICASharedPreferenceUtil.getCameraFacing());
                params.put("camera_flip_mirror",
                        ICASharedPreferenceUtil.isCameraFlipMirrorEnabled());
                params.put("camera_auto_focus",
                        ICASharedPreferenceUtil.isCameraAutoFocusEnabled());
                params.put("camera_rotation_supported",
                        DeviceConfig.isCameraRotationSupported());
                cameraDevice = ((NativeCameraDevice) BiometricDeviceManager.getInstance().openDevice(
                        ICAApplication.getContext(),
                        BiometricDeviceType.CAMERA_NATIVE, 0, params));
            }

            // A null device or one that reports not opened leaves the field set but adds no
            // listener and shows an error dialog. TYPE_SYSTEM_ALERT lets the dialog show from the
            // application context without an activity window.
            if (cameraDevice != null && cameraDevice.isOpened()) {
                cameraDevice.addEventListener(mCameraEventListener);
            } else {
                ICAApplication.getContext().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        AlertDialog dialog = new AlertDialog.Builder(ICAApplication.getContext())
                                .setTitle(R.string.error_title)
                                .setMessage(R.string.str_camera_open_failed)
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });
            }
        } catch (DeviceNotFoundException e) {
            cameraDevice = null;
            e.printStackTrace();
        } catch (InvalidDeviceConfigException e) {
            cameraDevice = null;
            e.printStackTrace();
        } catch (UnavailableDeviceException e) {
            cameraDevice = null;
            e.printStackTrace();
        } catch (UnsupportedDeviceTypeException e) {
            cameraDevice = null;
            e.printStackTrace();
        }
    }

    public void openMcuDevice() {
        try {
            // An MCU type other than USB or native opens nothing and leaves mcuDevice unchanged.
            int mcuType = DeviceConfig.getMcuType();

            if (mcuType == DeviceConfig.TYPE_USB) {
                mcuDevice = ((UsbMcuDevice) BiometricDeviceManager.getInstance().openDevice(
                        ICAApplication.getContext(),
                        BiometricDeviceType.MCU_USB, 0, null));
                // The USB board starts with the light off, the watchdog running and the relay
                // released. enableWatchdog and closeDoor act only when mcuDevice is set, so they
                // must follow the assignment above.
                mcuDevice.enableLight(false);
                mcuDevice.setBrightness(0);
                enableWatchdog();
                closeDoor();
                mcuDevice.addEventListener(mDistanceDetectEventListener);
            } else if (mcuType == DeviceConfig.TYPE_NATIVE) {
                mcuDevice = ((NativeMcuDevice) BiometricDeviceManager.getInstance().openDevice(
                        ICAApplication.getContext(),
                        BiometricDeviceType.MCU_NATIVE, 0, null));
                mcuDevice.addEventListener(mDistanceDetectEventListener);
            }
        } catch (DeviceNotFoundException e) {
            mcuDevice = null;
            e.printStackTrace();
        } catch (InvalidDeviceConfigException e) {
            mcuDevice = null;
            e.printStackTrace();
        } catch (UnavailableDeviceException e) {
            mcuDevice = null;
            e.printStackTrace();
        } catch (UnsupportedDeviceTypeException e) {
            mcuDevice = null;
            e.printStackTrace();
        }
    }

    public void openIDCardDevice() {
        try {
            if (DeviceConfig.getIdReaderType() == DeviceConfig.TYPE_SERIAL) {
                // The serial reader is opened at 115200 baud on the configured port.
                Map<String, Object> args = BiometricDeviceConstants.newParams(DeviceConfig.getIdReaderSerialPort(), "5V,rfid power", 115200, 9, 1000);
                idCardDevice = ((SerialIDCardReader) BiometricDeviceManager.getInstance().openDevice(
                        ICAApplication.getContext(),
                        BiometricDeviceType.IDCARD_SERIAL, 0, args));
            } else {
                idCardDevice = ((UsbIDCardReader) BiometricDeviceManager.getInstance().openDevice(
                        ICAApplication.getContext(),
                        BiometricDeviceType.IDCARD_USB, 0, null));
            }

            // The SAM id is read only while the property is empty; a null id leaves it empty, so
            // the next open tries again.
            if (TextUtils.isEmpty(System.getProperty(SAM_ID))) {
                String samId = idCardDevice.getSamId();
                if (samId != null) {
                    System.setProperty(SAM_ID, samId);
                }
            }
            idCardDevice.addEventListener(mIDCardEventListener);
        } catch (DeviceNotFoundException e) {
            idCardDevice = null;
            e.printStackTrace();
        } catch (InvalidDeviceConfigException e) {
            idCardDevice = null;
            e.printStackTrace();
        } catch (UnavailableDeviceException e) {
            idCardDevice = null;
            e.printStackTrace();
        } catch (UnsupportedDeviceTypeException e) {
            idCardDevice = null;
            e.printStackTrace();
        }
    }

    public void openFingerprintSensor() {
        // The serial path sets four GPIO lines and then opens synchronously on the caller's
        // thread.
        if (DeviceConfig.getFingerprintSensorType() == DeviceConfig.TYPE_SERIAL) {
            try {
                mSerialPort.setGPIOlow(141);
                mSerialPort.setGPIOhigh(80);
                mSerialPort.setGPIOhigh(81);
                mSerialPort.setGPIOhigh(96);
                Map<String, Object> args = BiometricDeviceConstants.newParams(0, "5V", 115200, 9, 3000);
                fingerprintSensor = ((FingerprintSensorSerial) BiometricDeviceManager.getInstance()
                        .openDevice(ICAApplication.getContext(), BiometricDeviceType.FP_SENSOR_SERIAL, 0,
                                args));
                fingerprintSensor.addEventListener(mFingerprintEventListener);
            } catch (DeviceNotFoundException e) {
                fingerprintSensor = null;
                e.printStackTrace();
            } catch (InvalidDeviceConfigException e) {
                fingerprintSensor = null;
                e.printStackTrace();
            } catch (UnavailableDeviceException e) {
                fingerprintSensor = null;
                e.printStackTrace();
            } catch (UnsupportedDeviceTypeException e) {
                fingerprintSensor = null;
                e.printStackTrace();
            }
        } else {

            // The USB open is wrapped so the same code can run at once or after the delayed GPIO
            // sequence below.
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        fingerprintSensor = ((FingerprintSensorUSB) BiometricDeviceManager.getInstance().openDevice(
                                ICAApplication.getContext(),
                                BiometricDeviceType.FP_SENSOR_USB, 0, null));
                        fingerprintSensor.addEventListener(mFingerprintEventListener);
                    } catch (DeviceNotFoundException e) {
                        fingerprintSensor = null;
                        e.printStackTrace();
                    } catch (InvalidDeviceConfigException e) {
                        fingerprintSensor = null;
                        e.printStackTrace();
                    } catch (UnavailableDeviceException e) {
                        fingerprintSensor = null;
                        e.printStackTrace();
                    } catch (UnsupportedDeviceTypeException e) {
                        fingerprintSensor = null;
                        e.printStackTrace();
                    }
                }
            };

            if (DeviceConfig.isGpioLowEnabled()) {
                mSerialPort.setGPIOhigh(141);
                mSerialPort.setGPIOlow(141);
                // Opening waits 5000 ms after the GPIO toggle. The future is kept so that
                // closeFingerprintSensor can cancel an open that has not run yet. The executor
                // is shut down at once: the scheduled open still runs, then its thread ends.
                ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                mOpenFingerprintSensorTask = executor.schedule(runnable, 5000, TimeUnit.MILLISECONDS);
                executor.shutdown();
            } else {
                runnable.run();
            }
        }
    }

    /**
     * The field is passed to closeDevice even when it is already null.
     */
    public void closeCameraDevice() {
        BiometricDeviceManager.getInstance().closeDevice(cameraDevice);
        cameraDevice = null;
    }

    /**
     * The watchdog is stopped and the relay released before the device is closed, because both
     * steps do nothing once mcuDevice is null.
     */
    public void closeMcuDevice() {
        disableWatchdog();
        closeDoor();
        BiometricDeviceManager.getInstance().closeDevice(mcuDevice);
        mcuDevice = null;
    }

    public void closeIDCardDevice() {
        BiometricDeviceManager.getInstance().closeDevice(idCardDevice);
        idCardDevice = null;
    }

    public void closeFingerprintSensor() {
        if (DeviceConfig.isGpioLowEnabled()) {
            mSerialPort.setGPIOhigh(141);
            if (mOpenFingerprintSensorTask != null && !mOpenFingerprintSensorTask.isCancelled()
                    && !mOpenFingerprintSensorTask.isDone()) {
                mOpenFingerprintSensorTask.cancel(true);
            }
        }

        BiometricDeviceManager.getInstance().closeDevice(fingerprintSensor);
        fingerprintSensor = null;
    }

    public CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    public IDCardDevice getIDCardDevice() {
        return idCardDevice;
    }

    public McuDevice getMcuDevice() {
        return mcuDevice;
    }

    public IFingerprintSensor getFingerprintSensor() {
        return fingerprintSensor;
    }

    /**
     * Schedules the hardware off 10 s later instead of at once. A turnOnVisibleLight within that
     * window removes the pending off: off at t=0 and on at t=4 s leaves the light on. Calls while
     * the flag is already false do nothing.
     */
    public synchronized void turnOffVisibleLight() {
        if (mcuDevice != null && isVisibleLightEnabled) {
            ICAApplication.getContext().getBackgroundHandler().removeCallbacks(mTurnOffVisibleLightRunnable);
            ICAApplication.getContext().getBackgroundHandler().postDelayed(mTurnOffVisibleLightRunnable, 10 * 1000);
            isVisibleLightEnabled = false;
        }
    }

    /**
     * Switches the hardware off at once and drops any pending delayed off, whatever the flag says.
     */
    public synchronized void forceTurnOffVisibleLight() {
        if (mcuDevice != null) {
            ICAApplication.getContext().getBackgroundHandler().removeCallbacks(mTurnOffVisibleLightRunnable);
            mcuDevice.setBrightness(0);
            mcuDevice.enableLight(false);
            isVisibleLightEnabled = false;
        }
    }

    /**
     * Does nothing while the light is already requested on, so a new brightness is ignored until
     * it is turned off.
     */
    public synchronized void turnOnVisibleLight(int brightness) {
        if (mcuDevice != null && !isVisibleLightEnabled) {
            ICAApplication.getContext().getBackgroundHandler().removeCallbacks(mTurnOffVisibleLightRunnable);
            mcuDevice.setBrightness(brightness);
            mcuDevice.enableLight(true);
            isVisibleLightEnabled = true;
        }
    }

    /**
     * Feeds at once with the 45 s timeout and posts one more feed 30 s later. Removing first keeps
     * at most one feed pending when this is called repeatedly.
     */
    public void enableWatchdog() {
        if (mcuDevice != null) {
            mcuDevice.feedWatchdog(WATCHDOG_DELAY);

            ICAApplication.getContext().getBackgroundHandler().removeCallbacks(mFeedWatchdogRunnable);
            ICAApplication.getContext().getBackgroundHandler().postDelayed(mFeedWatchdogRunnable, FEED_WATCHDOG_TIMEOUT);
        }
    }

    /**
     * The pending feed is removed before the MCU watchdog is closed, so no late feed runs after
     * the watchdog is closed.
     */
    public void disableWatchdog() {
        if (mcuDevice != null) {
            ICAApplication.getContext().getBackgroundHandler().removeCallbacks(mFeedWatchdogRunnable);
            mcuDevice.closeWatchdog();
        }
    }

    /**
     * Returns the relay result, or false when the relay is disabled or there is no MCU. Any
     * earlier auto-close is removed, so repeated opens restart the timer. A driving length of 3
     * gives a close after 3000 ms. With a length of 0 or less the door closes after 700 ms only
     * when immediate turn-off is configured, otherwise it stays open until closeDoor.
     */
    public boolean openDoor() {
        boolean result = false;

        if (DeviceConfig.isRelayEnabled() && mcuDevice != null) {
            result = mcuDevice.enableRelay(true);

            ICAApplication.getContext().getBackgroundHandler().removeCallbacks(mCloseDoorRunnable);
            int time = ICASharedPreferenceUtil.getDrivingLength() * 1000;
            if (time > 0) {
                ICAApplication.getContext().getBackgroundHandler().postDelayed(mCloseDoorRunnable, time);
            } else if (DeviceConfig.turnOffRelayImmediately()) {
                // close the door shortly after opening it.
                ICAApplication.getContext().getBackgroundHandler().postDelayed(mCloseDoorRunnable, 700);
            }
        }

        return result;
    }

    public boolean closeDoor() {
        boolean result = false;

        if (DeviceConfig.isRelayEnabled() && mcuDevice != null) {
            // The pending auto-close is dropped so it cannot fire again after this manual close.
            ICAApplication.getContext().getBackgroundHandler().removeCallbacks(mCloseDoorRunnable);
            result = mcuDevice.enableRelay(false);
        }

        return result;
    }

    /**
     * Does nothing while no sensor is open, for example while a delayed USB open is still pending.
     */
    public void verifyFPFeature(byte[] feature) {
        if (fingerprintSensor != null) {
            fingerprintSensor.loadFeature(feature);
        }
    }

    public void cancelVerifyFPFeature() {
        if (fingerprintSensor != null) {
            fingerprintSensor.unloadFeature();
        }
    }

    /**
     * The cached property wins; the device is asked only when it is empty, and the result is null
     * if neither has an id.
     */
    public String getSamId() {
        String samId = System.getProperty(SAM_ID);
        if (TextUtils.isEmpty(samId) && idCardDevice != null) {
            samId = idCardDevice.getSamId();
        }

        return samId;
    }

    /**
     * Each call starts a new thread and replaces both fields.
     */
    public void startDeviceHandler() {
        mDeviceHandlerThread = new HandlerThread("DeviceHandlerThread");
        mDeviceHandlerThread.start();

        mDeviceHandler = new Handler(mDeviceHandlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Both devices are opened and closed one after the other on this single thread;
                // the fingerprint sensor only when enabled in DeviceConfig.
                switch (msg.what) {
                    case EVENT_OPEN_DEVICES:
                        openIDCardDevice();
                        if (DeviceConfig.isFingerprintSensorEnabled()) {
                            openFingerprintSensor();
                        }
                        break;
                    case EVENT_CLOSE_DEVICES:
                        closeIDCardDevice();
                        if (DeviceConfig.isFingerprintSensorEnabled()) {
                            closeFingerprintSensor();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The looper is quit, then quitSafely is also called on the thread, which is given up to 2 s
     * to end. An interrupt is only logged, and a thread still alive after the wait is reported but
     * the fields are cleared anyway.
     */
    public void stopDeviceHandler() {
        if (mDeviceHandler != null) {
            Looper looper = mDeviceHandler.getLooper();
            looper.quit();
            mDeviceHandler = null;
        }

        if (mDeviceHandlerThread != null) {
            mDeviceHandlerThread.quitSafely();
            try {
                mDeviceHandlerThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mDeviceHandlerThread.isAlive()) {
                Log.e(ICABiometricDeviceLoader.class.getSimpleName(), "Failed to stop the looper.");
            }
            mDeviceHandlerThread = null;
        }
    }

    /**
     * Forwards the frame-processed signal to the camera; does nothing while no camera is open.
     */
    public void onCameraFrameProcessed() {
        if (cameraDevice != null) {
            cameraDevice.onFrameProcessed();
        }
    }
}
