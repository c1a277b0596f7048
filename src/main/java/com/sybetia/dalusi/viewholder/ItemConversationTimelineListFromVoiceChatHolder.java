/*
 * Holds the views of an incoming voice message row in the chat timeline. It implements both
 * BaseChatHolder and BaseVoiceHolder, so one object serves code that sets the avatar and time and
 * code that works with the audio view. The image view sits inside the voice button layout and is
 * also returned as the audio view.
 */
package com.sybetia.dalusi.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * 聊天记录中的语音消息
 */
public class ItemConversationTimelineListFromVoiceChatHolder implements BaseChatHolder, BaseVoiceHolder {
    private TextView itemConversationTimelineFromTime;
    private ImageView itemConversationTimelineFromAvatar;
    private LinearLayout itemConversationTimelineFromVoiceButton;
    private ImageView itemConversationTimelineFromImage;
    private TextView itemConversationTimelineFromMsg;

    public ItemConversationTimelineListFromVoiceChatHolder(View v) {
        itemConversationTimelineFromTime = (TextView) v
                .findViewById(R.id.item_conversation_timeline_from_time);
        itemConversationTimelineFromAvatar = (ImageView) v
                .findViewById(R.id.item_conversation_timeline_from_avatar);
        itemConversationTimelineFromVoiceButton = (LinearLayout) v
                .findViewById(R.id.item_conversation_timeline_from_voice_button);
        // The image is searched only within the voice button, so it must be nested there; a
        // missing button makes this lookup throw a NullPointerException.
        itemConversationTimelineFromImage = (ImageView) itemConversationTimelineFromVoiceButton
                .findViewById(R.id.item_conversation_timeline_from_image);
        itemConversationTimelineFromMsg = (TextView) v
                .findViewById(R.id.item_conversation_timeline_msg);
    }

    public LinearLayout getItemConversationTimelineFromVoiceButton() {
        return itemConversationTimelineFromVoiceButton;
    }

    public TextView getItemConversationTimelineFromTime() {
        return itemConversationTimelineFromTime;
    }

    public ImageView getItemConversationTimelineFromAvatar() {
        return itemConversationTimelineFromAvatar;
    }

    public TextView getItemConversationTimelineFromMsg() {
        return itemConversationTimelineFromMsg;
    }

    public ImageView getItemConversationTimelineFromImage() {
        return itemConversationTimelineFromImage;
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
     * Empty body, so the given state has no effect on this row.
     */
    @Override
    public void setState(int state, Context context) {
    }

    /**
     * Returns the image found inside the voice button, the same object that
     * getItemConversationTimelineFromImage returns.
     */
    @Override
    public ImageView getAudioView() {
        return itemConversationTimelineFromImage;
    }
}
