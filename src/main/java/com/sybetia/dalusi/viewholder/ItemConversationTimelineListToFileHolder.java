/*
 * Caches the widgets of one outgoing file message row in a chat timeline so an adapter can fill
 * them without repeated lookups. It also maps a send state onto the visibility of a spinner, a
 * failure icon and a second progress bar. The constructor resolves every widget once from the row
 * view, and the getters plus the interface methods getAvatar and getTime hand those references
 * out. setState has to run before setOnFailedButtonClicked, because the latter reads the failure
 * icon's current visibility to decide whether to attach the listener.
 */
package com.sybetia.dalusi.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.db.model.IMessage;

public class ItemConversationTimelineListToFileHolder implements BaseChatHolder,
        RetryHandler {

    private TextView itemConversationTimelineToTime;
    private ProgressBar state;
    private ImageView fail;
    private TextView itemConversationTimelineToMsg;
    private ProgressBar progress;
    private ImageView itemConversationTimelineToImage;
    private ImageView itemConversationTimelineToAvatar;

    /**
     * Each lookup searches the given row view by id. An id absent from the inflated layout leaves
     * its field null, and a widget of another class throws ClassCastException at the cast.
     */
    public ItemConversationTimelineListToFileHolder(View view) {
        itemConversationTimelineToTime = (TextView) view
                .findViewById(R.id.item_conversation_timeline_to_time);
        state = (ProgressBar) view.findViewById(R.id.state);
        fail = (ImageView) view.findViewById(R.id.fail);
        itemConversationTimelineToMsg = (TextView) view
                .findViewById(R.id.item_conversation_timeline_msg);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        itemConversationTimelineToImage = (ImageView) view
                .findViewById(R.id.item_conversation_timeline_to_image);
        itemConversationTimelineToAvatar = (ImageView) view
                .findViewById(R.id.item_conversation_timeline_to_avatar);
    }

    public TextView getItemConversationTimelineToMsg() {
        return itemConversationTimelineToMsg;
    }

    public ProgressBar getProgress() {
        return progress;
    }

    public ProgressBar getState() {
        return state;
    }

    public ImageView getItemConversationTimelineToImage() {
        return itemConversationTimelineToImage;
    }

    public TextView getItemConversationTimelineToTime() {
        return itemConversationTimelineToTime;
    }

    public ImageView getItemConversationTimelineToAvatar() {
        return itemConversationTimelineToAvatar;
    }

    /**
     * Returns the same avatar widget as getItemConversationTimelineToAvatar, reached here through
     * the chat holder interface.
     */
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
        if (this.state != null) {
            switch (state) {
                case IMessage.STATE_SUCCESS:// 发送成功
                    this.state.setVisibility(View.GONE);
                    this.fail.setVisibility(View.GONE);
                    this.progress.setVisibility(View.GONE);
                    LogUtils.d("STATE_SUCCESS");
                    break;
                case IMessage.STATE_PENDING:// 开始发送
                    this.state.setVisibility(View.VISIBLE);
                    this.fail.setVisibility(View.GONE);
                    this.progress.setVisibility(View.VISIBLE);
                    LogUtils.d("STATE_PENDING");
                    break;
                case IMessage.STATE_FAILED:// 发送失败
                    this.state.setVisibility(View.GONE);
                    this.fail.setVisibility(View.VISIBLE);
                    this.progress.setVisibility(View.GONE);
                    LogUtils.d("STATE_FAILED");
                    break;
            }
        }
    }

    @Override
    public void setOnFailedButtonClicked(View.OnClickListener listener) {
        if (this.fail.getVisibility() == View.VISIBLE) {
            this.fail.setOnClickListener(listener);
        } else {
            this.fail.setOnClickListener(null);
        }
    }
}
