/*
 * Drives a fingerprint sensor over a serial port through the FingerprintSensor module.
 * internalOpen reads port, power, baudrate, wait_timeout and gpio from the device parameters, then
 * creates and opens the sensor. internalClose closes the sensor and destroys it. After loadFeature
 * uploads a feature, each doRun polls the sensor's verify result, and on a success or failure code
 * it hands the shared event to every listener. Every sensor call here holds the class-wide sLock,
 * so two instances never call the module at the same time.
 */
package com.quanetia.android.biometric.device.fingerprint;

import android.content.Context;
import android.util.Log;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.device.BiometricEventListener;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.module.fingerprint.FingerprintFactory;
import com.quanetia.android.biometric.module.fingerprint.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import java.util.HashMap;
import java.util.Map;

public class FingerprintSensorSerial extends IFingerprintSensor {

	private static final String TAG = FingerprintSensorSerial.class
			.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * These are codes from uploadFeature and getVerifyResult; in doRun, any code other than
	 * success or failure returns without notifying anyone.
	 */
	private static final int VERIFY_CODE_SUCCESS = 1;
	private static final int VERIFY_CODE_FAILURE = -99;
	private static final int VERIFY_CODE_FP_NOT_PRESSED = -106;

	/**
	 * The lock is static, so one lock is shared by every instance of this class.
	 */
	private static Object sLock = new Object();

	private FingerprintSensor sensor = null;
	/**
	 * The port number read from the "port" parameter in internalOpen and passed to every sensor
	 * call.
	 */
	private int fpPort = 0;
	/**
	 * A single event reused for every dispatch, so all listeners receive the same object.
	 */
	private FingerprintEvent event = new FingerprintEvent();
	private Context context;

	private boolean featureLoaded = false;

	public FingerprintSensorSerial(Context context) {
		super();
		this.context = context;
	}

	@Override
	public boolean loadFeature(byte[] feature) {
		synchronized (sLock) {
			// Cleared first, so a null feature or a failed upload leaves doRun idle.
			featureLoaded = false;

			if (feature == null) {
				return featureLoaded;
			}

			int ret = sensor.uploadFeature(fpPort, feature);
			// The verify result is polled once right after the upload and its value is ignored;
			// only the upload code decides featureLoaded.
			sensor.getVerifyResult(fpPort);
			featureLoaded = ret == VERIFY_CODE_SUCCESS;
		}

		return featureLoaded;
	}

	@Override
	public void unloadFeature() {
		synchronized (sLock) {
			featureLoaded = false;
		}
	}

	@Override
	public boolean internalOpen() throws UnavailableDeviceException,
			DeviceNotFoundException, InvalidDeviceConfigException {
		synchronized (sLock) {

			fpPort = getIntegerParamValue("port", mParams);
			String power = getStringParamValue("power", mParams);
			int baudrate = getIntegerParamValue("baudrate", mParams);
			int waitTimeout = getIntegerParamValue("wait_timeout",
					mParams);

			int gpio = getIntegerParamValue("gpio", mParams);

			// The values are copied from the parameters above under the keys the module reads.
			Map<String, Object> fpParams = new HashMap<String, Object>();
			fpParams.put("param.key.baudrate", baudrate);
			fpParams.put("param.key.powerstr", power);
			fpParams.put("param.key.wainon", waitTimeout);
			fpParams.put("param.key.gpio", gpio);
			sensor = FingerprintFactory.createFingerprintSensor(context,
					TransportType.SERIALPORT, fpParams);

			try {
				sensor.open(fpPort);
				// Capture mode 0 is set right after opening; an exception from either call lands
				// in the catch below.
				sensor.setFingerprintCaptureMode(fpPort, 0);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
				Log.e(TAG, "Open sensor failed:" + e.getMessage());
				// The port and the sensor are released again.
				internalClose();
				return false;
			}

			Log.i(TAG, "Open sensor succeeded");

			return true;
		}
	}

	@Override
	public boolean internalClose() {
		// Java monitors are re-entrant, so internalOpen can call this while it already holds
		// sLock.
		synchronized (sLock) {
			try {
				sensor.close(fpPort);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
			}

			// This runs even when close throws, so the sensor is handed back to the factory in
			// either case.
			FingerprintFactory.destroy(sensor);
		}

		return true;
	}

	@Override
	public int getType() {
		return FINGERPRINT_SENSOR_TYPE_SERIAL;
	}

	@Override
	public long getWaitInterval() {
		return 50;
	}

	@Override
	public int doRun() {
		// Nothing happens until a feature is loaded; the method returns 0 on every path.
		if (featureLoaded) {
			boolean verifyResult = false;
			synchronized (sLock) {
				int ret = sensor.getVerifyResult(fpPort);
				if (ret == VERIFY_CODE_SUCCESS) {
					verifyResult = true;
				} else if (ret == VERIFY_CODE_FAILURE) {
					verifyResult = false;
				} else {
					// For example, a code of -106 (VERIFY_CODE_FP_NOT_PRESSED) returns here and no
					// listener is called.
					return 0;
				}
			}

			if (mListeners != null) {
				// The listener collection is locked during the loop; the sensor lock has already
				// been released.
				synchronized (mListeners) {
					for (BiometricEventListener listener : mListeners) {
						event.setVerifyResult(verifyResult ? FingerprintEvent.VERIFY_RESULT_SUCCESS
								: FingerprintEvent.VERIFY_RESULT_FAILURE);
						listener.onEventDispatched(event);
					}
				}
			}
		}

		return 0;
	}
}
