/*
 * ORMLite entity for one tb_message row. It holds a text or file payload, timing, read and send
 * flags, and integer codes for type, direction and state taken from the constants declared next to
 * each field. A message can point to an IFriend, an IGroup and an IOrder, each by that row's _id.
 * Unsaved targets are inserted with the message and loaded back on query. compareTo orders
 * messages by msgTime, so Collections.sort puts the oldest first.
 */
package com.sybetia.dalusi.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_message")
public class IMessage implements Comparable<IMessage> {

    /**
     * Local generated key, kept separate from msgId, which is set through setMsgId.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;

    @DatabaseField(columnName = "msgId")
    private int msgId;

    @DatabaseField(columnName = "to")
    private String to;

    @DatabaseField(columnName = "sessionId")
    private String sessionId;// 会话ID

    @DatabaseField(columnName = "msg")
    private String msg;

    /*消息类型*/
    public static final int TYPE_UNKNOWN = 0;//未知
    public static final int TYPE_FILE = 1;//文件
    public static final int TYPE_VOICE = 2;//语音
    public static final int TYPE_TEXT = 3;//文本
    public static final int TYPE_IMAGE = 4;//图片
    /**
     * Holds one TYPE_ value; a new object starts at 0, which equals TYPE_UNKNOWN.
     */
    @DatabaseField(columnName = "type")
    private int type;

    /*消息方向*/
    public static final int DIRECTION_DRAFT = 1;//草稿
    public static final int DIRECTION_SEND = 2;//发送
    public static final int DIRECTION_RECEIVE = 3;//接收
    /**
     * Holds one DIRECTION_ value; these start at 1, so the 0 of an object never given a direction
     * matches none of them.
     */
    @DatabaseField(columnName = "direction")
    private int direction;

    /**
     * Boxed so the column can be null, but compareTo unboxes it, so every message that is sorted
     * needs a msgTime.
     */
    @DatabaseField(columnName = "msgTime")
    private Long msgTime;

    @DatabaseField(columnName = "logTime")
    private Long logTime;


    @DatabaseField(columnName = "fileName")
    private String fileName;

    @DatabaseField(columnName = "fileExt")
    private String fileExt;

    @DatabaseField(columnName = "remoteUrl")
    private String remoteUrl;

    @DatabaseField(columnName = "thumbnailFileUrl")
    private String thumbnailFileUrl;

    @DatabaseField(columnName = "localUrl")
    private String localUrl;

    @DatabaseField(columnName = "length")
    private long length;//文件长度、字节大小

    @DatabaseField(columnName = "duration")
    private long duration;//语音时长

    @DatabaseField(columnName = "isRead", defaultValue = "false")
    private boolean isRead = false;

    /*消息状态*/
    public static final int STATE_SUCCESS = 0;//成功
    public static final int STATE_PENDING = 1;//处理中
    public static final int STATE_FAILED = 2;//失败
    /**
     * Holds one STATE_ value; both the column default and the Java default are 0, so a message
     * counts as STATE_SUCCESS until it is set otherwise.
     */
    @DatabaseField(columnName = "state", defaultValue = "0")
    private int state;

    @DatabaseField(columnName = "needSend", defaultValue = "false")
    private boolean needSend = false;

    /**
     * Joins on tb_friend._id; an IFriend whose _id is still 0 is inserted when this message is
     * created, and the full friend is loaded on read.
     */
    @DatabaseField(columnName = "friend_Id", foreign = true, foreignColumnName = "_id", foreignAutoCreate = true, foreignAutoRefresh = true)
    private IFriend friend;

    @DatabaseField(columnName = "group_Id", foreign = true, foreignColumnName = "_id", foreignAutoCreate = true, foreignAutoRefresh = true)
    private IGroup group;

    /**
     * Points at the generated _id of tb_order, not at that table's own column that is also named
     * order_Id.
     */
    @DatabaseField(columnName = "order_Id", foreign = true, foreignColumnName = "_id", foreignAutoCreate = true, foreignAutoRefresh = true)
    private IOrder order;

    /**
     * The Java field isGroupMessage maps to the column named isGroup, so queries must use isGroup.
     */
    @DatabaseField(columnName = "isGroup", defaultValue = "false")
    private boolean isGroupMessage = false;

    public IOrder getOrder() {
        return order;
    }

    public void setOrder(IOrder order) {
        this.order = order;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getThumbnailFileUrl() {
        return thumbnailFileUrl;
    }

    public void setThumbnailFileUrl(String thumbnailFileUrl) {
        this.thumbnailFileUrl = thumbnailFileUrl;
    }

    public boolean isGroupMessage() {
        return isGroupMessage;
    }

    public void setIsGroupMessage(boolean isGroupMessage) {
        this.isGroupMessage = isGroupMessage;
    }

    public IGroup getGroup() {
        return group;
    }

    public void setGroup(IGroup group) {
        this.group = group;
    }

    public boolean isNeedSend() {
        return needSend;
    }

    public void setNeedSend(boolean needSend) {
        this.needSend = needSend;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public Long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(Long msgTime) {
        this.msgTime = msgTime;
    }

    public Long getLogTime() {
        return logTime;
    }

    public void setLogTime(Long logTime) {
        this.logTime = logTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public IFriend getFriend() {
        return friend;
    }

    public void setFriend(IFriend friend) {
        this.friend = friend;
    }

    @Override
    public String toString() {
        // Prints the friend through IFriend.toString, which in turn prints its user; group, order
        // and isGroupMessage are left out.
        return "IMessage{" +
                "_id=" + _id +
                ", msgId=" + msgId +
                ", to='" + to + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", msg='" + msg + '\'' +
                ", type=" + type +
                ", direction=" + direction +
                ", msgTime=" + msgTime +
                ", logTime=" + logTime +
                ", fileName='" + fileName + '\'' +
                ", fileExt='" + fileExt + '\'' +
                ", remoteUrl='" + remoteUrl + '\'' +
                ", thumbnailFileUrl='" + thumbnailFileUrl + '\'' +
                ", localUrl='" + localUrl + '\'' +
                ", length=" + length +
                ", duration=" + duration +
                ", isRead=" + isRead +
                ", state=" + state +
                ", needSend=" + needSend +
                ", friend=" + friend +
                '}';
    }

    @Override
    public int compareTo(IMessage another) {
        // Sorts ascending by msgTime: with this at 100 and another at 200 the result is -1, so
        // this sorts first; equal times give 0 and keep their relative order under the stable
        // Collections.sort.
        if (another.getMsgTime() > this.msgTime) {
            return -1;
        } else if (another.getMsgTime() < this.msgTime) {
            return 1;
        }
        return 0;
    }
}
