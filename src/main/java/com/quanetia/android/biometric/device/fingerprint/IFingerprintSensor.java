/*
 * Base for the USB and serial fingerprint sensors: subclasses report one of the two type
 * constants, upload a feature to verify against, and drop it again.
 */
package com.quanetia.android.biometric.device.fingerprint;

import com.quanetia.android.biometric.device.AbstractBiometricRunnableDevice;

public abstract class IFingerprintSensor extends AbstractBiometricRunnableDevice {

	public static final int FINGERPRINT_SENSOR_TYPE_USB = 0;
	public static final int FINGERPRINT_SENSOR_TYPE_SERIAL = 1;

	public abstract int getType();

	public abstract boolean loadFeature(byte[] feature);

	public abstract void unloadFeature();
}
