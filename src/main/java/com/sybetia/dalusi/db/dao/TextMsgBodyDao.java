package com.sybetia.dalusi.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sybetia.dalusi.model.TextMsgBody;

public class TextMsgBodyDao extends BaseDao {
    /**
     * Static and shared by every instance. getOpr returns null until onCreate has run on some
     * instance.
     */
    private static Dao<TextMsgBody,Integer> opr;

    public static Dao<TextMsgBody, Integer> getOpr() {
        return opr;
    }

    public TextMsgBodyDao(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        opr=  getDao(TextMsgBody.class);
    }
}
