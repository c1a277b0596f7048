/*
 * Caches the widgets of one outgoing voice message row in a chat timeline, including a voice
 * button that contains the playback image. It maps a send state onto a spinner and a failure icon.
 * The constructor resolves everything once from the row view, and the getters plus the interface
 * methods getAvatar, getTime and getAudioView return those cached references. setState has to run
 * before setOnFailedButtonClicked, because the listener is attached or cleared based on the
 * failure icon's visibility at the moment of that call.
 */
package com.sybetia.dalusi.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.db.model.IMessage;

public class ItemConversationTimelineListToVoiceChatHolder implements BaseChatHolder, BaseVoiceHolder,
        RetryHandler {
    private TextView itemConversationTimelineToTime;
    private ProgressBar itemConversationTimelineToState;
    private ImageView itemConversationTimelineToFailed;
    private TextView itemConversationTimelineToMsg;
    private LinearLayout itemConversationTimelineToVoiceButton;
    private ImageView itemConversationTimelineToImage;
    private ImageView itemConversationTimelineToAvatar;

    public ItemConversationTimelineListToVoiceChatHolder(View view) {
        itemConversationTimelineToTime = (TextView) view
                .findViewById(R.id.item_conversation_timeline_to_time);
        itemConversationTimelineToState = (ProgressBar) view
                .findViewById(R.id.state);
        itemConversationTimelineToFailed = (ImageView) view
                .findViewById(R.id.fail);
        itemConversationTimelineToMsg = (TextView) view
                .findViewById(R.id.item_conversation_timeline_msg);
        itemConversationTimelineToVoiceButton = (LinearLayout) view
                .findViewById(R.id.item_conversation_timeline_to_voice_button);
        // The playback image is searched inside the voice button rather than the whole row. The
        // voice button must therefore be present in the layout, or this lookup throws a
        // NullPointerException.
        itemConversationTimelineToImage = (ImageView) itemConversationTimelineToVoiceButton
                .findViewById(R.id.item_conversation_timeline_to_image);
        itemConversationTimelineToAvatar = (ImageView) view
                .findViewById(R.id.item_conversation_timeline_to_avatar);
    }

    public ImageView getItemConversationTimelineToImage() {
        return itemConversationTimelineToImage;
    }

    public ImageView getItemConversationTimelineToAvatar() {
        return itemConversationTimelineToAvatar;
    }

    public ProgressBar getItemConversationTimelineToState() {
        return itemConversationTimelineToState;
    }

    public TextView getItemConversationTimelineToTime() {
        return itemConversationTimelineToTime;
    }

    public TextView getItemConversationTimelineToMsg() {
        return itemConversationTimelineToMsg;
    }

    public LinearLayout getItemConversationTimelineToVoiceButton() {
        return itemConversationTimelineToVoiceButton;
    }

    @Override
    public ImageView getAvatar() {
        return itemConversationTimelineToAvatar;
    }

    @Override
    public TextView getTime() {
        return itemConversationTimelineToTime;
    }

    @Override
    public void setState(int state, Context context) {
        if (itemConversationTimelineToState != null) {
            itemConversationTimelineToState.getLayoutParams();
            switch (state) {
                case IMessage.STATE_SUCCESS:// 发送成功
                    this.itemConversationTimelineToState
                            .setVisibility(View.GONE);
                    this.itemConversationTimelineToFailed
                            .setVisibility(View.GONE);
                    LogUtils.d("STATE_SUCCESS");
                    break;
                case IMessage.STATE_PENDING:// 开始发送
                    this.itemConversationTimelineToState.setVisibility(View.VISIBLE);
                    this.itemConversationTimelineToFailed.setVisibility(View.GONE);
                    LogUtils.d("STATE_PENDING");
                    break;
                case IMessage.STATE_FAILED:// 发送失败
                    this.itemConversationTimelineToState
                            .setVisibility(View.GONE);
                    this.itemConversationTimelineToFailed
                            .setVisibility(View.VISIBLE);
                    LogUtils.d("STATE_FAILED");
                    break;
            }
        }
    }

    @Override
    public void setOnFailedButtonClicked(View.OnClickListener listener) {
        if (itemConversationTimelineToFailed.getVisibility() == View.VISIBLE) {
            itemConversationTimelineToFailed.setOnClickListener(listener);
        } else {
            itemConversationTimelineToFailed.setOnClickListener(null);
        }
    }

    @Override
    public ImageView getAudioView() {
        return itemConversationTimelineToImage;
    }
}
