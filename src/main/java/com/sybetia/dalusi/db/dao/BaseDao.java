/*
 * Base for the DAO classes: the constructor fetches the shared helper, then calls the subclass's
 * onCreate, which looks up and caches the ORMLite Dao for one entity. Since onCreate runs inside
 * this constructor, subclass fields it sets must have no initializers, which would overwrite them.
 */
package com.sybetia.dalusi.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sybetia.dalusi.db.DSLBaseSQLHelper;

import java.sql.SQLException;

public abstract class BaseDao<T, ID> {
	private Context context;
	private Dao<T, ID> dao;
	private DSLBaseSQLHelper mHelper;
	public BaseDao(Context context){
		this.context = context;
		mHelper =DSLBaseSQLHelper.getHelper(context);
		onCreate();
	}

	protected abstract void onCreate();
	
	/**
	 * Caches the first Dao found; later calls return it even for another class, and a failed
	 * lookup returns null and is retried on the next call.
	 */
	public Dao<T, ID> getDao(Class<T> clazz){
		if(this.dao == null){
			try {
				this.dao = mHelper.getDao(clazz);
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return dao;
	}
}
