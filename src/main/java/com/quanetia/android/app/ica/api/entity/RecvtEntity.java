/*
 * A write-only record: callers fill it through setters, and because it has no getters its data is
 * read only by serializing its fields. Renaming a field or changing its type therefore changes the
 * data that is sent.
 */
package com.quanetia.android.app.ica.api.entity;

/**
 * One event as the platform's rtlog upload takes it; the field names are its JSON keys.
 */
public class RecvtEntity {
    /**
     * The index is kept as a string, so the caller picks its text form.
     */
    private String logIndex;
    private String verifyDate;
    /**
     * Status and type are plain ints, and the callers that fill them decide what their values
     * mean.
     */
    private int verifyStatus;
    private int verifyType;
    /**
     * The verification picture and the ID photo are both strings, so any image has to be encoded
     * as text before it is set.
     */
    private String verifyPicture;
    private String identityNumber;
    private String name;
    private String photo;
    private String gender;
    private String nation;
    /**
     * The dates and validity are plain strings, and no format is checked here.
     */
    private String birthDate;
    private String address;
    private String authority;
    private String validityTime;
    private String devSn;

    public void setLogIndex(String logIndex) {
        this.logIndex = logIndex;
    }

    public void setVerifyDate(String verifyDate) {
        this.verifyDate = verifyDate;
    }

    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public void setVerifyType(int verifyType) {
        this.verifyType = verifyType;
    }

    public void setVerifyPicture(String verifyPicture) {
        this.verifyPicture = verifyPicture;
    }

    public void setIdentityNumber(String identityNumber) {
        this.identityNumber = identityNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public void setValidityTime(String validityTime) {
        this.validityTime = validityTime;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }
}
