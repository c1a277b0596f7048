package com.sybetia.dalusi.db.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sybetia.dalusi.db.dao.IUserDao;

/**
 * A push message row in tb_push, kept until HomeActivity has shown it. Each row belongs to the
 * user logged in when it arrived.
 */
@DatabaseTable(tableName = "tb_push")
public class IPush {

    @DatabaseField(columnName = "_id", generatedId = true)
    private int _Id;

    @DatabaseField(columnName = "msgId")
    private String msgId;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "content")
    private String content;

    /**
     * The push's extra JSON (see JPushExtra).
     */
    @DatabaseField(columnName = "extras")
    private String extras;

    /**
     * Joined on the user's userId column, which IPushDao.getAllPush filters on.
     */
    @DatabaseField(columnName = "userId", foreign = true, foreignColumnName = "userId", foreignAutoRefresh = true)
    private IUser user;

    public IPush() {
    }

    public IPush(Context context, String msgId, String title, String content, String extras) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.extras = extras;
        this.user = IUserDao.getInstance(context).getCurrentUser();
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getExtras() {
        return extras;
    }
}
