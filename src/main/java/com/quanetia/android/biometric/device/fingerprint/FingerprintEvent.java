/*
 * Carries one fingerprint sensor result as a biometric event of type FP: an image buffer with its
 * width and height, plus a verify result. The serial and USB sensors each reuse one instance and
 * set only its verify result before handing it to listeners.
 */
package com.quanetia.android.biometric.device.fingerprint;

import com.quanetia.android.biometric.device.BiometricDeviceType;
import com.quanetia.android.biometric.device.GenericBiometricEvent;

public class FingerprintEvent extends GenericBiometricEvent {

	public static int VERIFY_RESULT_SUCCESS = 1;
	public static int VERIFY_RESULT_FAILURE = 0;

	private int width;
	private int height;
	private byte[] imageBuf;
	private int verifyResult;

	/**
	 * Leaves the image buffer null and both sizes zero; this is the form the sensors' shared
	 * events use.
	 */
	public FingerprintEvent() {
		super(BiometricDeviceType.FP, 0);
	}

	public FingerprintEvent(byte[] imageBuf, int width, int height) {
		super(BiometricDeviceType.FP, 0);
		this.width = width;
		this.height = height;
		// Allocates width * height bytes; for example, 256 x 360 gives 92160. The given image is
		// copied in.
		this.imageBuf = new byte[width * height];
		// A shorter input leaves trailing zeros, and a longer one is cut at width * height bytes.
		if (imageBuf != null) {
			System.arraycopy(imageBuf, 0, this.imageBuf, 0, Math.min(imageBuf.length, this.imageBuf.length));
		}
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public byte[] getImageBuf() {
		return imageBuf;
	}

	/**
	 * Fills the existing buffer in place rather than replacing it, so that buffer must be at least
	 * imgBuf.length long.
	 */
	public void setImageBuf(byte[] imgBuf) {
		System.arraycopy(imgBuf, 0, imageBuf, 0, imgBuf.length);
	}

	public int getVerifyResult() {
		return verifyResult;
	}

	/**
	 * The sensors pass VERIFY_RESULT_SUCCESS or VERIFY_RESULT_FAILURE.
	 */
	public void setVerifyResult(int verifyResult) {
		this.verifyResult = verifyResult;
	}
}
