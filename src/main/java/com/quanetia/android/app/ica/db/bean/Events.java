/*
 * Maps the events table, with one row per identification attempt, linked to a person and holding a
 * date, picture, bar code, verify type and result status. The column-name constants let queries
 * refer to the same strings the annotations use. After an event row is deleted, the database
 * helper's delete_event_picture trigger passes picture to the custom SQL function _DELETE_FILE.
 */
package com.quanetia.android.app.ica.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 识别记录数据表实体类
 *
 */

@DatabaseTable(tableName = Events.TABLE_NAME)
public class Events extends BaseBean{
    public static final String TABLE_NAME = "events";

    public static final String COLUMN_NAME_EVENT_BAR_CODE = "bar_code";
    public static final String COLUMN_NAME_VERIFY_TYPE = "verify_type";
    public static final String COLUMN_NAME_EVENT_DATE = "date";
    public static final String COLUMN_NAME_EVENT_STATUS = "status";
    public static final String COLUMN_NAME_EVENT_PICTURE = "picture";

    /**
     * Verify types are 1 for fingerprint and 2 for face. No type is 0, and an unset verifyType
     * field stays 0.
     */
    public static final int VERIFY_TYPE_FP = 0x01;
    public static final int VERIFY_TYPE_FACE = 0x02;

    /**
     * Success is 0, which is also the default declared on the status column and the int default,
     * so a row saved without a status reads back as success.
     */
    public static final int IDENTIFY_STATUS_SUCCESS = 0x00;
    public static final int IDENTIFY_STATUS_FAILURE = 0x01;
    public static final int IDENTIFY_STATUS_BLACKLIST = 0x02;

    /**
     * Unlike Blacklist, this column is neither unique nor auto-created, so one person can have
     * many events and the Person must already have been saved.
     */
    @DatabaseField(columnName = "person_id",canBeNull = false,
            columnDefinition = "LONG references person(id) on delete cascade",
            foreign = true,foreignAutoRefresh = true)
    private Person person;

    @DatabaseField(columnName = COLUMN_NAME_EVENT_DATE)
    private long date;

    @DatabaseField(columnName = COLUMN_NAME_EVENT_PICTURE)
    private String picture;

    @DatabaseField(columnName = COLUMN_NAME_EVENT_BAR_CODE)
    private String barCode;

    @DatabaseField(columnName = COLUMN_NAME_VERIFY_TYPE)
    private int verifyType;

    @DatabaseField(columnName = COLUMN_NAME_EVENT_STATUS,defaultValue = "0")
    private int status;

    private boolean isSelect;

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(int verifyType) {
        this.verifyType = verifyType;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }
}
