/*
 * Common view accessors for chat row holders: the avatar image, the time label, and a hook that
 * applies an integer state using a Context.
 */
package com.sybetia.dalusi.viewholder;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 所有聊天消息的父类
 */
public interface BaseChatHolder {
	public ImageView getAvatar();
	public TextView getTime();
	public void setState(int state, Context context);
}
