/*
 * Creates a fingerprint sensor through the shared BiometricFactory lookup, keyed by
 * FingerprintSensor's canonical class name, and casts the result.
 */
package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public final class FingerprintFactory extends BiometricFactory {

    public static FingerprintSensor createFingerprintSensor(Context context, TransportType type, Map<String, Object> params) {
        // Any non-null result of another type makes the cast throw ClassCastException.
        return (FingerprintSensor) createBiometricDevice(FingerprintSensor.class.getCanonicalName(), context, type, params);
    }
}
