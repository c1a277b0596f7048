/*
 * Finds the four text views of an invoice row once and hands them out through getters, so a list
 * adapter can keep the holder with a recycled row and refill those views without searching the row
 * again.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * View cache for an invoice or refund row: title, amount, time and a state label.
 */
public class ItemInvoiceListHolder {
    private TextView title;
    private TextView amount;
    private TextView time;
    private TextView state;

    /**
     * Each lookup casts to TextView, so a different widget under one of these ids fails here; an
     * id missing from the layout leaves its field null.
     */
    public ItemInvoiceListHolder(View view) {
        title = (TextView) view.findViewById(R.id.item_invoice_list_title);
        amount = (TextView) view.findViewById(R.id.item_invoice_list_amount);
        time = (TextView) view.findViewById(R.id.item_invoice_list_time);
        state = (TextView) view.findViewById(R.id.item_invoice_list_state);
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getAmount() {
        return amount;
    }

    public TextView getTime() {
        return time;
    }

    public TextView getState() {
        return state;
    }
}
