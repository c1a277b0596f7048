/*
 * Caches the widgets of one outgoing payment message row in a chat timeline and shows its send
 * state through a single progress bar whose indeterminate drawable is swapped per state. The
 * constructor resolves all widgets once from the row view, and the getters, including the
 * interface methods getAvatar and getTime, return those cached references. Unlike the file and
 * voice rows, there is no separate failure icon; the failed state reuses the same bar with a
 * different drawable.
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

public class ItemConversationTimelineListToPayHolder implements BaseChatHolder,
        RetryHandler {

    private TextView itemConversationTimelineToTime;
    private ProgressBar state;
    private ImageView imageView;
    private TextView textView2;
    private TextView itemConversationTimelineToMsg;
    private ImageView itemConversationTimelineToAvatar;

    /**
     * Widgets are resolved once here. An id missing from the inflated layout leaves its field
     * null, and setState guards against that only for the state bar.
     */
    public ItemConversationTimelineListToPayHolder(View view) {
        itemConversationTimelineToTime = (TextView) view
                .findViewById(R.id.item_conversation_timeline_to_time);
        state = (ProgressBar) view.findViewById(R.id.state);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        textView2 = (TextView) view.findViewById(R.id.textView2);
        itemConversationTimelineToMsg = (TextView) view
                .findViewById(R.id.item_conversation_timeline_msg);
        itemConversationTimelineToAvatar = (ImageView) view
                .findViewById(R.id.item_conversation_timeline_to_avatar);
    }

    public TextView getItemConversationTimelineToTime() {
        return itemConversationTimelineToTime;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ImageView getItemConversationTimelineToAvatar() {
        return itemConversationTimelineToAvatar;
    }

    public TextView getTextView2() {
        return textView2;
    }

    public ProgressBar getState() {
        return state;
    }

    public TextView getItemConversationTimelineToMsg() {
        return itemConversationTimelineToMsg;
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
        if (this.state != null) {
            switch (state) {
                case IMessage.STATE_SUCCESS:// 发送成功
                    this.state.setVisibility(View.GONE);
                    this.state.setIndeterminateDrawable(null);
                    LogUtils.d("STATE_SUCCESS");
                    break;
                case IMessage.STATE_PENDING:// 开始发送
                    this.state.setVisibility(View.VISIBLE);
                    this.state
                            .setIndeterminateDrawable(context
                                    .getResources()
                                    .getDrawable(R.drawable.rotate));
                    LogUtils.d("STATE_PENDING");
                    break;
                case IMessage.STATE_FAILED:// 发送失败
                    this.state.setVisibility(View.VISIBLE);
                    this.state.setIndeterminateDrawable(context.getResources()
                            .getDrawable(R.drawable.state_failed));
                    LogUtils.d("STATE_FAILED");
                    break;
            }
        }
    }

    @Override
    public void setOnFailedButtonClicked(View.OnClickListener listener) {
    }
}
