/*
 * Serves the user-info endpoints. Each static method takes the request parameters and works on
 * Person records through PersonDao, keeps each person's photo as an avatar file keyed by identity
 * number through ICAFileIOUtils, and reads or sets blacklist membership through BlacklistDao.
 * insert and update build a Person from the request, store any Base64 photo to disk, save the row,
 * then optionally add the person to the blacklist. query and queryAll go the other way, turning
 * rows and avatar files into UserInfo beans with the photo Base64-encoded, while delete and
 * deleteAll remove avatar files before rows.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.db.dao.PersonDao;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserInfoTransaction extends TransactionBase {
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_IDENTITY_NUMBER = "identitynum";
    private static final String KEY_FINGERPRINT = "fingerprint";
    private static final String KEY_IS_BLACKLIST_USER = "isblacklistuser";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_BIRTH_DATE = "birthdate";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_NATION = "nation";
    private static final String KEY_IDCARD_AUTHORITY = "idcardauthority";
    private static final String KEY_IDCARD_VALIDITY_TIME = "idcardvaliditytime"; //证件有效期
    private static final String KEY_COUNTRY_CODE = "countrycode";
    private static final String KEY_OTHER_USER_NAME = "otherusername";
    private static final String KEY_LICENSE_TYPE = "licensetype";
    private static final String KEY_LICENSE_VERSION = "licenseversion";
    private static final String URI_USER_INFO = "/smart" + "/user-info";
    /**
     * Endpoint paths join the base with a segment from TransactionBase; for example
     * "/smart/user-info" + "/query/" gives "/smart/user-info/query/", and the "all/" forms give
     * paths such as "/smart/user-info/query/all/".
     */
    public static final String URL_QUERY_USER_INFO = URI_USER_INFO + URI_QUERY;
    public static final String URL_UPDATE_USER_INFO = URI_USER_INFO + URI_UPDATE;
    public static final String URL_DELETE_USER_INFO = URI_USER_INFO + URI_DELETE;
    public static final String URL_INSERT_USER_INFO = URI_USER_INFO + URI_INSERT;
    private static final String URI_ALL = "all/";
    public static final String URL_QUERY_ALL_USER_INFO = URI_USER_INFO + URI_QUERY + URI_ALL;
    public static final String URL_DELETE_ALL_USER_INFO = URI_USER_INFO + URI_DELETE + URI_ALL;

    /**
     * Any gender value other than Person.GENDER_MALE is shown as the localized woman string.
     */
    public static final String getGenderString(Context context, int gender) {
        return gender == Person.GENDER_MALE ? context.getString(R.string.str_man) : context.getString(R.string.str_woman);
    }

    /**
     * Compares the input with the localized man string, ignoring case; anything else, including
     * null or an empty value, maps to female.
     */
    public static final int parseGenderString(Context context, String genderString) {
        String maleString = context.getString(R.string.str_man);
        return maleString.equalsIgnoreCase(genderString) ? Person.GENDER_MALE : Person.GENDER_FEMALE;
    }

    /**
     * Returns 1 or 0 rather than a boolean, which is the form kept in UserInfo.is_blacklist_user.
     */
    private static final int isUserInBlacklist(Context context, String identityNumber) {
        return BlacklistDao.isPersonInBlacklist(context, identityNumber) ? 1 : 0;
    }

    /**
     * Returns null when the identity number is missing or blank, when no row matches, or when the
     * lookup throws. The lookup itself uses the number untrimmed, and only the first matching row
     * is used.
     */
    public static UserInfo query(Context context, Map<String, String> params) {
        String identityNumber = params.get(KEY_IDENTITY_NUMBER);
        UserInfo userInfo = null;
        if (!TextUtils.isEmpty(identityNumber) && !TextUtils.isEmpty(identityNumber.trim())) {
            PersonDao dao = new PersonDao(context);
            Person person = null;
            try {
                List<Person> personList = dao.query("identity_number", identityNumber);
                if (personList != null && !personList.isEmpty()) {
                    person = personList.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (person != null) {
                userInfo = new UserInfo();
                userInfo.identity_number = person.getIdentityNumber();
                userInfo.user_name = person.getName();
                userInfo.address = person.getAddress();
                userInfo.birth_date = person.getBirthDate();
                userInfo.gender = getGenderString(context, person.getGender());
                // Blacklist membership is looked up separately on each call, not read from the
                // Person row.
                userInfo.is_blacklist_user = isUserInBlacklist(context, identityNumber);
                userInfo.idcard_authority = person.getIdcardAuthority();
                userInfo.idcard_validity_time = person.getIdcardValidityTime();
                userInfo.nation = person.getNation();
                userInfo.other_user_name = person.getOtherName();
                userInfo.license_type = person.getLicenseType();
                userInfo.license_version = person.getLicenseVersion();

                // The avatar is read from its file by identity number. If no bytes come back, the
                // photo field stays null; running out of memory while encoding also leaves it
                // null, and the rest of the bean is still returned.
                byte[] data = ICAFileIOUtils.readPersonAvatar(identityNumber);
                if (data != null && data.length > 0) {
                    try {
                        // Base64.DEFAULT breaks the output into lines, so the encoded photo
                        // contains newlines.
                        userInfo.photo = Base64.encodeToString(data, Base64.DEFAULT);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return userInfo;
    }

    /**
     * Fails only when the identity number is missing or blank or when the save throws
     * SQLException. Unlike update, this does not take the country code, other name or license
     * fields from the request, and a missing key passes null to its setter.
     */
    public static Result insert(Context context, Map<String, String> params) {
        Result result = new Result();
        String identityNumber = params.get(KEY_IDENTITY_NUMBER);
        if (!TextUtils.isEmpty(identityNumber) && !TextUtils.isEmpty(identityNumber.trim())) {
            Person person = new Person();
            person.setAddress(params.get(KEY_ADDRESS));
            person.setGender(parseGenderString(context, params.get(KEY_GENDER)));
            person.setBirthDate(params.get(KEY_BIRTH_DATE));
            person.setIdcardAuthority(params.get(KEY_IDCARD_AUTHORITY));
            person.setIdentityNumber(identityNumber);
            person.setIdcardValidityTime(params.get(KEY_IDCARD_VALIDITY_TIME));
            person.setNation(params.get(KEY_NATION));
            person.setName(params.get(KEY_USER_NAME));
            String photoData = params.get(KEY_PHOTO);
            if (!TextUtils.isEmpty(photoData) && !TextUtils.isEmpty(photoData.trim())) {
                try {
                    // The avatar path is set on the Person before decoding, so it is stored even
                    // when the Base64 can't be decoded or the write fails; those errors are
                    // printed and the save still goes ahead.
                    String avatarPath = ICAFileIOUtils.buildPersonAvatarPath(identityNumber);
                    person.setPhoto(avatarPath);

                    byte[] avatarData = null;
                    try {
                        avatarData = Base64.decode(photoData, Base64.DEFAULT);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    if (avatarData != null && avatarData.length > 0) {
                        ICAFileIOUtils.writeImageBytes(avatarPath, avatarData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            try {
                // Only this save decides the result; the blacklist step below can't change it.
                new PersonDao(context).getDao().createOrUpdate(person);
                result.success();
            } catch (SQLException e) {
                result.fail();
                e.printStackTrace();
            }

            // Runs even when the save failed. Only a value that parses to exactly 1 adds the
            // person; 0, a missing key or non-numeric text leaves the blacklist unchanged, and the
            // parse error is printed.
            String strIsBlacklistUser = params.get(KEY_IS_BLACKLIST_USER);
            try {
                if (Integer.parseInt(strIsBlacklistUser) == 1) {
                    BlacklistDao.insert(context, person);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result.fail();
        }
        return result;
    }

    /**
     * Overwrites every stored field with the request's values, so a field left out of the request
     * passes null to its setter. Fails only for a blank identity number or a SQLException from the
     * update.
     */
    public static Result update(Context context, Map<String, String> params) {
        Result result = new Result();
        String identityNumber = params.get(KEY_IDENTITY_NUMBER);
        if (!TextUtils.isEmpty(identityNumber) && !TextUtils.isEmpty(identityNumber.trim())) {
            Person person = new Person();
            person.setAddress(params.get(KEY_ADDRESS));
            person.setGender(parseGenderString(context, params.get(KEY_GENDER)));
            person.setBirthDate(params.get(KEY_BIRTH_DATE));
            person.setIdcardAuthority(params.get(KEY_IDCARD_AUTHORITY));
            person.setIdentityNumber(identityNumber);
            person.setIdcardValidityTime(params.get(KEY_IDCARD_VALIDITY_TIME));
            person.setNation(params.get(KEY_NATION));
            person.setCountryCode(params.get(KEY_COUNTRY_CODE));
            person.setName(params.get(KEY_USER_NAME));
            person.setOtherName(params.get(KEY_OTHER_USER_NAME));
            person.setLicenseType(params.get(KEY_LICENSE_TYPE));
            person.setLicenseVersion(params.get(KEY_LICENSE_VERSION));

            String photoData = params.get(KEY_PHOTO);
            if (!TextUtils.isEmpty(photoData) && !TextUtils.isEmpty(photoData.trim())) {
                try {
                    String avatarPath = ICAFileIOUtils.buildPersonAvatarPath(identityNumber);
                    person.setPhoto(avatarPath);

                    byte[] avatarData = null;
                    try {
                        avatarData = Base64.decode(photoData, Base64.DEFAULT);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    if (avatarData != null && avatarData.length > 0) {
                        ICAFileIOUtils.writeImageBytes(avatarPath, avatarData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // The stored row's id is copied so the update targets that row; when no row has this
            // identity number, the new Person keeps the id it was created with.
            Person stored = PersonDao.queryByIdentityNumber(context, identityNumber);
            if (stored != null) {
                person.setId(stored.getId());
            }
            try {
                new PersonDao(context).update(person);
                result.success();
            } catch (SQLException e) {
                result.fail();
                e.printStackTrace();
            }

            // Same rule as in insert: only exactly 1 adds the person to the blacklist, and errors
            // here leave the result as it is.
            String strIsBlacklistUser = params.get(KEY_IS_BLACKLIST_USER);
            try {
                if (Integer.parseInt(strIsBlacklistUser) == 1) {
                    BlacklistDao.insert(context, person);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result.fail();
        }
        return result;
    }

    /**
     * The avatar file is removed before the row, so a failed row delete still leaves the person
     * without a photo file.
     */
    public static Result delete(Context context, Map<String, String> params) {
        Result result = new Result();
        String identityNumber = params.get(KEY_IDENTITY_NUMBER);
        if (!TextUtils.isEmpty(identityNumber) && !TextUtils.isEmpty(identityNumber.trim())) {
            ICAFileIOUtils.deletePersonAvatar(identityNumber);
            try {
                new PersonDao(context).delete("identity_number", identityNumber);
                result.success();
            } catch (SQLException e) {
                result.fail();
                e.printStackTrace();
            }
        } else {
            result.fail();
        }
        return result;
    }

    /**
     * Always reports success, because a failed query or delete is only printed. When the query
     * fails or finds no rows, nothing is removed; otherwise each person's avatar is deleted before
     * all rows go at once.
     */
    public static Result deleteAll(Context context, Map<String, String> params) {
        Result result = new Result();
        result.success();
        PersonDao dao = new PersonDao(context);
        List<Person> personList = null;
        try {
            personList = dao.queryAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (personList != null && !personList.isEmpty()) {
            for (Person person : personList) {
                ICAFileIOUtils.deletePersonAvatar(person.getIdentityNumber());
            }

            try {
                dao.deleteAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * rows is never null: it is an empty list when the query fails or finds nobody. Each row fills
     * fewer fields than query does, leaving the other name and license fields null, and each
     * person costs one blacklist lookup and one avatar read.
     */
    public static UserInfos queryAll(Context context, Map<String, String> params) {
        UserInfos userInfos = new UserInfos();
        userInfos.rows = new ArrayList<>();
        List<Person> personList = null;
        try {
            personList = new PersonDao(context).queryAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (personList == null || personList.isEmpty()) {
            // do nothing
        } else {
            for (Person person : personList) {
                UserInfo userInfo = new UserInfo();
                userInfo.identity_number = person.getIdentityNumber();
                userInfo.user_name = person.getName();
                userInfo.address = person.getAddress();
                userInfo.birth_date = person.getBirthDate();
                userInfo.gender = getGenderString(context, person.getGender());
                userInfo.is_blacklist_user = isUserInBlacklist(context, person.getIdentityNumber());
                userInfo.idcard_authority = person.getIdcardAuthority();
                userInfo.idcard_validity_time = person.getIdcardValidityTime();
                userInfo.nation = person.getNation();

                byte[] data = ICAFileIOUtils.readPersonAvatar(person.getIdentityNumber());
                if (data != null && data.length > 0) {
                    try {
                        userInfo.photo = Base64.encodeToString(data, Base64.DEFAULT);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }

                userInfos.rows.add(userInfo);
            }
        }

        return userInfos;
    }

    /**
     * Response bean for one person: is_blacklist_user holds 1 or 0, and photo holds Base64 text
     * with line breaks, or null when there is no avatar.
     */
    public static class UserInfo {
        String user_name;
        String identity_number;
        String fingerprint;
        int is_blacklist_user;
        String photo;
        String address;
        String birth_date;
        String gender;
        String nation;
        String idcard_authority;
        String idcard_validity_time;
        String other_user_name;
        String license_type;
        String license_version;
    }

    /**
     * Wraps the list of users returned by queryAll.
     */
    public static class UserInfos {
        List<UserInfo> rows;
    }
}
