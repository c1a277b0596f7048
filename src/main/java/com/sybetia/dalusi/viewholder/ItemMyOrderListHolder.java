/*
 * Holds the widgets of one order list row, all resolved once from the row view and handed out by
 * getters. They are an avatar image plus business name, lawyer name, time, message and state
 * texts.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemMyOrderListHolder {
    private ImageView itemConversationListAvatar;
    private TextView itemMyOrderListBussName;
    private TextView itemMyOrderListLawyerName;
    private TextView itemMyOrderListTime;
    private TextView itemMyOrderListMsg;
    private TextView itemMyOrderListState;

    public ItemMyOrderListHolder(View view) {
        // The avatar is bound to item_conversation_list_avatar, outside the item_my_order_list
        // prefix the other fields use. The row layout must define that id for this field to be
        // non-null.
        itemConversationListAvatar = (ImageView) view
                .findViewById(R.id.item_conversation_list_avatar);
        itemMyOrderListBussName = (TextView) view
                .findViewById(R.id.item_my_order_list_buss_name);
        itemMyOrderListLawyerName = (TextView) view
                .findViewById(R.id.item_my_order_list_lawyer_name);
        itemMyOrderListTime = (TextView) view
                .findViewById(R.id.item_my_order_list_time);
        itemMyOrderListMsg = (TextView) view
                .findViewById(R.id.item_my_order_list_msg);
        itemMyOrderListState = (TextView) view
                .findViewById(R.id.item_my_order_list_state);
    }

    public TextView getItemMyOrderListState() {
        return itemMyOrderListState;
    }

    public TextView getItemMyOrderListLawyerName() {
        return itemMyOrderListLawyerName;
    }

    public TextView getItemMyOrderListTime() {
        return itemMyOrderListTime;
    }

    public TextView getItemMyOrderListMsg() {
        return itemMyOrderListMsg;
    }

    public TextView getItemMyOrderListBussName() {
        return itemMyOrderListBussName;
    }

    public ImageView getItemConversationListAvatar() {
        return itemConversationListAvatar;
    }
}
