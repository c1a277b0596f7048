/*
 * Finds the seven views of a selectable order row once, in the constructor, and hands them out
 * through getters, so a list adapter can keep the holder with a recycled row and refill or
 * re-check it without searching the row again. The holder keeps no data of its own beyond these
 * view references.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * View cache for a selectable order row: a check box, the lawyer's avatar and name, and the
 * order's title, price name, amount and time.
 */
public class ItemInvoiceOrderListHolder {
    private CheckBox selector;
    private ImageView avatar;
    private TextView name;
    private TextView title;
    private TextView msg;
    private TextView state;
    private TextView time;

    /**
     * Each lookup casts to the widget type its field declares, so a layout that puts another
     * widget under one of these ids fails here with a ClassCastException, while an id missing from
     * the layout leaves its field null.
     */
    public ItemInvoiceOrderListHolder(View view) {
        selector = (CheckBox) view.findViewById(R.id.item_invoice_order_list_selector);
        avatar = (ImageView) view.findViewById(R.id.item_invoice_order_list_avatar);
        name = (TextView) view.findViewById(R.id.item_invoice_order_list_name);
        title = (TextView) view.findViewById(R.id.item_invoice_order_list_title);
        msg = (TextView) view.findViewById(R.id.item_invoice_order_list_msg);
        state = (TextView) view.findViewById(R.id.item_invoice_order_list_state);
        time = (TextView) view.findViewById(R.id.item_invoice_order_list_time);
    }

    public CheckBox getSelector() {
        return selector;
    }

    public ImageView getAvatar() {
        return avatar;
    }

    public TextView getName() {
        return name;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getMsg() {
        return msg;
    }

    public TextView getState() {
        return state;
    }

    public TextView getTime() {
        return time;
    }
}
