/*
 * ORMLite entity for one chat record in table tb_chatInfo. It holds a generated key, integer type
 * and direction codes, message and log times, a read flag, a reference to the lawyer, and four
 * optional references to text, image, voice and file body rows. Foreign fields are auto-created on
 * insert and auto-refreshed on query. Saving a record therefore also inserts related rows that
 * have no id yet, and loading a record fills the related rows in.
 */
package com.sybetia.dalusi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 会话信息Bean类,包含会话ID、会话类型,时间等;
 */
@DatabaseTable(tableName = "tb_chatInfo")
public class ChatInfoBean {
    /**
     * Codes for the type column; an int field that was never set holds 0, which reads as
     * TYPE_UNKNOWN.
     */
    public static final int TYPE_UNKNOWN = 0x00;//未知类型
    public static final int TYPE_FILE = 0x01;//文件类型
    public static final int TYPE_VOICE = 0x02;//音频类型
    public static final int TYPE_TEXT = 0x03;//文字类型
    public static final int TYPE_IMAGE = 0x04;//图片类型
    /**
     * Codes for the direction column; there is no code for 0, the value an unset direction holds.
     */
    public static final int DIRECTION_DRAFT = 0x01;//草稿
    public static final int DIRECTION_SEND = 0x02;//发送
    public static final int DIRECTION_RECEIVE = 0x03;//接收
    /**
     * ORMLite fills this on insert; before that it is 0.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;//自增量主键
    @DatabaseField(columnName = "to")
    private String to;
    @DatabaseField(columnName = "sessionId")
    private String sessionId;
    @DatabaseField(columnName = "type")
    private int type;
    /**
     * The stored column is named lawyerId and holds the lawyer's lawyerId string, not its _id,
     * because foreignColumnName points there. LawyerBean.compareTo filters chats by this same
     * column name.
     */
    @DatabaseField(columnName = "lawyerId", foreign = true, foreignAutoCreate = true, foreignColumnName = "lawyerId", foreignAutoRefresh = true)
    private LawyerBean lawyer;
    @DatabaseField(columnName = "direction")
    private int direction;
    /**
     * A boxed Long, so the column can be null; LawyerBean.compareTo reads a null msgTime as 0.
     */
    @DatabaseField(columnName = "msgTime")
    private Long msgTime;
    @DatabaseField(columnName = "logTime")
    private Long logTime;
    @DatabaseField(columnName = "isRead")
    private boolean isRead = false;
    /**
     * Each body reference joins on the body table's _id and may be null. A record can therefore
     * carry any number of the four bodies, and nothing here ties the one that is set to type.
     */
    @DatabaseField(columnName = "textMsgBody_id", foreign = true, foreignAutoCreate = true, foreignColumnName = "_id", foreignAutoRefresh = true, canBeNull = true)
    private TextMsgBody textMsgBody;
    @DatabaseField(columnName = "imageMsgBody_id", foreign = true, foreignAutoCreate = true, foreignColumnName = "_id", foreignAutoRefresh = true, canBeNull = true)
    private ImageMsgBody imageMsgBody;
    @DatabaseField(columnName = "voiceMsgBody_id", foreign = true, foreignAutoCreate = true, foreignColumnName = "_id", foreignAutoRefresh = true, canBeNull = true)
    private VoiceMsgBody voiceMsgBody;
    @DatabaseField(columnName = "fileMsgBody_id", foreign = true, foreignAutoCreate = true, foreignColumnName = "_id", foreignAutoRefresh = true, canBeNull = true)
    private FileMsgBody fileMsgBody;

    public VoiceMsgBody getVoiceMsgBody() {
        return voiceMsgBody;
    }

    public void setVoiceMsgBody(VoiceMsgBody voiceMsgBody) {
        this.voiceMsgBody = voiceMsgBody;
    }

    public FileMsgBody getFileMsgBody() {
        return fileMsgBody;
    }

    public void setFileMsgBody(FileMsgBody fileMsgBody) {
        this.fileMsgBody = fileMsgBody;
    }

    public ImageMsgBody getImageMsgBody() {
        return imageMsgBody;
    }

    public void setImageMsgBody(ImageMsgBody imageMsgBody) {
        this.imageMsgBody = imageMsgBody;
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

    public LawyerBean getLawyer() {
        return lawyer;
    }

    public void setLawyer(LawyerBean lawyer) {
        this.lawyer = lawyer;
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

    public TextMsgBody getTextMsgBody() {
        return textMsgBody;
    }

    public void setTextMsgBody(TextMsgBody textMsgBody) {
        this.textMsgBody = textMsgBody;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
