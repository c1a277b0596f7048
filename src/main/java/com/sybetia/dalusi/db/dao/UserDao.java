/*
 * Data access for UserBean rows through an ORMLite Dao held in the static field opr. Only onCreate
 * assigns opr, and every query method dereferences it, so onCreate has to have run first.
 * getInstance hands out one shared instance. Each lookup catches SQLException, prints it and
 * returns a fallback: null for a single user and for the user list, -1 for the count, and an empty
 * list for the current user's lawyers. getCurrentUser and getCurrentUserConvList both key off
 * UserConstants.getCurrentUserId().
 */
package com.sybetia.dalusi.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.sybetia.dalusi.entries.UserConstants;
import com.sybetia.dalusi.model.LawyerBean;
import com.sybetia.dalusi.model.UserBean;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class UserDao extends BaseDao {

    private static UserDao mInstantce;
    private static Dao opr;

    public UserDao(Context context) {
        super(context);
    }

    /**
     * Lazily creates the shared instance; the context from the first call is kept, and contexts
     * passed on later calls are ignored.
     */
    public static UserDao getInstance(Context context) {
        if (mInstantce == null)
            mInstantce = new UserDao(context);
        return mInstantce;
    }

    @Override
    protected void onCreate() {
        opr = getDao(UserBean.class);
    }

    public int add(Object data) throws SQLException {
        return 0;
    }

    public UserBean addUser(UserBean user) {
        UserBean item = null;
        try {
            // ORMLite looks the row up by its id and returns the stored row when one exists,
            // otherwise it inserts user and returns it; item stays null on failure.
            item = (UserBean) opr.createIfNotExists(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return item;
    }

    public UserBean findUserByToken(String token) {
        UserBean user = null;
        try {
            // queryForFirst returns the first row whose userToken column equals token, or null
            // when none matches.
            user = (UserBean) opr.queryBuilder().where().eq("userToken", token).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    public UserBean findUserByUserId(String userId) {
        UserBean user = null;
        try {
            user = (UserBean) opr.queryBuilder().where().eq("userId", userId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * 获取数据库中所有的用户信息
     */
    public List<UserBean> getAllUser() {
        List<UserBean> userInfos = null;
        try {
            userInfos = opr.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return userInfos;
    }

    /**
     * 查询数据库中所有用户信息的条数
     */
    public long getAllUserCount() {
        // -1 marks a failed query, since a real count is never negative.
        long count = -1;
        try {
            count = opr.queryBuilder().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    public UserBean getCurrentUser() {
        return findUserByUserId(UserConstants.getCurrentUserId());
    }

    /**
     * Returns an empty list when there is no current user, the user has no lawyer collection or the
     * query fails.
     */
    public List<LawyerBean> getCurrentUserConvList() {

        List<LawyerBean> convList = new Vector<>();
        UserBean user = getCurrentUser();
        // Guards against a missing user so that getLawyers() is never called on null.
        ForeignCollection<LawyerBean> lawyers = user == null ? null : user.getLawyers();
        if (lawyers != null) {
            try {
                // The collection is used only to reach the LawyerBean DAO; rows are refetched by
                // the current user id and then sorted in LawyerBean's natural order.
                convList = lawyers.getDao().queryBuilder().where().eq("userId", UserConstants.getCurrentUserId()).query();
                Collections.sort(convList);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return convList;
    }
}
