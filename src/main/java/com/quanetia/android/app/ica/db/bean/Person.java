/*
 * Maps the person table, with one row per identity document, looked up by its unique identity
 * number. The createNew(IDCardMetadata) method copies a card reading into a new, unsaved Person
 * and Base64-encodes any fingerprint data, while createNew(String,String) builds a Person with
 * only a number and a name. Both return null instead of throwing when required input is missing.
 * Blacklist and Events point at rows here through person(id) with cascading delete. The
 * other_name, license_type, license_version and country_code names also appear as literals in the
 * helper's ALTER TABLE statements, so renaming a constant here would not update those.
 */
package com.quanetia.android.app.ica.db.bean;

import android.text.TextUtils;
import android.util.Base64;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;

/**
 * 用户数据表实体类
 *
 */
@DatabaseTable(tableName = Person.TABLE_NAME)
public class Person extends BaseBean{
    public static final String TABLE_NAME = "person";
    /**
     * createNew maps only "女" to GENDER_FEMALE. Any other value, including null, becomes
     * GENDER_MALE, which is also the int default.
     */
    public static final int GENDER_MALE = 0x00;
    public static final int GENDER_FEMALE = 0x01;

    /**
     * The person_id string is not mapped to any field in this class. Blacklist and Events use the
     * same name for the column that references person(id).
     */
    public static final String COLUMN_NAME_PERSON_ID = "person_id";
    public static final String COLUMN_NAME_PERSON_NAME = "name";
    public static final String COLUMN_NAME_PERSON_OTHER_NAME = "other_name";
    public static final String COLUMN_NAME_PERSON_GENDER = "gender";
    public static final String COLUMN_NAME_PERSON_NATIONALITY = "nation";
    public static final String COLUMN_NAME_PERSON_COUNTRY_CODE = "country_code";
    public static final String COLUMN_NAME_PERSON_BIRTH_DATE = "birth_date";
    public static final String COLUMN_NAME_PERSON_IDCARD_VALIDITY_TIME = "idcard_validity_time";
    public static final String COLUMN_NAME_PERSON_IDCARD_AUTHORITY = "idcard_authority";
    public static final String COLUMN_NAME_PERSON_LICENSE_TYPE = "license_type";
    public static final String COLUMN_NAME_PERSON_LICENSE_VERSION = "license_version";
    public static final String COLUMN_NAME_PERSON_IDENTITY_NUMBER = "identity_number";
    public static final String COLUMN_NAME_PERSON_ADDRESS = "address";
    public static final String COLUMN_NAME_PERSON_PHOTO = "photo";
    public static final String COLUMN_NAME_PERSON_FINGERPRINT = "fingerprint";

    /**
     * Name and identity number are the only NOT NULL columns.
     */
    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_NAME,canBeNull = false)
    private String name;

    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_OTHER_NAME,canBeNull = true)
    private String otherName;

    /**
     * Being unique, a second Person with the same identity number is rejected by the database.
     */
    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_IDENTITY_NUMBER,canBeNull = false,unique = true)
    private String identityNumber;

    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_ADDRESS,canBeNull = true)
    private String address;

    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_IDCARD_AUTHORITY,canBeNull = true)
    private String idcardAuthority;

    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_IDCARD_VALIDITY_TIME,canBeNull = true)
    private String idcardValidityTime;

    /**
     * These default to "0" here and in the ALTER TABLE statements that add them, so upgraded and
     * newly created tables behave the same.
     */
    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_LICENSE_TYPE,canBeNull = true,defaultValue = "0")
    private String licenseType;

    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_LICENSE_VERSION,canBeNull = true,defaultValue = "0")
    private String licenseVersion;

    /**
     * Holds GENDER_MALE or GENDER_FEMALE as set by createNew, though setGender accepts any int.
     */
    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_GENDER,canBeNull = true)
    private int gender;

    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_NATIONALITY,canBeNull = true)
    private String nation;

    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_COUNTRY_CODE,canBeNull = true,defaultValue = "0")
    private String countryCode;//证件国家代码

    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_BIRTH_DATE,canBeNull = true)
    private String birthDate;

    /**
     * After a person row is deleted, the delete_person_photo trigger passes this value to the
     * custom SQL function _DELETE_FILE.
     */
    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_PHOTO,canBeNull = true)
    private String photo;

    /**
     * Holds Base64 text made with Base64.DEFAULT, which breaks lines every 76 characters, so
     * compare decoded bytes rather than strings.
     */
    @DatabaseField(columnName = Person.COLUMN_NAME_PERSON_FINGERPRINT,canBeNull = true)
    private String fingerprint;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getBirthDate() {
        return birthDate;
    }

    /**
     * Builds an eight-character date from characters 0 to 3, 5 to 6 and 8 to 9 of birthDate,
     * skipping separators at positions 4 and 7. For example, "1990-05-17" gives "19900517". A null
     * birthDate throws NullPointerException, and one shorter than 10 characters throws
     * StringIndexOutOfBoundsException.
     */
    public String getBirthday() {
        return new StringBuffer().append(birthDate.substring(0,4))
                .append(birthDate.substring(5,7))
                .append(birthDate.substring(8,10))
                .toString();
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdcardValidityTime() {
        return idcardValidityTime;
    }

    public void setIdcardValidityTime(String idcardValidityTime) {
        this.idcardValidityTime = idcardValidityTime;
    }

    public String getIdcardAuthority() {
        return idcardAuthority;
    }

    public void setIdcardAuthority(String idcardAuthority) {
        this.idcardAuthority = idcardAuthority;
    }

    public String getIdentityNumber() {
        return identityNumber;
    }

    public void setIdentityNumber(String identityNumber) {
        this.identityNumber = identityNumber;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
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

    /**
     * Returns null when idCardInfo is null or its id is empty. Otherwise every text field is
     * copied as the card reports it, nulls included.
     */
    public static Person createNew(IDCardMetadata idCardInfo){
        Person person = null;
        if (idCardInfo!=null && !TextUtils.isEmpty(idCardInfo.getId())){
            person = new Person();

            person.setName(idCardInfo.getName());
            person.setIdentityNumber(idCardInfo.getId());
            person.setAddress(idCardInfo.getAddress());
            person.setBirthDate(idCardInfo.getBirth());
            person.setGender(("女".equals(idCardInfo.getGender()))?GENDER_FEMALE:GENDER_MALE);
            person.setIdcardAuthority(idCardInfo.getAuthority());
            person.setIdcardValidityTime(idCardInfo.getValidityTime());
            person.setNation(idCardInfo.getNation());
            person.setCountryCode(idCardInfo.getCountryCode());
            person.setOtherName(idCardInfo.getOtherName());
            person.setLicenseType(idCardInfo.getLicenseType());
            person.setLicenseVersion(idCardInfo.getLicenseVersion());

            // Fingerprint data is read only when the card reports a positive length. The whole
            // array from getFpData() is encoded, not a slice of getFpLength() bytes.
            if (idCardInfo.getFpLength() > 0){
                //读取指纹信息
                try {
                    // An OutOfMemoryError during encoding is caught below, and the Person is still
                    // returned with fingerprint left null.
                    person.setFingerprint(Base64.encodeToString(idCardInfo.getFpData(),Base64.DEFAULT));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
        return person;
    }

    /**
     * Returns null unless both idNumber and name are non-empty, which matches the two NOT NULL
     * columns. Every other field keeps its default, so gender is GENDER_MALE.
     */
    public static Person createNew(String idNumber,String name){
        Person person = null;
        if (!TextUtils.isEmpty(idNumber) && !TextUtils.isEmpty(name)){
            person = new Person();
            person.setIdentityNumber(idNumber);
            person.setName(name);
        }
        return person;
    }

    @Override
    public String toString() {
        // Every mapped field is printed, the full Base64 fingerprint included, so the result can
        // be very long.
        return "Person{" +
                "identityNumber='" + identityNumber + '\'' +
                ", name='" + name + '\'' +
                ", otherName='" + otherName + '\'' +
                ", gender=" + gender +
                ", nation='" + nation + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", photo='" + photo + '\'' +
                ", birthDate='" + birthDate + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", address='" + address + '\'' +
                ", idcardValidityTime='" + idcardValidityTime + '\'' +
                ", idcardAuthority='" + idcardAuthority + '\'' +
                ", licenseType='" + licenseType + '\'' +
                ", licenseVersion='" + licenseVersion + '\'' +
                '}';
    }
}
