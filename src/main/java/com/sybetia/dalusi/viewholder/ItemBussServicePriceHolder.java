/*
 * Holds the views of one selectable price row: a container layout and, inside it, a radio button
 * chooser, a title text and a price text.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemBussServicePriceHolder {
    private LinearLayout itemPriceListButton;
    private RadioButton itemPriceListChooser;
    private TextView itemPriceListTitle;
    private TextView itemPriceListPrice;

    public ItemBussServicePriceHolder(View v) {
        itemPriceListButton = (LinearLayout) v
                .findViewById(R.id.item_price_list_button);
        // Title, price and chooser are searched only under item_price_list_button, so they must be
        // its descendants; the same ids elsewhere in the row are not found, and a missing
        // container makes these lookups throw a NullPointerException.
        itemPriceListPrice = (TextView) itemPriceListButton
                .findViewById(R.id.item_price_list_price);
        itemPriceListTitle = (TextView) itemPriceListButton
                .findViewById(R.id.item_price_list_title);
        itemPriceListChooser = (RadioButton) itemPriceListButton
                .findViewById(R.id.item_price_list_chooser);
    }

    public LinearLayout getItemPriceListButton() {
        return itemPriceListButton;
    }

    public RadioButton getItemPriceListChooser() {
        return itemPriceListChooser;
    }

    public TextView getItemPriceListPrice() {
        return itemPriceListPrice;
    }

    public TextView getItemPriceListTitle() {
        return itemPriceListTitle;
    }
}
