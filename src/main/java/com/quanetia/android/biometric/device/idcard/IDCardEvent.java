/*
 * Carries the result of one card-read attempt to listeners. The type field holds one of the four
 * EVENT_ codes, and samId and metadata hold the reader's SAM identifier and the card data. A
 * producer such as SerialIDCardReader clears both to null when a step fails.
 */
package com.quanetia.android.biometric.device.idcard;

import com.quanetia.android.biometric.device.BiometricDeviceType;
import com.quanetia.android.biometric.device.GenericBiometricEvent;

public class IDCardEvent extends GenericBiometricEvent {

    public static final int EVENT_READ_IDCARD_SUCCESS = 0;
    public static final int EVENT_READ_IDCARD_FAILURE = 1;
    public static final int EVENT_IDCARD_NOT_FOUND = 2;
    public static final int EVENT_IDCARD_NOT_SELECTED = 3;

    /**
     * Holds an EVENT_ code set at dispatch time, not the serial or USB transport constant from
     * IDCardDevice.
     */
    private int type;
    private String samId;

    /**
     * Null unless the read succeeded; SerialIDCardReader sets it only after readCardEx returns
     * true.
     */
    private IDCardMetadata metadata;

    public IDCardEvent() {
        super(BiometricDeviceType.IDCARD, 0);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSamId() {
        return samId;
    }

    public void setSamId(String samId) {
        this.samId = samId;
    }

    public IDCardMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(IDCardMetadata metadata) {
        this.metadata = metadata;
    }
}
