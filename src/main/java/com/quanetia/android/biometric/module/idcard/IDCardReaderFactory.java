/*
 * Creates IDCardReader instances through BiometricFactory by passing this class's canonical name,
 * and looks up already-created devices by id.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public final class IDCardReaderFactory extends BiometricFactory {
    public static IDCardReader createIDCardReader(Context context, TransportType type, Map<String, Object> params) {
        return (IDCardReader)createBiometricDevice(IDCardReader.class.getCanonicalName(), context, type, params);
    }

    /**
     * The cast throws ClassCastException if the id maps to a device of another type.
     */
    public static IDCardReader getExistingIDCardReader(String devId){
        return (IDCardReader)getExistingBiometricDevice(devId);
    }
}
