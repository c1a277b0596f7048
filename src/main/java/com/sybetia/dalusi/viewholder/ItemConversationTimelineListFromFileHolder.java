/*
 * Holds the views of an incoming file message row in the chat timeline: time, avatar, file image,
 * message text and a progress bar. Implementing BaseChatHolder lets shared code fill in the avatar
 * and time without knowing the row type. getAvatar and getTime return the same objects as the
 * longer-named getters.
 */
package com.sybetia.dalusi.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * 聊天记录中的文件消息
 */
public class ItemConversationTimelineListFromFileHolder implements BaseChatHolder {
    private TextView itemConversationTimelineFromMsg;
    private TextView itemConversationTimelineFromTime;
    private ProgressBar progress;
    private ImageView itemConversationTimelineFromImage;
    private ImageView itemConversationTimelineFromAvatar;

    public ItemConversationTimelineListFromFileHolder(View v) {
        itemConversationTimelineFromTime = (TextView) v
                .findViewById(R.id.item_conversation_timeline_from_time);
        itemConversationTimelineFromAvatar = (ImageView) v
                .findViewById(R.id.item_conversation_timeline_from_avatar);
        itemConversationTimelineFromImage = (ImageView) v
                .findViewById(R.id.item_conversation_timeline_from_image);
        itemConversationTimelineFromMsg = (TextView) v
                .findViewById(R.id.item_conversation_timeline_msg);
        progress = (ProgressBar) v.findViewById(R.id.progress);
    }

    public TextView getItemConversationTimelineFromMsg() {
        return itemConversationTimelineFromMsg;
    }


    /**
     * The progress bar is reached only through this class, not through the interface, so callers
     * need the concrete type to update it.
     */
    public ProgressBar getProgress() {
        return progress;
    }

    public TextView getItemConversationTimelineFromTime() {
        return itemConversationTimelineFromTime;
    }

    public ImageView getItemConversationTimelineFromImage() {
        return itemConversationTimelineFromImage;
    }

    public ImageView getItemConversationTimelineFromAvatar() {
        return itemConversationTimelineFromAvatar;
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
     * Empty body, so any state passed in leaves this row unchanged.
     */
    @Override
    public void setState(int state, Context context) {
    }
}
