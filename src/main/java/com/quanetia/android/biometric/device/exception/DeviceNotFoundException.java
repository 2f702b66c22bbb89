/*
 * Checked exception with an optional message; both sensor classes' internalOpen methods declare it
 * as thrown.
 */
package com.quanetia.android.biometric.device.exception;

public class DeviceNotFoundException extends Exception {

	public DeviceNotFoundException() {
		super();
	}

	public DeviceNotFoundException(String message) {
		super(message);
	}
}
