/*
 * Stores IFriend rows and scopes most lookups to the current user id from UserConstants. The
 * shared instance comes from getInstance, and its dao is set by onCreate during the BaseDao
 * constructor. isFriendExist matches a VoIP account together with the user id, and
 * composeDefaultDesk relies on it to add a customer-service friend only once per user, along with
 * a default message from IMessageDao. Failures are printed and become null, 0 or an empty list.
 */
package com.sybetia.dalusi.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.entries.UserConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IFriendDao extends BaseDao<IFriend, Integer> {
	private static IFriendDao instance;
	/**
	 * Assigned by onCreate from the BaseDao constructor; declared without initializer so that
	 * assignment survives.
	 */
	private Dao<IFriend, Integer> dao;
	private final Context mContext;
	
	public IFriendDao(Context context) {
		super(context);
		// Set only after super returns, so onCreate cannot use mContext.
		mContext = context;
	}
	
	@Override
	protected void onCreate() {
		dao = getDao(IFriend.class);
	}

	public static IFriendDao getInstance(Context context) {
		if (null == instance) {
			instance = new IFriendDao(context);
		}
		return instance;
	}
	
	public IFriend findFriendById(int _id) {
		try {
			return dao.queryForId(_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}


	public IFriend createNewFriend(IFriend friend){
		try {
			// Returns the stored row when one with the same id exists, otherwise inserts the
			// friend; null on SQL error.
			return dao.createIfNotExists(friend);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * 根据好友voip帐号查询
	 * @param friendVoIPAccount
	 * @return
	 */
	public IFriend isFriendExist(String friendVoIPAccount) {
		try {
			String userId = UserConstants.getCurrentUserId();
			// queryForFirst returns only the first match, or null when this user has no friend
			// with that account.
			IFriend friend = dao.queryBuilder().where()
					.eq("friendVoIPAccount", friendVoIPAccount).and()
					.eq("userId", userId).queryForFirst();
			return friend;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public IFriend getFriend(String friendVoIPAccount) {
		return isFriendExist(friendVoIPAccount);
	}


	public List<IFriend> getAllFriends(){
		return getAllFriends(false);
	}
	
	public int removeAllFriends(List<IFriend> friends) {
		int n = 0 ;
		try {
			// Returns 0 without deleting when no user is logged in; otherwise the given list is
			// deleted as passed.
			if (UserConstants.getCurrentUserId() == null) {
				LogUtils.e("[getAllGroup] current user is null!");
				return n;
			}
			n = dao.delete(friends);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return n;
	}


	/**
	 * Returns the current user's friends whose isDesk is false; an empty list when no user is
	 * logged in or the query fails.
	 */
	public List<IFriend> getAllFriends(boolean withDesk) {
		List<IFriend> friends = new ArrayList<IFriend>();
		try {
			if (UserConstants.getCurrentUserId() == null) {
				LogUtils.e("[getAllFriends] current user is null!");
				return friends;
			}
			// On exception the initial empty list stays, so the emptiness check below always has a
			// list to test.
			friends = dao.queryBuilder()
						 .where()
						 .eq("userId",UserConstants.getCurrentUserId())
						 .and()
						 .eq("isDesk",false)
						 .query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (friends.isEmpty()) {
			LogUtils.e("[getAllFriends] is Empty!! not Founds exist friends by current user!");
			LogUtils.e("userId = "+UserConstants.getCurrentUserId());
		}
		return friends;
	}
	
	/**
	 * Returns rows of every user, with no login check.
	 */
	public List<IFriend> getAllFriendsForce() {
		List<IFriend> friends = new ArrayList<IFriend>();
		try {

			friends = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (friends.isEmpty()) {
			LogUtils.e("[getAllFriends] is Empty!! not Founds exist friends by current user!");
			LogUtils.e("userId = "+UserConstants.getCurrentUserId());
		}
		return friends;
	}
	
	public int removeFriend(IFriend friend) {
		try {
			return dao.delete(friend);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int update(IFriend friend) {
		try {
			return dao.update(friend);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 为当前用户创建一条到指定客服的记录
	 * @param deskName
	 * @param deskVoIP
	 * @return
	 */
	public boolean composeDefaultDesk(String deskName, String deskVoIP) {
		boolean isComposed = false;
		// Empty or null name or account is rejected before any query runs.
		if (TextUtils.isEmpty(deskName) || TextUtils.isEmpty(deskVoIP)) {
			LogUtils.e("name or voip can not be null!");
			return isComposed;
		}
		
		// Only a user with no friend on this account gets a new desk record, so a second call with
		// the same account returns false.
		if (isFriendExist(deskVoIP) == null) {
			IFriend deskFriend = new IFriend();
			// The display name is a fixed prefix followed by deskName.
			deskFriend.setFriendName("官方客服 " + deskName);
			deskFriend.setFriendVoIPAccount(deskVoIP);
			deskFriend.setUser(IUserDao.getInstance(mContext).getCurrentUser());
			createNewFriend(deskFriend);
			
			// Runs after createNewFriend, and isComposed becomes true whatever that insert
			// returned.
			IMessageDao.getInstance(mContext).composeDefaultDeskMessage(deskFriend);
			
			isComposed = true;
		}
		return isComposed;
	}
	
}
