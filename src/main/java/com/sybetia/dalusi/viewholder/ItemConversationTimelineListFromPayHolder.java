/*
 * Holds the views of an incoming payment message row in the chat timeline. These are the time,
 * avatar and message text, plus an image and a text view found by the generic ids imageView and
 * textView. Through BaseChatHolder, getAvatar and getTime return the same avatar and time views as
 * the specific getters.
 */
package com.sybetia.dalusi.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * 聊天记录中的支付消息
 */
public class ItemConversationTimelineListFromPayHolder implements BaseChatHolder {
    private ImageView itemConversationTimelineFromAvatar;
    private TextView itemConversationTimelineFromMsg;
    private TextView itemConversationTimelineFromTime;
    private ImageView imageView;
    private TextView textView;

    public ItemConversationTimelineListFromPayHolder(View v) {
        itemConversationTimelineFromTime = (TextView) v
                .findViewById(R.id.item_conversation_timeline_from_time);
        itemConversationTimelineFromAvatar = (ImageView) v
                .findViewById(R.id.item_conversation_timeline_from_avatar);
        imageView = (ImageView) v
                .findViewById(R.id.imageView);
        textView = (TextView) v
                .findViewById(R.id.textView);
        itemConversationTimelineFromMsg = (TextView) v
                .findViewById(R.id.item_conversation_timeline_msg);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getItemConversationTimelineFromMsg() {
        return itemConversationTimelineFromMsg;
    }

    public ImageView getItemConversationTimelineFromAvatar() {
        return itemConversationTimelineFromAvatar;
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getItemConversationTimelineFromTime() {
        return itemConversationTimelineFromTime;
    }

    @Override
    public ImageView getAvatar() {
        return itemConversationTimelineFromAvatar;
    }

    @Override
    public TextView getTime() {
        return itemConversationTimelineFromTime;
    }

    /**
     * Does nothing, so a state update leaves a payment row as it is.
     */
    @Override
    public void setState(int state, Context context) {
    }
}
