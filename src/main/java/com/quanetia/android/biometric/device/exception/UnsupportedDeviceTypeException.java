/*
 * Checked exception with an optional message, built through either of its two constructors.
 */
package com.quanetia.android.biometric.device.exception;

public class UnsupportedDeviceTypeException extends Exception {

	public UnsupportedDeviceTypeException() {
		super();
	}

	public UnsupportedDeviceTypeException(String message) {
		super(message);
	}
}
