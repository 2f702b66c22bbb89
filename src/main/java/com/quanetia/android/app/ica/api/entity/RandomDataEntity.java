package com.quanetia.android.app.ica.api.entity;

/**
 * Data of the CA server's getRandomNumber reply: the serial of the authentication to run.
 */
public class RandomDataEntity {
    private String businessSerial;

    public String getBusinessSerial() {
        return businessSerial;
    }
}
