package com.quanetia.android.app.ica.db.bean;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Columns every table shares: the generated id, the time of the last change and whether the row
 * was sent to the platform.
 */
public class BaseBean implements Serializable {
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_MODIFY_TIME = "modify_time";
    public static final String COLUMN_NAME_SEND_FLAG = "send_flag";

    @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = COLUMN_NAME_MODIFY_TIME)
    private long modifyTime = System.currentTimeMillis();

    @DatabaseField(columnName = COLUMN_NAME_SEND_FLAG, defaultValue = "0")
    private int sendFlag;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setSendFlag(int sendFlag) {
        this.sendFlag = sendFlag;
    }
}
