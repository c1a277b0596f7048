/*
 * A chat-screen click listener whose onClick ignores every click.
 */
package com.sybetia.dalusi.ui.listener;

import android.view.View;

/**
 * IM聊天界面所触发的事件统一监听处理
 */
public class ChatEventListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {

    }
}
