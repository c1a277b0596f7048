/*
 * Opens the app's SQLite database through ORMLite and keeps one shared helper, which the DAO
 * classes obtain through getHelper. onCreate creates the user, friend, group, message, order and
 * push tables when they are absent. onUpgrade drops those six tables, clears the default shared
 * preferences and then calls onCreate, so any version change wipes local data instead of migrating
 * it. Both methods print and swallow SQLException.
 */
package com.sybetia.dalusi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IGroup;
import com.sybetia.dalusi.db.model.IMessage;
import com.sybetia.dalusi.db.model.IOrder;
import com.sybetia.dalusi.db.model.IPush;
import com.sybetia.dalusi.db.model.IUser;

import java.sql.SQLException;

public class DSLBaseSQLHelper extends OrmLiteSqliteOpenHelper {
	private static final String	TAG			= DSLBaseSQLHelper.class.getSimpleName();
	static String				DB_NAME		= "dalvsi3.db";
	/**
	 * Raising this number makes the open helper run onUpgrade on devices that hold an older
	 * database, which discards every stored row and preference.
	 */
	static int					DB_VERSION	= 16;
	private static DSLBaseSQLHelper instance;
	
	private final Context context;
	
	public DSLBaseSQLHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
		Log.d(TAG, "[DSLBaseSQLHelper]");
	}
	
	/**
	 * Returns the first helper built; later calls reuse it and ignore their context argument.
	 */
	public static DSLBaseSQLHelper getHelper(Context context) {
		if (null == instance) {
			if (null == instance) {
				instance = new DSLBaseSQLHelper(context);
			}
		}
		return instance;		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, IUser.class);
			TableUtils.createTableIfNotExists(connectionSource, IFriend.class);
			TableUtils.createTableIfNotExists(connectionSource, IGroup.class);
			TableUtils.createTableIfNotExists(connectionSource, IMessage.class);
			TableUtils.createTableIfNotExists(connectionSource, IOrder.class);
			TableUtils.createTableIfNotExists(connectionSource, IPush.class);
			Log.d(TAG, "[onCreateTable]");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
						  int oldVersion, int newVersion) {
		try {
			LogUtils.d("[onUpgrade]");
			// ignoreErrors is true, so a missing table does not stop the later drops, the
			// preference clear and onCreate.
			TableUtils.dropTable(connectionSource, IUser.class, true);
			TableUtils.dropTable(connectionSource, IFriend.class, true);
			TableUtils.dropTable(connectionSource, IMessage.class, true);
			TableUtils.dropTable(connectionSource, IGroup.class, true);
			TableUtils.dropTable(connectionSource, IOrder.class, true);
			TableUtils.dropTable(connectionSource, IPush.class, true);
			// Clearing preferences needs a context; if the helper was built with null, only a log
			// line is written and the tables are still recreated.
			if (null != context) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
			} else {
				LogUtils.d("context is null!");
			}
			// Called last so the tables come back empty with the current entity schema.
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void close() {
		super.close();
	}
	
}
