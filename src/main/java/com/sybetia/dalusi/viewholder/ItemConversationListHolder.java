/*
 * Holds the views of one conversation list row: avatar, name, time, last message text, state text
 * and a delete action label, all found once in the constructor from the row view. It implements no
 * shared interface, unlike the timeline holders, so callers reach each view only through its own
 * getter.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * 消息
 */
public class ItemConversationListHolder {
    private ImageView itemConversationListAvatar;
    private TextView itemConversationListName;
    private TextView itemConversationListTime;
    private TextView itemConversationListMsg;
    private TextView itemConversationListState;
    private TextView delete;

    public ItemConversationListHolder(View v) {
        itemConversationListAvatar = (ImageView) v
                .findViewById(R.id.item_conversation_list_avatar);
        itemConversationListName = (TextView) v
                .findViewById(R.id.item_conversation_list_name);
        itemConversationListTime = (TextView) v
                .findViewById(R.id.item_conversation_list_time);
        itemConversationListMsg = (TextView) v
                .findViewById(R.id.item_conversation_list_msg);
        itemConversationListState = (TextView) v
                .findViewById(R.id.item_conversation_list_state);
        // The delete label comes from delete_action, an id without the item_conversation_list
        // prefix, so the row layout must define it under that exact name.
        delete = (TextView) v
                .findViewById(R.id.delete_action);
    }

    public TextView getDelete() {
        return delete;
    }

    public TextView getItemConversationListTime() {
        return itemConversationListTime;
    }

    public TextView getItemConversationListState() {
        return itemConversationListState;
    }

    public ImageView getItemConversationListAvatar() {
        return itemConversationListAvatar;
    }

    public TextView getItemConversationListMsg() {
        return itemConversationListMsg;
    }

    public TextView getItemConversationListName() {
        return itemConversationListName;
    }
}
