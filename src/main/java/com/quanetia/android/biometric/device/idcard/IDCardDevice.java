/*
 * Abstract base for identity-card readers in the runnable biometric device framework. Subclasses
 * report one of the two transport constants, supply a SAM identifier, and decode raw card photo
 * bytes to either a Bitmap or a byte array.
 */
package com.quanetia.android.biometric.device.idcard;

import android.graphics.Bitmap;

import com.quanetia.android.biometric.device.AbstractBiometricRunnableDevice;

public abstract class IDCardDevice extends AbstractBiometricRunnableDevice {

    public static final int IDCARD_DEVICE_TYPE_SERIAL = 0;
    public static final int IDCARD_DEVICE_TYPE_USB = 1;

    public static final String LICENSE_TYPE_FOREIGNER_PERMANENT_RESIDENCE_CARD = "01";

    /**
     * Package-private key under which subclasses cache the SAM identifier.
     */
    static final String SAM_ID = "samid";

    abstract public int getType();

    abstract public String getSamId();

    abstract public Bitmap decodePhoto(byte[] buffer);

    abstract public byte[] decodePhotoEx(byte[] buffer);
}
