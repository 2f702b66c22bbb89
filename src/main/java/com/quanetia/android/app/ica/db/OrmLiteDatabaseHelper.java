package com.quanetia.android.app.ica.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.bean.Blacklist;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Operator;
import com.quanetia.android.app.ica.db.bean.Person;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides
 * the DAOs used by the other classes.
 */
public class OrmLiteDatabaseHelper extends OrmLiteSqliteOpenHelper{
	private static final String TAG = OrmLiteDatabaseHelper.class.getSimpleName();
	/**
	 * volatile so that every thread sees a fully constructed helper once the reference is set.
	 */
	private static volatile OrmLiteDatabaseHelper sHelper = null;

	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 3;

	// DAO cache keyed by the simple class name
	private ArrayMap<String,Dao> mDaos = new ArrayMap<>();

    /**
     * Renaming the file makes the app open a new, empty database instead of the existing one.
     */
    private static final String DATABASE_NAME = "zkbioid.db";

	protected OrmLiteDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 获取OrmLiteDatabaseHelper实例
	 * @param context 上下文
	 * @return OrmLiteDatabaseHelper实例
	 */
	public synchronized static OrmLiteDatabaseHelper getHelper(Context context) {
		// The application context is kept so that the singleton never holds an Activity. A null
		// context throws here.
		context = context.getApplicationContext();
		if (sHelper == null) {
			synchronized (OrmLiteDatabaseHelper.class) {
				if (sHelper == null)
					sHelper = new OrmLiteDatabaseHelper(context);
			}
		}
		return sHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// A SQLException is only logged, so opening continues with whatever tables were
			// created before the failure.
			createAll(db,connectionSource);
		} catch (SQLException e) {
			Log.e(TAG,"create tables ,triggers or indexes error:"+e.getMessage());
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite enforces foreign keys per connection, so this must run on every open. Without it
		// the "on delete cascade" on blacklist and events person_id has no effect.
		// setForeignKeyConstraintsEnabled exists only from API 16.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			db.execSQL("PRAGMA foreign_keys=ON;");
		}else{
			db.setForeignKeyConstraintsEnabled(true);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		upgradeDatabase(sqLiteDatabase,connectionSource,oldVersion,newVersion);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onDowngrade(db, oldVersion, newVersion);
		downgradeDatabase(db,oldVersion,newVersion);
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// mDaos is null after close, so getDao must not be called on a closed helper; getHelper
		// makes a new one.
		super.close();
		sHelper = null;
		if (mDaos != null) {
			mDaos.clear();
			mDaos = null;
		}
	}

	/**
	 * 数据库升级
	 * @param db 数据库
	 * @param connectionSource 数据库连接资源
	 * @param oldVersion 旧版本号
	 * @param newVersion 新版本号
	 */
	private void upgradeDatabase(SQLiteDatabase db,ConnectionSource connectionSource,int oldVersion,int newVersion){
		// The cases fall through on purpose. For example, old version 1 to new 3 adds the version
		// 2 columns and then country_code. The return after case 2 skips the rebuild below.
		switch (oldVersion) {
			case 1:
				//如果升级到版本2需要转到这里：
				if (newVersion <= 1) {
					return;
				}
				db.beginTransaction(); //开启事务
				try {
					//修改数据库
					upgradeDatabaseToVersion2(db);
					db.setTransactionSuccessful(); //标记完成事务
				} catch (Throwable ex) {
					Log.e(TAG, ex.getMessage(), ex);
					// This break leaves the switch, not just the try. The finally block still ends
					// the unmarked transaction (rolling it back), and the code then reaches the
					// drop-and-rebuild.
					break;
				} finally {
					db.endTransaction(); //结束事务
				}
			case 2:
				if (newVersion <= 2) {
					return;
				}
				db.beginTransaction(); //开启事务
				try {
					//修改数据库
					upgradeDatabaseToVersion3(db);
					db.setTransactionSuccessful(); //标记完成事务
				} catch (Throwable ex) {
					Log.e(TAG, ex.getMessage(), ex);
					break;
				} finally {
					db.endTransaction(); //结束事务
				}

				return;
			// Any other old version, including 3 or higher, drops all tables and loses every row.
			default:
				break;
		}
		//如果没有或者不能正确匹配上版本号，或者升级失败，只能删了所有表再重建了
		Log.e(TAG, "Destroying all old data.");
		// onCreate logs its own SQLException, so only other errors reach this catch and roll the
		// drop back.
		db.beginTransaction();
		try {
			dropAll(db);
			onCreate(db, connectionSource);
			db.setTransactionSuccessful();
		} catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {
				Log.e(TAG, "Create tables, triggers or indexes error:" + e.getMessage());
			}
		}
	}

	/**
	 * 数据库降级
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	private void downgradeDatabase(SQLiteDatabase db,int oldVersion,int newVersion){
		switch (oldVersion) {
			case 2:
			case 3:
		}
	}

	/**
	 * 在当前数据库中创建表
	 * @param db 数据库
	 * @param connectionSource 数据库连接资源
	 * @throws SQLException 创建表间发生错误则抛出异常
	 */
	private void createTables(SQLiteDatabase db,ConnectionSource connectionSource) throws SQLException{
		// person is created first because blacklist and events reference person(id).
		TableUtils.createTableIfNotExists(connectionSource,Person.class);
		TableUtils.createTableIfNotExists(connectionSource,Operator.class);
		TableUtils.createTableIfNotExists(connectionSource,Blacklist.class);
		TableUtils.createTableIfNotExists(connectionSource,Events.class);
	}

	/**
	 * @param db
	 * @throws SQLException
	 */
	private void createTriggers(SQLiteDatabase db) throws SQLException{
		//自定义函数_DELETE_FILE，删除记录时删除对应文件
		db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_person_photo AFTER DELETE ON person BEGIN SELECT _DELETE_FILE(old.photo);END;");
		// _DELETE_FILE is not built into SQLite. The connection must provide it, or deleting
		// person or events rows cannot run these triggers.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_event_picture AFTER DELETE ON events BEGIN SELECT _DELETE_FILE(old.picture);END;");
	}

	/**
	 * 创建所有的索引
	 * @param db
	 * @throws SQLException
	 */
	private void createIndexes(SQLiteDatabase db) throws SQLException{
	}

	/**
	 * 创建所有表、索引、触发器等
	 * @param db
	 * @param connectionSource
	 * @throws SQLException
	 */
	private void createAll(SQLiteDatabase db,ConnectionSource connectionSource) throws SQLException{
		// Tables come before triggers, which name person and events. The default operator row
		// comes last because it needs the operator table.
		createTables(db,connectionSource);
		createTriggers(db);
		createIndexes(db);
		createDefaults();
	}

	/**
	 * 删除所有表
	 * @param db
	 * @throws SQLException
	 */
	private void dropTables(SQLiteDatabase db) throws SQLException{
        // ignoreErrors is true, so a table that does not exist is skipped. This uses the inherited
        // connectionSource, not db.
        TableUtils.dropTable(connectionSource,Person.class,true);
        TableUtils.dropTable(connectionSource,Operator.class,true);
        TableUtils.dropTable(connectionSource,Blacklist.class,true);
        TableUtils.dropTable(connectionSource,Events.class,true);
	}

	/**
	 * 删除所有触发器
	 * @param db
	 * @throws SQLException
	 */
	private void dropTriggers(SQLiteDatabase db) throws SQLException{

		db.execSQL("DROP TRIGGER IF EXISTS delete_person_photo");
		db.execSQL("DROP TRIGGER IF EXISTS delete_event_picture");
	}

	/**
	 * 删除所有索引
	 * @param db
	 * @throws SQLException
	 */
	private void dropIndexes(SQLiteDatabase db) throws SQLException{
	}

	/**
	 * 删除所有表、索引、触发器等
	 * @param db
	 * @throws SQLException
	 */
	private void dropAll(SQLiteDatabase db) throws SQLException{
		dropTables(db);
		dropTriggers(db);
		dropIndexes(db);
	}

	/**
	 * 创建默认记录，默认操作员
	 * @throws SQLException
	 */
	private void createDefaults() throws SQLException {
		// This runs whenever the schema is created, including after an upgrade rebuild, so a fresh
		// default operator is inserted each time.
		Dao operatorDao = getDao(Operator.class);
		//init operator
		Operator operator = new Operator();
		operator.setName(ICAApplication.getContext().getString(R.string.ica_operator_user));
		operator.setPasswd("OPERATOR_PASSWORD");
		operator.setRole(0);
		operatorDao.create(operator);
	}

	/**
	 * 版本1升级到版本2，增加other_name、license_type、license_version列
	 * @param db
	 * @throws SQLException
	 */
	private void upgradeDatabaseToVersion2(SQLiteDatabase db) throws SQLException{
		// ADD COLUMN fails if the column already exists. That aborts this step and leads to the
		// full rebuild. The "0" defaults match those on Person's fields.
		db.execSQL("ALTER TABLE person ADD COLUMN other_name TEXT");
		db.execSQL("ALTER TABLE person ADD COLUMN license_type TEXT DEFAULT 0");
		db.execSQL("ALTER TABLE person ADD COLUMN license_version TEXT DEFAULT 0");
	}

	private void upgradeDatabaseToVersion3(SQLiteDatabase db) throws SQLException{
		// The DEFAULT 0 matches Person.countryCode's defaultValue, so rows and newly created
		// tables agree.
		db.execSQL("ALTER TABLE person ADD COLUMN country_code TEXT DEFAULT 0");
	}

	/**
	 *
	 * Returns the Database Access Object (DAO) for your class.
	 */
	@Override
	public synchronized Dao getDao(Class clazz) throws SQLException {
        // Entries are keyed by simple class name, so two entity classes with the same simple name
        // would share one cached DAO.
        Dao dao = null;

        String className = clazz.getSimpleName();
        if (mDaos.containsKey(className)) {
            dao = mDaos.get(className);
        }
        if (dao == null) {
            dao = super.getDao(clazz);
			mDaos.put(className,dao);
        }
        return dao;
    }
}
