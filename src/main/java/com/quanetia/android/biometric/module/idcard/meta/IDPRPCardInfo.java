package com.quanetia.android.biometric.module.idcard.meta;

/**
 * A foreigner's permanent-residence card as the reader returns it: text (256 bytes UCS-2LE:
 * English name 120, sex 2, card number 30, country code 6, Chinese name 30, valid from 16,
 * valid to 16, birth 16, card version 4, authority code 8, card type 2), photo and fingerprint.
 */
public class IDPRPCardInfo {
    /**
     * Card type letter of a permanent-residence card, and the licence type the app stores for it.
     */
    private static final String CARD_TYPE_PRP = "I";
    private static final String LICENSE_TYPE_PRP = "01";
    private static final int CARD_TYPE_OFFSET = 248;

    private String enName;
    private String sex;
    private String id;
    private String countryCode;
    private String cnName;
    private String validityTime;
    private String birth;
    private String licVer;
    private String deptCode;
    private String licType;
    private byte[] photo;
    private int photolength;
    private byte[] fpdata;
    private int fplength;

    /**
     * @return 1 for a resident ID card, 2 for a permanent-residence card, 0 for data too short
     */
    public static int CheckType(byte[] data, int len) {
        return checkType(data, len, 4);
    }

    public static int CheckTypeEx(byte[] data, int len) {
        return checkType(data, len, 6);
    }

    private static int checkType(byte[] data, int len, int head) {
        if (len < head + IDCardInfo.TEXT_LEN) {
            return 0;
        }
        return CARD_TYPE_PRP.equals(IDCardInfo.text(data, head + CARD_TYPE_OFFSET, 2)) ? 2 : 1;
    }

    public void unPacket(byte[] data, int len) {
        unPacket(data, len, false);
    }

    public void unPacketExt(byte[] data, int len) {
        unPacket(data, len, true);
    }

    private void unPacket(byte[] data, int len, boolean withFingerprint) {
        IDCardInfo.Block block = new IDCardInfo.Block(data, len, withFingerprint);
        int t = block.text;
        enName = IDCardInfo.text(data, t, 120);
        sex = IDCardInfo.sexName(IDCardInfo.text(data, t + 120, 2));
        id = IDCardInfo.text(data, t + 122, 30);
        countryCode = IDCardInfo.text(data, t + 152, 6);
        cnName = IDCardInfo.text(data, t + 158, 30);
        validityTime = IDCardInfo.date(IDCardInfo.text(data, t + 188, 16), ".") + "-"
                + IDCardInfo.date(IDCardInfo.text(data, t + 204, 16), ".");
        birth = IDCardInfo.date(IDCardInfo.text(data, t + 220, 16), "-");
        licVer = IDCardInfo.text(data, t + 236, 4);
        deptCode = IDCardInfo.text(data, t + 240, 8);
        licType = CARD_TYPE_PRP.equals(IDCardInfo.text(data, t + CARD_TYPE_OFFSET, 2)) ? LICENSE_TYPE_PRP : null;
        photo = block.photo();
        photolength = block.photoLen;
        fpdata = block.fingerprint();
        fplength = block.fpLen;
    }

    public String getCnName() {
        return cnName;
    }

    public String getEnName() {
        return enName;
    }

    public String getSex() {
        return sex;
    }

    /**
     * The card holds the country as its code only.
     */
    public String getCountry() {
        return countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getBirth() {
        return birth;
    }

    public String getId() {
        return id;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public String getValidityTime() {
        return validityTime;
    }

    public String getLicType() {
        return licType;
    }

    public String getLicVer() {
        return licVer;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public int getPhotolength() {
        return photolength;
    }

    public byte[] getFpdata() {
        return fpdata;
    }

    public int getFplength() {
        return fplength;
    }
}
