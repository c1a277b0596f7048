/*
 * ORMLite entity for the tb_userInfo table, keyed by userId, holding a user's account credentials,
 * tokens and unread count, plus push, group and friend child collections that ORMLite loads from
 * their own tables. It also implements Parcelable so a user can be passed between Android
 * components. writeToParcel and the Parcel constructor must write and read the same scalar fields
 * in the same order. The three foreign collections are never parceled, so an IUser rebuilt from a
 * Parcel has them null.
 */
package com.sybetia.dalusi.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.lidroid.xutils.util.LogUtils;

@DatabaseTable(tableName = "tb_userInfo")
public class IUser implements Parcelable {
    /**
     * Primary key (id = true): ORMLite uses it for lookups, updates and deletes, so two users with
     * the same userId map to the same row.
     */
    @DatabaseField(columnName = "userId", id = true)
    private String userId;

    @DatabaseField(columnName = "userVoIPAccount")
    private String userVoIPAccount;

    @DatabaseField(columnName = "userVoIPPwd")
    private String userVoIPPwd;

    @DatabaseField(columnName = "userSubAccount")
    private String userSubAccount;

    @DatabaseField(columnName = "userSubToken")
    private String userSubToken;

    @DatabaseField(columnName = "userToken")
    private String userToken;

    @DatabaseField(columnName = "unreadNum")
    private long unreadNum;

    /**
     * Filled by ORMLite with the IPush rows whose foreign field refers to this user; null on an
     * instance built by either constructor or read from a Parcel.
     */
    @ForeignCollectionField
    private ForeignCollection<IPush> push;

    @ForeignCollectionField
    private ForeignCollection<IGroup> group;

    /**
     * No-argument constructor that ORMLite needs in order to instantiate rows when it reads the
     * table.
     */
    public IUser() {
    }

    /**
     * Sets only the string columns; unreadNum stays 0 and the foreign collections stay null until
     * ORMLite loads the object.
     */
    public IUser(String userId, String userVoIPAccount, String userVoIPPwd, String userSubAccount, String userSubToken, String userToken) {
        this.userId = userId;
        this.userVoIPAccount = userVoIPAccount;
        this.userVoIPPwd = userVoIPPwd;
        this.userSubAccount = userSubAccount;
        this.userSubToken = userSubToken;
        this.userToken = userToken;
    }

    public ForeignCollection<IPush> getPush() {
        return push;
    }

    public void setPush(ForeignCollection<IPush> push) {
        this.push = push;
    }

    public ForeignCollection<IGroup> getGroup() {
        return group;
    }

    public void setGroup(ForeignCollection<IGroup> group) {
        this.group = group;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the text after the last '#', so "a#b#123" gives "123", while an account without '#'
     * comes back unchanged. The stored field is not altered, every call writes the result to the
     * debug log, and a null account throws NullPointerException at contains.
     */
    public String getUserVoIPAccount() {
        String voIPAccount = userVoIPAccount;
        if (voIPAccount.contains("#")) {
            voIPAccount = voIPAccount.substring(voIPAccount.lastIndexOf("#")+1,voIPAccount.length());
        }
        LogUtils.d("voIPAccount = " + voIPAccount);
        return voIPAccount;
    }

    public void setUserVoIPAccount(String userVoIPAccount) {
        this.userVoIPAccount = userVoIPAccount;
    }

    public long getUnreadNum() {
        return unreadNum;
    }

    public void setUnreadNum(long unreadNum) {
        this.unreadNum = unreadNum;
    }

    public String getUserVoIPPwd() {
        return userVoIPPwd;
    }

    public void setUserVoIPPwd(String userVoIPPwd) {
        this.userVoIPPwd = userVoIPPwd;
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

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Third foreign collection, filled the same way as push and group: from IFriend rows that
     * point to this user.
     */
    @ForeignCollectionField
    private ForeignCollection<IFriend> friends;

    public ForeignCollection<IFriend> getFriends() {
        return friends;
    }

    public void setFriends(ForeignCollection<IFriend> friends) {
        this.friends = friends;
    }

    /**
     * Lists the six string columns only; unreadNum and the collections are left out.
     */
    @Override
    public String toString() {
        return "IUser{" +
                "userToken='" + userToken + '\'' +
                ", userSubToken='" + userSubToken + '\'' +
                ", userSubAccount='" + userSubAccount + '\'' +
                ", userVoIPPwd='" + userVoIPPwd + '\'' +
                ", userVoIPAccount='" + userVoIPAccount + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes six strings and then the long, in the order the Parcel constructor reads them back;
     * any new field must go into both at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.userVoIPAccount);
        dest.writeString(this.userVoIPPwd);
        dest.writeString(this.userSubAccount);
        dest.writeString(this.userSubToken);
        dest.writeString(this.userToken);
        dest.writeLong(unreadNum);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; a mismatch would shift every later value
     * into the wrong field.
     */
    protected IUser(Parcel in) {
        this.userId = in.readString();
        this.userVoIPAccount = in.readString();
        this.userVoIPPwd = in.readString();
        this.userSubAccount = in.readString();
        this.userSubToken = in.readString();
        this.userToken = in.readString();
        this.unreadNum = in.readLong();
    }

    /**
     * Static CREATOR that the Parcelable mechanism looks up to rebuild IUser objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<IUser> CREATOR = new Parcelable.Creator<IUser>() {
        @Override
        public IUser createFromParcel(Parcel source) {
            return new IUser(source);
        }

        @Override
        public IUser[] newArray(int size) {
            return new IUser[size];
        }
    };
}
