/*
 * Caches the four child views of one "from" chat row (avatar, message text, image, time), looking
 * each up once in the constructor so callers never search the view tree again. Callers read them
 * through the getters, and getAvatar and getTime expose the same avatar and time views through the
 * BaseChatHolder contract.
 */
package com.sybetia.dalusi.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ListFromChatHolder implements BaseChatHolder{
    private ImageView itemConversationTimelineFromAvatar;
    private TextView itemConversationTimelineFromMsg;
    private ImageView itemConversationTimelineFromImage;
    private TextView itemConversationTimelineFromTime;

    public ListFromChatHolder(View view) {
        itemConversationTimelineFromAvatar = (ImageView) view
                .findViewById(R.id.item_conversation_timeline_from_avatar);

        // The message view uses the id item_conversation_timeline_msg, the same id
        // ListToChatHolder looks up, not a "from"-prefixed one.
        itemConversationTimelineFromMsg = (TextView) view.findViewById(R.id.item_conversation_timeline_msg);
        itemConversationTimelineFromImage = (ImageView) view.findViewById(R.id.item_conversation_timeline_from_image);
        itemConversationTimelineFromTime=(TextView)view.findViewById(R.id.item_conversation_timeline_from_time);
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

    public TextView getItemConversationTimelineFromTime() {
        return itemConversationTimelineFromTime;
    }

    /**
     * Returns the same object as getItemConversationTimelineFromAvatar.
     */
    @Override
    public ImageView getAvatar() {
        return itemConversationTimelineFromAvatar;
    }


    @Override
    public TextView getTime() {
        return itemConversationTimelineFromTime;
    }

    /**
     * Does nothing, so any state code passed in leaves this row unchanged and context is unused.
     */
    @Override
    public void setState(int what, Context context) {

    }
}
