/*
 * Builds biometric device objects by reflection from a class name and keeps each one in a
 * concurrent map under its device id. Lookups return the registered object, and destroy() removes
 * it from the map before closing its transport.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the biometric modules by class name and keeps the live ones by device id.
 */
public class BiometricFactory {
    private static final Map<String, BiometricDevice> sDevices = new ConcurrentHashMap<>();

    public static BiometricDevice createBiometricDevice(String className, Context context, TransportType type, Map<String, Object> params) {
        try {
            // The class must have a public constructor taking (Context, TransportType, Map).
            BiometricDevice device = (BiometricDevice) Class.forName(className)
                    .getConstructor(Context.class, TransportType.class, Map.class)
                    .newInstance(context, type, params);
            // A device with an id already in the map replaces the earlier entry.
            sDevices.put(device.getDeviceId(), device);
            return device;
        } catch (ReflectiveOperationException e) {
            LogHelper.e("create " + className + " failed: " + e);
            // Any reflective failure, including an exception thrown by the constructor, is logged
            // and reported as null.
            return null;
        }
    }

    public static BiometricDevice getExistingBiometricDevice(String devId) {
        // ConcurrentHashMap rejects null keys, so a null id is answered before the lookup.
        return devId == null ? null : sDevices.get(devId);
    }

    public static void destroy(BiometricDevice device) {
        if (device != null) {
            sDevices.remove(device.getDeviceId());
            device.destroy();
        }
    }
}
