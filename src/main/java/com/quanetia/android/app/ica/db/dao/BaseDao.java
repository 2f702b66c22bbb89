/*
 * Generic ORMLite data-access base: subclasses supply the typed Dao through getDao(), and every
 * helper here runs its query, insert, update or delete through it. Write methods that change at
 * least one row then call notifyContentChanged, which passes the table name and an operation code
 * to each registered ContentObserver. The observer set is static, so one registration receives
 * changes from every BaseDao subclass and instance, and all access to it locks on the set itself.
 */
package com.quanetia.android.app.ica.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quanetia.android.app.ica.db.OrmLiteDatabaseHelper;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseDao<T, ID> {

    /**
     * Operation codes passed to ContentObserver.onChange; insert sends INSERT, update sends UPDATE
     * and each delete variant sends DELETE.
     */
    public static final int INSERT = 0;
    public static final int UPDATE = 1;
    public static final int DELETE = 2;

    /**
     * ORMLite helper obtained from the context in the constructor; subclasses call it in getDao()
     * to get their table's Dao.
     */
    protected OrmLiteDatabaseHelper databaseHelper;

    public BaseDao(Context context) {
        databaseHelper = OrmLiteDatabaseHelper.getHelper(context);
    }

    public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
        return getDao().query(preparedQuery);
    }

    /**
     * Builds a single equality condition on one column and hands the prepared query to
     * query(PreparedQuery).
     */
    public List<T> query(String fieldName, String fieldValue) throws SQLException {
        QueryBuilder<T, ID> queryBuilder = getDao().queryBuilder();
        Where<T, ID> where = queryBuilder.where();
        where.eq(fieldName, fieldValue);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    public List<T> query(String[] fieldNames, String[] fieldValues) throws SQLException {
        // Names and values are paired by index, so a length mismatch is rejected with SQLException
        // before any builder is created; each pair adds one eq clause.
        if (fieldNames.length != fieldValues.length) {
            throw new SQLException("Invalid column names or values");
        }
        QueryBuilder<T, ID> queryBuilder = getDao().queryBuilder();
        Where<T, ID> where = queryBuilder.where();
        for (int i = 0; i < fieldNames.length; i++) {
            where.eq(fieldNames[i], fieldValues[i]);
        }
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    public List<T> queryAll() throws SQLException {
        return getDao().queryForAll();
    }

    /**
     * Returns ORMLite's affected-row count; observers are told only when it is above zero, so a
     * create that touches no row sends nothing.
     */
    public int insert(T entity) throws SQLException {
        int ret = getDao().create(entity);
        if (ret > 0) {
            notifyContentChanged(INSERT);
        }
        return ret;
    }

    public int update(T entity) throws SQLException {
        int ret = getDao().update(entity);
        if (ret > 0) {
            notifyContentChanged(UPDATE);
        }
        return ret;
    }

    public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
        int ret = getDao().delete(preparedDelete);
        if (ret > 0) {
            notifyContentChanged(DELETE);
        }
        return ret;
    }

    public int delete(T entity) throws SQLException {
        int ret = getDao().delete(entity);
        if (ret > 0) {
            notifyContentChanged(DELETE);
        }
        return ret;
    }

    /**
     * A list delete sends a single DELETE notification for the whole batch, not one per entity.
     */
    public int delete(List<T> lst) throws SQLException {
        int ret = getDao().delete(lst);
        if (ret > 0) {
            notifyContentChanged(DELETE);
        }
        return ret;
    }

    /**
     * Same shape as query(String, String) but on a DeleteBuilder, so it removes every row whose
     * column equals the value and notifies once.
     */
    public int delete(String fieldName, String fieldValue) throws SQLException {

        DeleteBuilder<T, ID> builder = getDao().deleteBuilder();
        Where<T, ID> where = builder.where();
        where.eq(fieldName, fieldValue);
        PreparedDelete<T> preparedDelete = builder.prepare();
        int ret = getDao().delete(preparedDelete);
        if (ret > 0) {
            notifyContentChanged(DELETE);
        }
        return ret;
    }

    public int delete(String[] fieldNames, String[] fieldValues) throws SQLException {

        if (fieldNames.length != fieldValues.length) {
            throw new SQLException("Invalid column names or values");
        }

        DeleteBuilder<T, ID> builder = getDao().deleteBuilder();
        Where<T, ID> where = builder.where();
        for (int i = 0; i < fieldNames.length; i++) {
            where.eq(fieldNames[i], fieldValues[i]);
        }
        PreparedDelete<T> preparedDelete = builder.prepare();
        int ret = getDao().delete(preparedDelete);
        if (ret > 0) {
            notifyContentChanged(DELETE);
        }
        return ret;
    }

    public boolean deleteAll() throws SQLException {
        boolean success = false;

        // The builder gets no where clause, so the prepared delete targets every row of the table;
        // an already empty table yields false and no notification.
        DeleteBuilder<T, ID> builder = getDao().deleteBuilder();
        PreparedDelete<T> preparedDelete = builder.prepare();
        if (getDao().delete(preparedDelete) > 0) {
            success = true;
        }
        if (success) {
            notifyContentChanged(DELETE);
        }
        return success;
    }

    public long count() throws SQLException {
        return getDao().countOf();
    }

    /**
     * Static, so it is shared by all DAOs; the HashSet ignores a second registration of the same
     * observer, and an observer keeps receiving events until it is unregistered.
     */
    private static Set<ContentObserver> observerSet = new HashSet<ContentObserver>();

    public void registerObserver(ContentObserver observer) {
        synchronized (observerSet) {
            observerSet.add(observer);
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        synchronized (observerSet) {
            observerSet.remove(observer);
        }
    }

    /**
     * Runs while holding the set's lock, so observers are called synchronously on the writing
     * thread and registerObserver or unregisterObserver on other threads wait until the loop ends;
     * getDao() is called once per observer to fetch the table name.
     */
    protected void notifyContentChanged(int operation) throws SQLException {
        synchronized (observerSet) {
            if (!observerSet.isEmpty()) {
                for (ContentObserver o : observerSet) {
                    o.onChange(getDao().getTableName(), operation);
                }
            }
        }
    }

    /**
     * Each subclass returns the ORMLite Dao for its entity; every method above depends on it.
     */
    public abstract Dao<T, ID> getDao() throws SQLException;

    /**
     * Callback for row changes: tableName comes from the Dao that was written and operation is
     * INSERT, UPDATE or DELETE.
     */
    public interface ContentObserver {
        void onChange(String tableName, int operation);
    }
}
