/*
 * ORMLite entity for a user in table tb_user, keyed by a caller-supplied userId. It holds a token,
 * sub-account credentials, VoIP credentials and the foreign collection of the user's lawyers.
 * LawyerBean rows point back here through their userId column.
 */
package com.sybetia.dalusi.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * 用户信息实体类
 */
@DatabaseTable(tableName = "tb_user")
public class UserBean {
    /**
     * id = true makes userId the primary key with no generation, so it must be set before create,
     * and a second create with the same value fails.
     */
    @DatabaseField(columnName = "userId", id = true)
    private String userId;
    @DatabaseField(columnName = "userToken")
    private String userToken;
    /**
     * Filled by ORMLite when the user is read back; it holds the LawyerBean rows whose userId
     * column matches this key.
     */
    @ForeignCollectionField
    private ForeignCollection<LawyerBean> lawyers;
    @DatabaseField(columnName = "userSubAccount")
    private String userSubAccount;
    @DatabaseField(columnName = "userSubToken")
    private String userSubToken;
    @DatabaseField(columnName = "userVoIPAccount")
    private String userVoIPAccount;
    @DatabaseField(columnName = "userVoIPPwd")
    private String userVoIPPwd;

    /**
     * Sets only the key and token; the other columns stay null, and lawyers stays null until the
     * bean is reloaded through ORMLite.
     */
    public UserBean(String userId, String userToken) {
        this.userId = userId;
        this.userToken = userToken;
    }

    public String getUserVoIPAccount() {
        return userVoIPAccount;
    }

    public void setUserVoIPAccount(String userVoIPAccount) {
        this.userVoIPAccount = userVoIPAccount;
    }

    public String getUserVoIPPwd() {
        return userVoIPPwd;
    }

    public void setUserVoIPPwd(String userVoIPPwd) {
        this.userVoIPPwd = userVoIPPwd;
    }

    /**
     * No-argument constructor that ORMLite uses to build beans when it reads rows.
     */
    public UserBean() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public ForeignCollection<LawyerBean> getLawyers() {
        return lawyers;
    }

    public void setLawyers(ForeignCollection<LawyerBean> lawyers) {
        this.lawyers = lawyers;
    }

    public String getUserSubAccount() {
        return userSubAccount;
    }

    public void setUserSubAccount(String userSubAccount) {
        this.userSubAccount = userSubAccount;
    }

    public String getUserSubToken() {
        return userSubToken;
    }

    public void setUserSubToken(String userSubToken) {
        this.userSubToken = userSubToken;
    }

    /**
     * Runs a COUNT query on the lawyer table, filtered by userId, on every call. A bean built with
     * a constructor has no lawyer collection, and its count shows as null. On SQLException it
     * returns "nothing".
     */
    @Override
    public String toString() {
        try {
            return "UserBean{" +
                    ", userId='" + userId + '\'' +
                    ", userToken='" + userToken + '\'' +
                    ", lawyers count=" + (lawyers == null ? null : lawyers.getDao().queryBuilder().where().eq("userId", userId).countOf()) +
                    '}';
        } catch (SQLException e) {
            // After the stack trace is printed, control falls through to the fallback return
            // below.
            e.printStackTrace();
        }
        return "nothing";
    }
}
