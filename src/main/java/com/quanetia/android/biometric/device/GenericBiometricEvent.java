/*
 * Carries the device type and index an event refers to; both are set once in the constructor and
 * have no setters.
 */
package com.quanetia.android.biometric.device;

public class GenericBiometricEvent {

    private BiometricDeviceType mType;
    private int mDeviceIndex;

    public GenericBiometricEvent(BiometricDeviceType type, int deviceIndex) {
        mType = type;
        mDeviceIndex = deviceIndex;
    }

    public BiometricDeviceType getDeviceType() {
        return mType;
    }

    public int getDeviceIndex() {
        return mDeviceIndex;
    }

}
