/*
 * Checked exception with an optional message; the serial and USB internalOpen methods declare it.
 */
package com.quanetia.android.biometric.device.exception;

public class UnavailableDeviceException extends Exception {

	public UnavailableDeviceException() {
		super();
	}

	public UnavailableDeviceException(String message) {
		super(message);
	}
}
