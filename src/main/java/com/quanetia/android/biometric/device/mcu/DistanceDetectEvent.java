/*
 * Carries a two-byte MCU distance status as an event of device type MCU with index 0.
 */
package com.quanetia.android.biometric.device.mcu;

import com.quanetia.android.biometric.device.BiometricDeviceType;
import com.quanetia.android.biometric.device.GenericBiometricEvent;

public class DistanceDetectEvent extends GenericBiometricEvent {

    private byte[] status = new byte[2];

    public DistanceDetectEvent() {
        super(BiometricDeviceType.MCU, 0);
    }

    public byte[] getStatus() {
        return status;
    }

    /**
     * Copies into the existing two-byte array in place, so at most two bytes fit. Shorter input
     * overwrites only the leading bytes.
     */
    public void setStatus(byte[] status) {
        if (status != null) {
            System.arraycopy(status, 0, this.status, 0, status.length);
        }
    }
}
