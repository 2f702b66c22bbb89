package com.quanetia.android.biometric.device;

import android.content.Context;

import com.quanetia.android.biometric.device.camera.NativeCameraDevice;
import com.quanetia.android.biometric.device.camera.UsbCameraDevice;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.device.exception.UnsupportedDeviceTypeException;
import com.quanetia.android.biometric.device.fingerprint.FingerprintSensorSerial;
import com.quanetia.android.biometric.device.fingerprint.FingerprintSensorUSB;
import com.quanetia.android.biometric.device.idcard.SerialIDCardReader;
import com.quanetia.android.biometric.device.idcard.UsbIDCardReader;
import com.quanetia.android.biometric.device.mcu.NativeMcuDevice;
import com.quanetia.android.biometric.device.mcu.UsbMcuDevice;

import java.util.Map;

/**
 * A generic manager for device with given type.<br/>
 * It should be singleton. <br/>
 * <br/>
 * <p>Usage example:</p>
 * <pre>
 * 1st, open a device:
 * 
 * Context context = ...
 * BiometricDeviceType deviceType = BiometricDeviceType.FP;
 * int deviceIndex = 0;
 * // init params for the device
 * Map<String, Object> params = BiometricDeviceConstants.newParams(...);
 *
 * this.mDevice = BiometricDeviceManager.getInstance().openDevice(
 *		context,
 *		deviceType,
 *		deviceIndex,
 *		params);
 *
 * 2nd, add required listener for the device:
 * BiometricEventListener listener = ...
 * BiometricDeviceManager.getInstance().addEventListener(mDevice, listener);
 * 
 * 3rd, never forget to remove listener if NOT used:
 * BiometricDeviceManager.getInstance().removeEventListener(mDevice, listener);
 * 
 * 4th, free all resources and close device before exit the application:
 * BiometricDeviceManager.getInstance().closeDevice(mDevice);
 * 
 * </pre>
 */
public final class BiometricDeviceManager {
    
    private static volatile BiometricDeviceManager sInstance = null;
    
    private BiometricDeviceManager() {
        // nothing to init.
    }
    
    /**
     * Double-checked locking. The volatile field ensures other threads see a fully built instance.
     */
    public static BiometricDeviceManager getInstance() {
        if (sInstance == null) {
            synchronized (BiometricDeviceManager.class) {
                if (sInstance == null) {
                    sInstance = new BiometricDeviceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Open a device with given type and index. Then initialize it with given initParams.
     * @param context A Context environment.
     * @param deviceType Device type used to identify which interface/category that device
     * belongs to.
     * @param deviceIndex Device index used to identify which device instance you want to open.
     * If only 1 device used, get a default one (by passing 0 value) is ok.
     * @param initParams Init parameters for that opened device.
     * Can refer to {@link BiometricDeviceConstants#newParams(int, String, int, int, int)};
     * @return Device instance. Never forget to close it before exit application.
     * @throws DeviceNotFoundException
     * @throws InvalidDeviceConfigException
     * @throws UnavailableDeviceException
     * @throws UnsupportedDeviceTypeException
     */
    public AbstractBiometricDevice openDevice(
            Context context,
            BiometricDeviceType deviceType,
            int deviceIndex,
            Map<String, Object> initParams) throws DeviceNotFoundException,
            InvalidDeviceConfigException, UnavailableDeviceException, UnsupportedDeviceTypeException {
        AbstractBiometricDevice device;
        // FP, MCU, CAMERA and IDCARD create the same device as their USB variants. PALM, like any
        // type not listed, reaches the default case and throws.
        switch (deviceType) {
        case FP_SENSOR_SERIAL:
            device = new FingerprintSensorSerial(context);
            break;
        case FP_SENSOR_USB:
        case FP:
            device = new FingerprintSensorUSB(context);
            break;
        case MCU_USB:
        case MCU:
            device = new UsbMcuDevice(context);
            break;
        case MCU_NATIVE:
            device = new NativeMcuDevice(context);
            break;
        case CAMERA_USB:
        case CAMERA:
            device = new UsbCameraDevice(context);
            break;
        case CAMERA_NATIVE:
            device = new NativeCameraDevice(context);
            break;
            
        case IDCARD_SERIAL:
            device = new SerialIDCardReader(context);
            break;
        case IDCARD_USB:
        case IDCARD:
            device = new UsbIDCardReader(context);
            break;
        default:
            throw new UnsupportedDeviceTypeException("Unsupported device type:" + deviceType);
        }
        // init() runs before open() so the device has its index and params while opening.
        device.init(deviceIndex, initParams);

        boolean ret = device.open();
        // The device is returned even when open() fails. In that case no thread is started, and
        // the caller still owns the instance and must close it.
        if (ret) {
            device.start();
        }

        return device;
    }
    
    /**
     * A null device is ignored. This manager exposes only the first two listener sets.
     */
    public void addEventListener(AbstractBiometricDevice device,
            BiometricEventListener listener) {
        if (device != null) {
            device.addEventListener(listener);
        }
    }
    
        public void removeEventListener(AbstractBiometricDevice device,
            BiometricEventListener listener) {
        if (device != null) {
            device.removeEventListener(listener);
        }
    }
        
        public void addEventListener2(AbstractBiometricDevice device,
            BiometricEventListener listener) {
        if (device != null) {
            device.addEventListener2(listener);
        }
    }
        
        public void removeEventListener2(AbstractBiometricDevice device,
            BiometricEventListener listener) {
        if (device != null) {
            device.removeEventListener2(listener);
        }
    }
        
        public void rebootDevice(AbstractBiometricDevice device) {
            if (device != null) {
                device.reboot();
            }
        }

    /**
     * For runnable devices, stop() ends the worker loop, and run() closes the device before this
     * free().
     */
    public void closeDevice(AbstractBiometricDevice device) {
        if (device != null) {
            device.stop();
            device.free();
        }
    }

}
