package com.sybetia.dalusi.db.dao;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.Dao;
import com.lidroid.xutils.util.LogUtils;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IGroup;
import com.sybetia.dalusi.db.model.IUser;
import com.sybetia.dalusi.entries.UserConstants;

import java.sql.SQLException;
import java.util.List;

public class IUserDao extends BaseDao<IUser, String> {
    private Dao<IUser, String> dao;
    private static IUserDao instance = null;
    private Context context;


    public IUserDao(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate() {
        dao = getDao(IUser.class);
    }

    /**
     * The first context passed is kept for every later call.
     */
    public static IUserDao getInstance(Context context) {
        if (instance == null) {
            instance = new IUserDao(context);
            return instance;
        }
        return instance;
    }




    /**
     * Returns the stored row if one with this id already exists. Returns null on error.
     */
    public IUser createNewUser(IUser iUser){
        IUser createdUser=null;
        try {
            createdUser = dao.createIfNotExists(iUser);
            LogUtils.d(createdUser.toString());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return createdUser;

    }

    public List<IFriend> getCurrentUserConvList(Context context) {
        return IFriendDao.getInstance(context).getAllFriends();
    }

    /**
     * Users are keyed by the current user id string. Returns null when no id is set or the lookup
     * fails.
     */
    public IUser getCurrentUser() {
        IUser iUser=null;
        try {
            iUser=UserConstants.getCurrentUserId()==null?null:dao.queryForId(UserConstants.getCurrentUserId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return iUser;
    }


    public int update(IUser iUser) {
        int err=-1;
        try {
            err = dao.update(iUser);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return err;

    }

    /**
     * -1 means there is no current user.
     */
    public long getAllUnreadNum() {
        return getCurrentUser()==null?-1:getCurrentUser().getUnreadNum();
    }

    /**
     * Messages are deleted per friend and group before those rows are removed, since the lists are
     * needed to find the messages. The unread rebuild afterwards brings the user's total to 0. The
     * toast shows in both cases, but the broadcast only goes out when rows were deleted. Returns
     * the number of message rows deleted.
     */
    public int clearUserChatLog(){
        IGroupDao iGroupDao = IGroupDao.getInstance(context);
        IFriendDao iFriendDao = IFriendDao.getInstance(context);
        IMessageDao iMessageDao = IMessageDao.getInstance(context);
        List<IFriend> friends = iFriendDao.getAllFriends();
        List<IGroup> groups = iGroupDao.getAllGroups();
        int count = 0;
        for(IFriend friend : friends){
            count += iMessageDao.clearMessage(friend);
        }
        for(IGroup group : groups){
            count += iMessageDao.clearMessage(group);
        }
        iFriendDao.removeAllFriends(friends);
        iGroupDao.removeAllGroup(groups);
        iMessageDao.updateUnreadMessage();
        if(count > 0 ){
            ToastUtil.showMessage("聊天记录已清除");
            LogUtils.d("clear user chat log , count = " + count);
            context.sendBroadcast(new Intent("com.sybetia.dalusi.msg.handled"));
        }else{
            LogUtils.d("no need clear , count = " + count);
            ToastUtil.showMessage("聊天记录已清除");
        }

        return count;
    }

}
