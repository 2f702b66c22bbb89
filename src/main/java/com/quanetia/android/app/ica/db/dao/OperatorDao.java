/*
 * Reads and writes operator rows through the ORMLite Dao that getDao fetches from the shared
 * database helper, and selects rows by the role column. Each role lookup builds a where clause on
 * role, prepares it and runs it through the inherited query. The exists, fetch and delete variants
 * all act on the first matching row, and login adds the passwd column to the same filter. SQL
 * errors are printed and turned into false, null or a silent no-op instead of being thrown.
 */
package com.quanetia.android.app.ica.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quanetia.android.app.ica.db.bean.Operator;

import java.sql.SQLException;
import java.util.List;

/** Access the table operator */
public class OperatorDao extends BaseDao {
    public OperatorDao(Context context) {
        super(context);
    }

    /**
     * Every other method goes through this Dao, so changing the entity class here changes the
     * table that all queries hit.
     */
    @Override
    public Dao getDao() throws SQLException {
        return databaseHelper.getDao(Operator.class);
    }

    /**
     * Inserts the operator or updates the row with the same id, and returns false only when
     * ORMLite throws.
     */
    public boolean create(Operator mOperator) {
        try {
            getDao().createOrUpdate(mOperator);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when at least one row has this role. A failed query also yields false, so callers
     * cannot tell an error from an empty table.
     */
    public boolean queryRoleExist(int role) {
        boolean flag = false;
        try {
            QueryBuilder<Operator, Integer> mQueryBuilder = getDao().queryBuilder();
            Where<Operator, Integer> mWhere = mQueryBuilder.where();
            mWhere.eq("role", role);
            PreparedQuery<Operator> mPreQuery = mQueryBuilder.prepare();

            List<Operator> mOperatorList = query(mPreQuery);
            if (mOperatorList != null && mOperatorList.size() > 0) {
                flag = true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the first row with the role, or null when none match or the query fails.
     */
    public Operator queryRole(int role) {
        Operator operator = null;
        try {
            QueryBuilder<Operator, Integer> mQueryBuilder = getDao().queryBuilder();
            Where<Operator, Integer> mWhere = mQueryBuilder.where();
            mWhere.eq("role", role);
            PreparedQuery<Operator> mPreQuery = mQueryBuilder.prepare();

            List<Operator> mOperatorList = query(mPreQuery);
            if (mOperatorList != null && mOperatorList.size() > 0) {
                operator = mOperatorList.get(0);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return operator;
    }

    /**
     * Deletes only the first matching row, so if several operators share a role the others remain.
     */
    public void deleteRole(int role) {
        try {
            QueryBuilder<Operator, Integer> mQueryBuilder = getDao().queryBuilder();
            Where<Operator, Integer> mWhere = mQueryBuilder.where();
            mWhere.eq("role", role);
            PreparedQuery<Operator> mPreQuery = mQueryBuilder.prepare();

            List<Operator> mOperatorList = query(mPreQuery);
            if (mOperatorList != null && mOperatorList.size() > 0) {
                Operator mOperator = mOperatorList.get(0);
                getDao().delete(mOperator);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean queryAdminExist() {
        return queryRoleExist(2);
    }

    /**
     * Matches the role, passed as its decimal string, together with the exact passwd value. It is
     * true only when some row has both, and false on any SQL error.
     */
    public boolean login(int role, String password) {
        List<Operator> mOperatorList = null;
        try {
            QueryBuilder<Operator, Integer> mQueryBuilder = getDao().queryBuilder();
            Where<Operator, Integer> mWhere = mQueryBuilder.where();
            mWhere.eq("role", role + "").and().eq("passwd", password);
            PreparedQuery<Operator> mPreQuery = mQueryBuilder.prepare();

            mOperatorList = query(mPreQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (mOperatorList != null && mOperatorList.size() > 0);
    }

}
