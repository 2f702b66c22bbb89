/*
 * Drives a fingerprint sensor attached over USB, found by vendor 0x1b55 and product 0x0121.
 * internalOpen registers a broadcast receiver and looks up the device. If the app lacks
 * permission, it requests it and blocks on a latch for up to 10 seconds until the receiver reports
 * a grant, then creates and opens the sensor at index 0. loadFeature and doRun upload a feature
 * and then poll the verify result, dispatching the shared event on success or failure.
 * internalClose closes the sensor and unregisters the receiver, which also releases a waiting
 * latch.
 */
package com.quanetia.android.biometric.device.fingerprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.device.BiometricEventListener;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.module.fingerprint.FingerprintFactory;
import com.quanetia.android.biometric.module.fingerprint.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FingerprintSensorUSB extends IFingerprintSensor {

	private static final String TAG = FingerprintSensorUSB.class
			.getSimpleName();
	private static final boolean DEBUG = false;
	private static final int VERIFY_CODE_SUCCESS = 1;
	private static final int VERIFY_CODE_FAILURE = -99;
	private static final int VERIFY_CODE_FP_NOT_PRESSED = -106;

	/**
	 * The lock is static and separate from the serial class's lock, so USB instances serialize
	 * only among themselves.
	 */
	private static Object sLock = new Object();

	private static final int FP_SENSOR_VID = 0x1b55;
	private static final int FP_SENSOR_PID = 0x0121;
	/**
	 * The same action string builds both the PendingIntent and the receiver's filter.
	 */
	private static final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.device.action.FINGERPRINT_SENSOR_USB_PERMISSION";

	private UsbReceiver mUsbReceiver;
	private PendingIntent mPermissionIntent = null;

	private Context context;
	/**
	 * Created for each permission request and counted down either by the receiver on a grant or by
	 * unregisterReceiver.
	 */
	private CountDownLatch mWaitingLatch;
	private FingerprintSensor sensor = null;

	private FingerprintEvent event = new FingerprintEvent();
	private UsbManager mUsbManager;
	private boolean featureLoaded = false;

	public FingerprintSensorUSB(Context context) {
		super();
		this.context = context;

		// Looked up once and used to list devices and to check and request permission.
		mUsbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
	}

	@Override
	public boolean loadFeature(byte[] feature) {
		synchronized (sLock) {
			// Cleared first, so a null feature or a failed upload keeps doRun from polling.
			featureLoaded = false;

			if (feature == null) {
				return featureLoaded;
			}

			// Every sensor call in this class passes index 0 where the serial variant passes a
			// port.
			int ret = sensor.uploadFeature(0, feature);
			sensor.getVerifyResult(0);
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
		registerReceiver();

		UsbDevice device = getUsbDevice();
		Log.i(TAG, "device:" + device);
		// No permission is requested when no matching device is attached, but creation and open
		// below still run.
		if (device != null && !mUsbManager.hasPermission(device)) {
			Log.i(TAG, "No permission, do requesting...");
			mUsbManager.requestPermission(device, mPermissionIntent);
			mWaitingLatch = new CountDownLatch(1);
			try {
				// Waits until a grant counts the latch down or 10 * 1000 = 10000 ms pass. A denial
				// sends no countdown, so open proceeds only after the full timeout. An
				// interruption is printed and open continues.
				mWaitingLatch.await(10 * 1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized (sLock) {
			Map<String, Object> params = new HashMap<String, Object>();
			// The module receives the same ids that getUsbDevice matches against.
			params.put("param.key.vid", FP_SENSOR_VID);
			params.put("param.key.pid", FP_SENSOR_PID);
			sensor = FingerprintFactory.createFingerprintSensor(context,
					TransportType.USB, params);

			try {
				sensor.open(0);
				sensor.setFingerprintCaptureMode(0, 0);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
				Log.e(TAG, "Open sensor failed:" + e.getMessage());
				return false;
			}

			Log.i(TAG, "Open sensor succeeded");

			return true;
		}
	}

	@Override
	public boolean internalClose() {
		// Close errors are only printed, so the receiver is unregistered in every case and the
		// method returns true.
		synchronized (sLock) {
			try {
				sensor.close(0);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
			}
		}

		unregisterReceiver();
		return true;
	}

	@Override
	public int getType() {
		return FINGERPRINT_SENSOR_TYPE_USB;
	}

	@Override
	public long getWaitInterval() {
		return 50;
	}

	@Override
	public int doRun() {
		if (featureLoaded) {
			boolean verifyResult = false;
			synchronized (sLock) {
				int ret = sensor.getVerifyResult(0);
				if (ret == VERIFY_CODE_SUCCESS) {
					verifyResult = true;
				} else if (ret == VERIFY_CODE_FAILURE) {
					verifyResult = false;
				} else {
					// As in the serial variant, a code such as -106 returns 0 here without any
					// dispatch.
					return 0;
				}
			}

			if (mListeners != null) {
				synchronized (mListeners) {
					// The listener collection is locked for the loop after the sensor lock is
					// released.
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

	/**
	 * Returns the first attached device that matches both ids, in the map's iteration order, or
	 * null when none match or the list is null.
	 */
	private UsbDevice getUsbDevice() {
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		if (deviceList != null) {
			Collection<UsbDevice> devices = deviceList.values();
			Iterator<UsbDevice> itr = devices.iterator();
			UsbDevice d;
			while (itr.hasNext()) {
				d = itr.next();
				if ((d.getVendorId() == FP_SENSOR_VID)
						&& (d.getProductId() == FP_SENSOR_PID)) {
					return d;
				}
			}
		}
		return null;
	}

	private void registerReceiver() {
		// Guarded so that repeated opens register just one receiver and one PendingIntent.
		if (mUsbReceiver == null) {
			mPermissionIntent = PendingIntent.getBroadcast(context, 0,
					new Intent(ACTION_USB_PERMISSION), 0);
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			mUsbReceiver = new UsbReceiver();
			context.registerReceiver(mUsbReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		// Counting down first wakes an internalOpen still blocked in await before the receiver is
		// removed.
		if (mWaitingLatch != null) {
			mWaitingLatch.countDown();
			mWaitingLatch = null;
		}

		if (mUsbReceiver != null) {
			mPermissionIntent = null;
			if (context != null) {
				context.unregisterReceiver(mUsbReceiver);
			}
			mUsbReceiver = null;
		}
	}

	/**
	 * An inner class, so it reaches the outer instance's mWaitingLatch directly.
	 */
	private final class UsbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				Log.i(TAG, "Permission granted");
				// A missing extra counts as a denial, and only a grant releases the latch.
				boolean granted = intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (granted) {
					if (mWaitingLatch != null) {
						mWaitingLatch.countDown();
					}
				}
			}
		}
	};
}
