/*
 * Holds one card's read fields as plain bean properties, set one by one and read back with no
 * checking. The setters keep the given array references and the getters hand the same arrays back,
 * so a caller that changes a returned array changes the stored one. The card kind is derived from
 * the licence type alone.
 */
package com.quanetia.android.biometric.device.idcard;

/**
 * What an ID card reader read from a resident ID card or a foreigner's permanent-residence card:
 * the text fields, the WLT-compressed photo and the fingerprint templates.
 */
public class IDCardMetadata {
    private String name;
    private String otherName;
    private String gender;
    private String nation;
    private String birth;
    private String address;
    private String id;
    private String authority;
    private String validityTime;
    private byte[] photoData;
    /**
     * Set on its own; nothing here ties it to photoData.length, so a caller must keep the two in
     * step.
     */
    private int photoLength;
    private byte[] fpData;
    /**
     * Like photoLength, it is not checked against fpData.length.
     */
    private int fpLength;
    /**
     * The only field isPrpCard reads; null or any other value makes it return false.
     */
    private String licenseType;
    private String licenseVersion;
    private String countryCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getValidityTime() {
        return validityTime;
    }

    public void setValidityTime(String validityTime) {
        this.validityTime = validityTime;
    }

    public byte[] getPhotoData() {
        return photoData;
    }

    public void setPhotoData(byte[] photoData) {
        this.photoData = photoData;
    }

    public int getPhotoLength() {
        return photoLength;
    }

    public void setPhotoLength(int photoLength) {
        this.photoLength = photoLength;
    }

    public byte[] getFpData() {
        return fpData;
    }

    public void setFpData(byte[] fpData) {
        this.fpData = fpData;
    }

    public int getFpLength() {
        return fpLength;
    }

    public void setFpLength(int fpLength) {
        this.fpLength = fpLength;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

    public void setLicenseVersion(String licenseVersion) {
        this.licenseVersion = licenseVersion;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Only a permanent-residence card carries a licence type.
     */
    public boolean isPrpCard() {
        // Calling equals on the constant instead of on licenseType means a card with no licence
        // type gives false rather than a NullPointerException.
        return IDCardDevice.LICENSE_TYPE_FOREIGNER_PERMANENT_RESIDENCE_CARD.equals(licenseType);
    }
}
