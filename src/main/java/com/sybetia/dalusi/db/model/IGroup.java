/*
 * ORMLite entity for a tb_group row, also passed between Android components as a Parcelable. The
 * owner IUser is joined through its userId value. friends and messages are collections that
 * ORMLite fills from IFriend and IMessage rows storing this group's _id. Only the scalar fields
 * and the user cross a parcel, and they are read back in the order written.
 */
package com.sybetia.dalusi.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.sybetia.dalusi.model.DialogueExt;

@DatabaseTable(tableName = "tb_group")
public class IGroup extends DialogueExt implements Parcelable {

    /**
     * Database-generated key; IFriend.group and IMessage.group reference it.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _Id;

    @DatabaseField(columnName = "groupName", canBeNull = true)
    private String groupName;

    @DatabaseField(columnName = "groupVoIPAccount")
    private String groupVoIPAccount;

    /**
     * Filled from tb_friend rows whose groupId column holds this _id.
     */
    @ForeignCollectionField
    private ForeignCollection<IFriend> friends;

    @DatabaseField(columnName = "groupAvatarUrl", canBeNull = true)
    private String groupAvatarUrl;

    @DatabaseField(columnName = "unreadNum", canBeNull = true)
    private long unreadNum;

    @ForeignCollectionField
    private ForeignCollection<IMessage> messages;

    /**
     * Joins on the user's userId value, not on a row id; a user not yet stored is inserted along
     * with the group, and the full user is loaded whenever the group is read.
     */
    @DatabaseField(columnName = "userId", foreign = true, foreignColumnName = "userId", foreignAutoCreate = true, foreignAutoRefresh = true)
    private IUser user;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupVoIPAccount() {
        return groupVoIPAccount;
    }

    public void setGroupVoIPAccount(String groupVoIPAccount) {
        this.groupVoIPAccount = groupVoIPAccount;
    }

    public ForeignCollection<IFriend> getFriends() {
        return friends;
    }

    public void setFriends(ForeignCollection<IFriend> friends) {
        this.friends = friends;
    }

    public String getGroupAvatarUrl() {
        return groupAvatarUrl;
    }

    public void setGroupAvatarUrl(String groupAvatarUrl) {
        this.groupAvatarUrl = groupAvatarUrl;
    }

    public IGroup() {
    }

    @Override
    public String getAvatar() {
        return groupAvatarUrl;
    }

    @Override
    public long getUnreadNum() {
        return this.unreadNum;
    }

    @Override
    public String getName() {
        // Returns groupName as stored, with no fallback, so a group without a name yields null
        // here.
        return groupName;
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
        return getGroupVoIPAccount();
    }

    public void set_Id(int _Id) {
        this._Id = _Id;
    }

    public IUser getUser() {
        return user;
    }

    public void setUser(IUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "IGroup{" +
                "user=" + user +
                ", unreadNum=" + unreadNum +
                ", groupAvatarUrl='" + groupAvatarUrl + '\'' +
                ", groupVoIPAccount='" + groupVoIPAccount + '\'' +
                ", groupName='" + groupName + '\'' +
                ", _Id=" + _Id +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the Parcel constructor; friends and messages are not written, so after
        // unmarshalling both collections are null.
        dest.writeInt(this._Id);
        dest.writeString(this.groupName);
        dest.writeString(this.groupVoIPAccount);
        dest.writeString(this.groupAvatarUrl);
        dest.writeLong(this.unreadNum);
        // A null user is written as a null marker and comes back as null.
        dest.writeParcelable(this.user, 0);
    }

    public static final Parcelable.Creator<IGroup> CREATOR = new Parcelable.Creator<IGroup>() {
        @Override
        public IGroup createFromParcel(Parcel source) {
            return new IGroup(source);
        }

        @Override
        public IGroup[] newArray(int size) {
            return new IGroup[size];
        }
    };

    protected IGroup(Parcel in) {
        this._Id = in.readInt();
        this.groupName = in.readString();
        this.groupVoIPAccount = in.readString();
        this.groupAvatarUrl = in.readString();
        this.unreadNum = in.readLong();
        this.user = in.readParcelable(IUser.class.getClassLoader());
    }
}
