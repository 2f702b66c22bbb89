/*
 * Checked exception with an optional message, declared as thrown by both sensor classes'
 * internalOpen methods.
 */
package com.quanetia.android.biometric.device.exception;

public class InvalidDeviceConfigException extends Exception {

	public InvalidDeviceConfigException() {
		super();
	}

	public InvalidDeviceConfigException(String message) {
		super(message);
	}
}
