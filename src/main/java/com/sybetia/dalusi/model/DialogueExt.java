/*
 * Abstract dialogue base that orders dialogues newest first by the time of their latest message.
 * getLatestMessage looks that message up through IMessageDao, using the application's current
 * activity as the context.
 */
package com.sybetia.dalusi.model;

import android.content.Context;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.model.Dialogue;
import com.sybetia.dalusi.db.model.IMessage;

public abstract class DialogueExt implements Dialogue, Comparable<DialogueExt> {
    private IMessage latestMessage;

    // 按最新消息时间倒序排列
    @Override
    public int compareTo(DialogueExt another) {
        // A dialogue with no latest message sorts after one that has it; two without are equal.
        int result = 1;
        // Each call goes to the DAO, so every comparison runs two lookups.
        final IMessage thisMsg = this.getLatestMessage();
        final IMessage anotherMsg = another.getLatestMessage();

        if (thisMsg == null || anotherMsg == null) {
            return thisMsg == anotherMsg ? 0 : thisMsg == null ? result : -1;
        }

        // Example: times 200 and 100 give -1, so the dialogue at 200 sorts first; equal times give
        // 0; otherwise result keeps its initial 1.
        if (thisMsg.getMsgTime() > anotherMsg.getMsgTime()) {
            result = -1;
        } else if (thisMsg.getMsgTime() >= anotherMsg.getMsgTime()) {
            result = 0;
        }

        return result;
    }

    public IMessage getLatestMessage() {
        Context context = DLSApplication.getActivity();
        // With no current activity this returns null, and compareTo then sorts this dialogue last.
        if (context == null) {
            LogUtils.e("context == null!");
            return null;
        }
        return IMessageDao.getInstance(context).getLatestMessage(this);
    }
}
