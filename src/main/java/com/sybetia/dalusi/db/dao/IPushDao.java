package com.sybetia.dalusi.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.db.model.IPush;
import com.sybetia.dalusi.entries.UserConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IPushDao extends BaseDao<IPush, Integer> {

    private Dao<IPush, Integer> dao;

    private static IPushDao instance = null;
    private Context context;

    public IPushDao(Context context) {
        super(context);
        this.setContext(context);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onCreate() {
        dao = getDao(IPush.class);
    }

    /**
     * The first context passed is kept for every later call.
     */
    public static IPushDao getInstance(Context context) {
        if (instance == null) {
            instance = new IPushDao(context);
            return instance;
        }
        return instance;
    }

    /**
     * Returns -1 for a null push or a failed insert. "success" is logged before create runs, so it
     * also appears when the insert fails.
     */
    public int addPush(IPush iPush) {
        if(iPush==null){
            LogUtils.e("add push failed , push == null");
            return -1;
        }
        int err = -1;
        try {
            LogUtils.d("add push success!");
            err = dao.create(iPush);
        } catch (SQLException e) {
            e.printStackTrace();
            LogUtils.e("add push failed , unknown reason");
        }
        return err;
    }

    /**
     * Returns -1 for a null push or a failed delete.
     */
    public int clearPush(IPush iPush) {
        if(iPush==null){
            LogUtils.e("delete push failed , push == null");
            return -1;
        }
        int err = -1;
        try {
            err = dao.delete(iPush);
            LogUtils.d("delete push success!");
        } catch (SQLException e) {
            e.printStackTrace();
            LogUtils.e("delete push failed , unknown reason");
        }
        return err;
    }

    /**
     * Only the current user's pushes are returned. The result is an empty list, never null, when
     * no user is logged in or the query fails.
     */
    public List<IPush> getAllPush() {
        List<IPush> iPushs = new ArrayList<>();
        try {
            String userId = UserConstants.getCurrentUserId();
            if (TextUtils.isEmpty(userId)){
                LogUtils.e("invalid userId , user not login");
                return iPushs;
            }
            iPushs = dao.queryBuilder().where().eq("userId", userId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(iPushs.isEmpty()) {
            LogUtils.e("no push message need to be show");
        }
        return iPushs;
    }
}
