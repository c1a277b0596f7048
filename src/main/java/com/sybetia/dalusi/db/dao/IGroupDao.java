/*
 * Stores IGroup rows, mostly scoped to the current user id from UserConstants, with a shared
 * instance from getInstance and a dao set by onCreate during the BaseDao constructor.
 * createNewGroup first looks the group up by VoIP account and current user and inserts only when
 * none is found. SQL failures are printed and become null, 0, -1 or an empty list depending on the
 * method.
 */
package com.sybetia.dalusi.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.db.model.IGroup;
import com.sybetia.dalusi.entries.UserConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IGroupDao extends BaseDao<IGroup, Integer> {
	private static IGroupDao instance;
	/**
	 * Set by onCreate during the BaseDao constructor, so it has no initializer.
	 */
	private Dao<IGroup, Integer> dao;
	
	public IGroupDao(Context context) {
		super(context);
		
	}
	
	@Override
	protected void onCreate() {
		dao = getDao(IGroup.class);
	}

	public static IGroupDao getInstance(Context context) {
		if (null == instance) {
			instance = new IGroupDao(context);
		}
		return instance;
	}
	
	/**
	 * 先判断是否数据库存在，如果存在则返回该记录，否则重新输出一条新的记录
	 * @param group
	 * @return
	 */
	public IGroup createNewGroup(IGroup group){
		try {
			// The lookup uses the current user; when a match exists the passed group is not
			// written and the stored row is returned instead.
			IGroup storedGroup = isGroupExist(group.getGroupVoIPAccount());
			if (null == storedGroup) {
				storedGroup = dao.createIfNotExists(group);
			}
			return storedGroup;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int removeGroup(IGroup group) {
		try {
			return dao.delete(group);
		} catch (SQLException e) {
			e.printStackTrace();
			LogUtils.e("[removeGroup] failed!");
		}
		// -1 marks a failed delete, apart from 0 rows deleted; update below returns 0 for both
		// cases.
		return -1;
	}
	/**
	 * 根据群组group的voip帐号查询
	 * @param groupVoIPAccount
	 * @return
	 */
	public IGroup isGroupExist(String groupVoIPAccount) {
		try {
			String userId = UserConstants.getCurrentUserId();
			// Returns only the first row matching both account and user id, or null when there is
			// none.
			IGroup group = dao.queryBuilder().where()
							  .eq("groupVoIPAccount", groupVoIPAccount).and()
							  .eq("userId", userId).queryForFirst();
			return group;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public IGroup getGroup(String groupVoIPAccount) {
		return isGroupExist(groupVoIPAccount);
	}

	public List<IGroup> getAllGroups() {
		List<IGroup> group = new ArrayList<IGroup>();
		try {
			if (UserConstants.getCurrentUserId() == null) {
				LogUtils.e("[getAllGroup] current user is null!");
				return group;
			}
			// Returns every group owned by the current user, with no further filter.
			group = dao.queryBuilder()
						 .where()
						 .eq("userId",UserConstants.getCurrentUserId())
						 .query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (group.isEmpty()) {
			LogUtils.e("[getAllGroup] is Empty!! not Founds exist group by current user!");
			LogUtils.e("userId = "+UserConstants.getCurrentUserId());
		}
		return group;
	}
	
	public int removeAllGroup(List<IGroup> groups) {
		int n = 0 ;
		try {
			// Returns 0 without deleting when no user is logged in.
			if (UserConstants.getCurrentUserId() == null) {
				LogUtils.e("[getAllGroup] current user is null!");
				return n;
			}
			n = dao.delete(groups);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return n;
	}
	
	public List<IGroup> getAllGroupForce() {
		List<IGroup> group = new ArrayList<IGroup>();
		try {
			// Reads groups of every user, with no login check.
			group = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (group.isEmpty()) {
			LogUtils.e("[getAllGroup] is Empty!! not Founds exist group by current user!");
			LogUtils.e("userId = "+UserConstants.getCurrentUserId());
		}
		return group;
	}

	public int update(IGroup group) {
		try {
			return dao.update(group);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	
}
