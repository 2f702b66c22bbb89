/*
 * Maps the blacklist table. Each row marks one person by referencing person(id), and deleting that
 * person cascades to the row.
 */
package com.quanetia.android.app.ica.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 黑名单数据表实体类
 *
 */
@DatabaseTable(tableName = Blacklist.TABLE_NAME)
public class Blacklist extends BaseBean implements Serializable {
    public static final String TABLE_NAME = "blacklist";

    /**
     * The unique constraint allows one blacklist row per person, and foreignAutoCreate makes
     * ORMLite insert an unsaved Person first.
     */
    @DatabaseField(columnName = "person_id", canBeNull = false,
            unique = true,columnDefinition = "LONG references person(id) on delete cascade",
            foreign = true,foreignAutoCreate = true,foreignAutoRefresh = true)
    private Person person;

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }
}
