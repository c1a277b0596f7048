/*
 * Reads and writes ChatInfoBean rows through a Dao held in a static field, which onCreate fills
 * when getInstance builds the single instance. getTextMsgBodies pairs each chat row with the
 * TextMsgBody sharing its _id, looked up through TextMsgBodyDao. Query methods print and swallow
 * SQLException, returning null or a partial list instead.
 */
package com.sybetia.dalusi.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sybetia.dalusi.model.ChatInfoBean;
import com.sybetia.dalusi.model.TextMsgBody;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class ChatInfoDao extends BaseDao {
    /**
     * Static, so it stays null until getInstance has built the instance once.
     */
    private static Dao<ChatInfoBean,Integer> opr;
    private static ChatInfoDao mChatInfoDao;

    public Dao<ChatInfoBean, Integer> getOpr() {
        return opr;
    }

    /**
     * 懒汉式单例模式
     *
     * @param context
     * @return
     */
    public static ChatInfoDao getInstance(Context context) {

        if (mChatInfoDao == null) {
            mChatInfoDao = new ChatInfoDao(context);
        }
        return mChatInfoDao;
    }


    private ChatInfoDao(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        opr = getDao(ChatInfoBean.class);
    }


    /**
     * Casts the argument, so anything other than a ChatInfoBean throws ClassCastException; returns
     * the count ORMLite reports as created.
     */
    public int add(Object obj) throws SQLException {
        return opr.create((ChatInfoBean) obj);
    }

    public Object find() {
        return null;
    }

    /**
     * <p>
     * 方法名称:getTextMsgBodies|描述:根据聊天记录的_id查询所有消息对象
     * </p>
     *
     * @return
     */
    public List<TextMsgBody> getTextMsgBodies() {
        List<TextMsgBody> list = new Vector<TextMsgBody>();
        try {
            List<ChatInfoBean> mChatInfoList = opr.queryForAll();
            for (ChatInfoBean mChatInfo : mChatInfoList) {
                int _id = mChatInfo.get_id();
                // queryForId yields null when no body has that id, so the returned list can hold
                // null entries.
                list.add(TextMsgBodyDao.getOpr().queryForId(_id));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * <p>
     * 方法名称:getAllChatInfo |描述:查询所有的聊天信息
     * </p>
     *
     * @return
     */
    public synchronized List<ChatInfoBean> getAllChatInfo() {
        List<ChatInfoBean> mChatInfoList = null;
        try {
            mChatInfoList = opr.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mChatInfoList;

    }

    /**
     * <p>
     * 方法名称:getAllChatInfo |描述:根据律师ID查询
     * </p>
     *
     * @return
     */
    public synchronized List<ChatInfoBean> getAllChatInfo(String lawyerId) {
        List<ChatInfoBean> mChatInfoList = null;
        try {
            // Filters on the lawyerId column by exact match; a failed query leaves the result
            // null.
            mChatInfoList = opr.queryBuilder().where().eq("lawyerId", lawyerId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mChatInfoList;

    }

    /**
     * <p>
     * 方法名称:getEarliestChatInfo |描述:获取最开始存储的mChatInfos
     * </p>
     *
     * @return
     */
    public synchronized List<ChatInfoBean> getEarliestChatInfo(Long count) {
        List<ChatInfoBean> mChatInfoList = null;
        try {
            // Ascending _id treats lower ids as older; with count 5 the five rows with the
            // smallest _id come back.
            mChatInfoList = opr.queryBuilder().orderBy("_id",true).limit(count).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mChatInfoList;
    }
}
