/*
 * ORMLite entity for a lawyer in table tb_lawyer. It links to its owning UserBean through the
 * userId column and to its ChatInfoBean rows through a foreign collection. compareTo orders
 * lawyers by the earliest stored message time of each, and it queries the chat table for both
 * sides on every comparison.
 */
package com.sybetia.dalusi.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * 律师实体类,包含律师头像,名字,ChatInfo集合
 */
@DatabaseTable(tableName = "tb_lawyer")
public class LawyerBean implements Comparable<LawyerBean> {
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _Id;//自增量主键
    /**
     * Required; ChatInfoBean's lawyerId column and the compareTo filter both match on this value,
     * not on _id.
     */
    @DatabaseField(columnName = "lawyerId", canBeNull = false)
    private String lawyerId;
    @DatabaseField(columnName = "lawyerName")
    private String lawyerName;
    @DatabaseField(columnName = "lawyerVoIPAccount")
    private String lawyerVoIPAccount;
    @DatabaseField(columnName = "lawyerAvatarUrl")
    private String lawyerAvatarUrl;
    /**
     * Stored in column userId as the user's primary key, the same column UserBean.toString counts
     * lawyers by.
     */
    @DatabaseField(columnName = "userId", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, foreignColumnName = "userId")
    private UserBean user;
    /**
     * ORMLite fills this when the bean is read from the database. On a bean built with new it
     * stays null, and compareTo needs it to reach the chat DAO.
     */
    @ForeignCollectionField
    private ForeignCollection<ChatInfoBean> chats;

    public String getLawyerVoIPAccount() {
        return lawyerVoIPAccount;
    }

    public void setLawyerVoIPAccount(String lawyerVoIPAccount) {
        this.lawyerVoIPAccount = lawyerVoIPAccount;
    }

    public int get_Id() {
        return _Id;
    }

    public void set_Id(int _Id) {
        this._Id = _Id;
    }

    public String getLawyerAvatarUrl() {
        return lawyerAvatarUrl;
    }

    public void setLawyerAvatarUrl(String lawyerAvatarUrl) {
        this.lawyerAvatarUrl = lawyerAvatarUrl;
    }

    public String getLawyerName() {
        return lawyerName;
    }

    public void setLawyerName(String lawyerName) {
        this.lawyerName = lawyerName;
    }

    public ForeignCollection<ChatInfoBean> getChats() {
        return chats;
    }

    public void setChats(ForeignCollection<ChatInfoBean> chats) {
        this.chats = chats;
    }

    public String getLawyerId() {
        return lawyerId;
    }

    public void setLawyerId(String lawyerId) {
        this.lawyerId = lawyerId;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    /**
     * Printing the user calls UserBean.toString, which runs a count query.
     */
    @Override
    public String toString() {
        return "LawyerBean{" +
                "_Id=" + _Id +
                ", lawyerId='" + lawyerId + '\'' +
                ", lawyerName='" + lawyerName + '\'' +
                ", lawyerVoIPAccount='" + lawyerVoIPAccount + '\'' +
                ", lawyerAvatarUrl='" + lawyerAvatarUrl + '\'' +
                ", user=" + user +
                ", chats=" + chats +
                '}';
    }

    /**
     * Result is -1 when this side's first row is not later than the other's, else 1. Equal times
     * also give -1, and a lawyer with no chat or no chat time counts as time 0. A SQLException
     * gives 0.
     */
    @Override
    public int compareTo(LawyerBean another) {
        // Stays 1 only when this side's time is strictly later.
        int result = 1;
        try {
            // Each lawyer's own chats, sorted ascending, so queryForFirst returns the row with the
            // smallest msgTime. Each call runs two database queries.
            ChatInfoBean thisChatInfo = this.getChats().getDao().queryBuilder().orderBy("msgTime", true).where().eq("lawyerId", this.lawyerId).queryForFirst();
            // Uses the other lawyer's collection DAO but filters by that lawyer's lawyerId, so
            // both queries read the same chat table.
            ChatInfoBean anotherChatInfo = another.getChats().getDao().queryBuilder().orderBy("msgTime", true).where().eq("lawyerId", another.lawyerId).queryForFirst();
            // Example: earliest times 100 and 250 give -1, and 300 and 250 give 1. With no chats
            // on either side both times are 0, so the result is -1.
            long thisTime = thisChatInfo == null || thisChatInfo.getMsgTime() == null ? 0 : thisChatInfo.getMsgTime();
            long anotherTime = anotherChatInfo == null || anotherChatInfo.getMsgTime() == null ? 0 : anotherChatInfo.getMsgTime();
            if (thisTime <= anotherTime) {
                result = -1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }
}
