/*
 * ORMLite entity for a tb_friend row that can also travel between Android components as a
 * Parcelable. It links to its owner IUser through the userId column, which holds that user's
 * userId rather than a row id, and to an IGroup by _id. ORMLite fills messages from IMessage rows
 * that point back here. The foreign references are auto-created on insert and auto-refreshed on
 * query. Parcel writing and the Parcel constructor must visit the same fields in the same order.
 */
package com.sybetia.dalusi.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.sybetia.dalusi.model.DialogueExt;

@DatabaseTable(tableName = "tb_friend")
public class IFriend extends DialogueExt implements Parcelable {

    /**
     * The database generates this on insert, so it is 0 on an object not yet saved; ORMLite's
     * foreignAutoCreate in IMessage relies on that 0 to insert the friend first.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _Id;

    @DatabaseField(columnName = "friendId", canBeNull = true)
    private String friendId;

    @DatabaseField(columnName = "friendName", canBeNull = true)
    private String friendName;

    @DatabaseField(columnName = "friendVoIPAccount")
    private String friendVoIPAccount;

    @DatabaseField(columnName = "friendAvatarUrl", canBeNull = true)
    private String friendAvatarUrl;

    @DatabaseField(columnName = "friendPhoneNo")
    private String friendPhoneNo;// 注册的电话号码

    @DatabaseField(columnName = "unreadNum", canBeNull = true)
    private long unreadNum;

    /**
     * Lazily filled by ORMLite from tb_message rows whose friend_Id equals this _id; it is null on
     * objects built by hand or read from a parcel.
     */
    @ForeignCollectionField
    private ForeignCollection<IMessage> messages;

    @DatabaseField(columnName = "userId", foreign = true, foreignColumnName = "userId", foreignAutoCreate = true, foreignAutoRefresh = true)
    private IUser user;

    @DatabaseField(columnName = "groupId", foreign = true, foreignColumnName = "_id", foreignAutoCreate = true, foreignAutoRefresh = true)
    private IGroup group;

    @DatabaseField(columnName = "isDesk", defaultValue = "false")
    private boolean isDesk;

    /**
     * The column defaults to true, but a freshly constructed object holds false until setIsPending
     * is called.
     */
    @DatabaseField(columnName = "isPending", defaultValue = "true")
    private boolean isPending;

    public boolean isPending() {
        return isPending;
    }

    public void setIsPending(boolean isPending) {
        this.isPending = isPending;
    }

    public String getFriendPhoneNo() {
        return friendPhoneNo;
    }

    public void setFriendPhoneNo(String friendPhoneNo) {
        this.friendPhoneNo = friendPhoneNo;
    }

    public IFriend() {
    }

    public IGroup getGroup() {
        return group;
    }

    public void setGroup(IGroup group) {
        this.group = group;
    }

    @Override
    public String getAvatar() {
        return friendAvatarUrl;
    }

    @Override
    public long getUnreadNum() {
        return this.unreadNum;
    }

    @Override
    public String getName() {
        // Falls back from friendName to friendPhoneNo to friendVoIPAccount, treating null and
        // empty alike through TextUtils.isEmpty; with name null, phone empty and account a1 the
        // result is a1, and it is null if the account is null too.
        return TextUtils.isEmpty(friendName) ? (!TextUtils.isEmpty(friendPhoneNo) ? friendPhoneNo : friendVoIPAccount) : friendName;
    }

    public void setUnreadNum(long unreadNum) {
        this.unreadNum = unreadNum;
    }

    public ForeignCollection<IMessage> getMessages() {
        return messages;
    }

    public void setMessages(ForeignCollection<IMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int get_Id() {
        return _Id;
    }

    @Override
    public String getVoIPAccount() {
        return getFriendVoIPAccount();
    }

    public void set_Id(int _Id) {
        this._Id = _Id;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getFriendVoIPAccount() {
        return friendVoIPAccount;
    }

    public void setFriendVoIPAccount(String friendVoIPAccount) {
        this.friendVoIPAccount = friendVoIPAccount;
    }

    public String getFriendAvatarUrl() {
        return friendAvatarUrl;
    }

    public void setFriendAvatarUrl(String friendAvatarUrl) {
        this.friendAvatarUrl = friendAvatarUrl;
    }

    public boolean isDesk() {
        return isDesk;
    }

    public void setIsDesk(boolean isDesk) {
        this.isDesk = isDesk;
    }

    public IUser getUser() {
        return user;
    }

    public void setUser(IUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "IFriend{" +
                "user=" + user +
                ", friendAvatarUrl='" + friendAvatarUrl + '\'' +
                ", friendVoIPAccount='" + friendVoIPAccount + '\'' +
                ", friendName='" + friendName + '\'' +
                ", friendId='" + friendId + '\'' +
                ", _Id=" + _Id +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; messages is not written, so
        // a friend read back from a parcel has no message collection.
        dest.writeInt(this._Id);
        dest.writeString(this.friendId);
        dest.writeString(this.friendName);
        dest.writeString(this.friendVoIPAccount);
        dest.writeString(this.friendAvatarUrl);
        dest.writeString(this.friendPhoneNo);
        dest.writeLong(this.unreadNum);
        // writeParcelable records the concrete class, and a null user or group round-trips as
        // null.
        dest.writeParcelable(this.user, 0);
        dest.writeParcelable(this.group, 0);
        // Booleans go out as one byte, 1 or 0, and are read back as != 0.
        dest.writeByte(this.isDesk ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPending ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<IFriend> CREATOR = new Parcelable.Creator<IFriend>() {
        @Override
        public IFriend createFromParcel(Parcel source) {
            return new IFriend(source);
        }

        @Override
        public IFriend[] newArray(int size) {
            return new IFriend[size];
        }
    };

    protected IFriend(Parcel in) {
        this._Id = in.readInt();
        this.friendId = in.readString();
        this.friendName = in.readString();
        this.friendVoIPAccount = in.readString();
        this.friendAvatarUrl = in.readString();
        this.friendPhoneNo = in.readString();
        this.unreadNum = in.readLong();
        // Passing each class loader lets the nested object's CREATOR be found during
        // unmarshalling.
        this.user = in.readParcelable(IUser.class.getClassLoader());
        this.group = in.readParcelable(IGroup.class.getClassLoader());
        this.isDesk = in.readByte() != 0;
        this.isPending = in.readByte() != 0;
    }
}
