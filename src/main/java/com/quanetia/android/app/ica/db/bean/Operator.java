/*
 * Maps one row of the operator table through ORMLite, adding name, role and password columns to
 * the id, modify-time and send-flag columns it inherits from BaseBean.
 */
package com.quanetia.android.app.ica.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 操作员数据表实体类: role 0 operator, 1 super user, 2 administrator
 */
@DatabaseTable(tableName = Operator.TABLE_NAME)
public class Operator extends BaseBean {
    public static final String TABLE_NAME = "operator";

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * The role is stored as a plain int, and no range is enforced here.
     */
    @DatabaseField(columnName = "role")
    private int role;

    @DatabaseField(columnName = "passwd")
    private String passwd;

    public void setName(String name) {
        this.name = name;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }
}
