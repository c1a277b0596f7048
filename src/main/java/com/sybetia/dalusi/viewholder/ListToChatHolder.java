/*
 * Caches the views of one "to" chat row and switches a progress bar and a fail icon to show the
 * send state. setState takes 0 (done), 1 (pending) or 2 (failed). setOnFailedButtonClicked then
 * attaches or clears the fail icon's click listener depending on whether that icon is visible. So
 * the two calls must run in that order for a retry listener to take effect.
 */
package com.sybetia.dalusi.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.R;

public class ListToChatHolder implements BaseChatHolder, RetryHandler {
    private TextView itemConversationTimelineToTime;
    /**
     * Progress bar shown only while the state is pending.
     */
    private ProgressBar state;
    private TextView itemConversationTimelineToMsg;
    /**
     * Icon shown only in the failed state; its visibility also decides whether it gets a click
     * listener.
     */
    private ImageView fail;
    private ImageView itemConversationTimelineToImage;
    private ImageView itemConversationTimelineToAvatar;
    /**
     * State codes accepted by setState; any other value leaves both views as they were.
     */
    private static final int STATE_SUCCESS = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_FAILED = 2;

    public ListToChatHolder(View view) {
        state = (ProgressBar) view.findViewById(R.id.state);
        itemConversationTimelineToMsg = (TextView) view.findViewById(R.id.item_conversation_timeline_msg);
        fail = (ImageView) view.findViewById(R.id.fail);
        itemConversationTimelineToAvatar = (ImageView) view.findViewById(R.id.item_conversation_timeline_to_avatar);
        itemConversationTimelineToImage = (ImageView) view.findViewById(R.id.item_conversation_timeline_to_image);
        itemConversationTimelineToTime = (TextView) view
                .findViewById(R.id.item_conversation_timeline_to_time);
    }

    public TextView getItemConversationTimelineToTime() {
        return itemConversationTimelineToTime;
    }

    public ImageView getItemConversationTimelineToAvatar() {
        return itemConversationTimelineToAvatar;
    }

    public TextView getItemConversationTimelineToMsg() {
        return itemConversationTimelineToMsg;
    }

    public ProgressBar getState() {
        return state;
    }

    public ImageView getItemConversationTimelineToImage() {
        return itemConversationTimelineToImage;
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
    public void setState(int what, Context context) {
        // If the layout has no R.id.state view, the whole call does nothing, including the change
        // to fail.
        if (state != null) {
            // context is not used. Example: setState(2, ctx) hides the progress bar and shows the
            // fail icon. A later setState(0, ctx) hides both.
            switch (what) {
                case STATE_SUCCESS:
                    state.setVisibility(View.GONE);
                    fail.setVisibility(View.GONE);
                    LogUtils.d("STATE_SUCCESS");
                    break;
                case STATE_PENDING:
                    state.setVisibility(View.VISIBLE);
                    fail.setVisibility(View.GONE);
                    LogUtils.d("STATE_PENDING");
                    break;
                case STATE_FAILED:
                    state.setVisibility(View.GONE);
                    fail.setVisibility(View.VISIBLE);
                    LogUtils.d("STATE_FAILED");
                    break;
            }
        }
    }

    /**
     * Reads the fail icon's current visibility, so call setState first. After setState(2, ...) the
     * listener is attached; after setState(0, ...) or setState(1, ...) it is cleared.
     */
    @Override
    public void setOnFailedButtonClicked(View.OnClickListener listener) {
        if (fail.getVisibility() == View.VISIBLE) {
            fail.setOnClickListener(listener);
        } else {
            // Passing null removes any listener from an earlier call, so a hidden fail icon keeps
            // no click handler.
            fail.setOnClickListener(null);
        }
    }
}
