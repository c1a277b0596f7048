/*
 * Holds the price and label text views of one price list row. Both are found by id in the row view
 * passed to the constructor, and each getter returns that same instance every time.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemBusinessPilePriceListHolder {
    private TextView itemBusinessPilePriceListPrice;
    private TextView itemBusinessPilePriceListLabel;

    public ItemBusinessPilePriceListHolder(View v) {
        itemBusinessPilePriceListPrice = (TextView) v
                .findViewById(R.id.item_business_pile_price_list_price);
        itemBusinessPilePriceListLabel = (TextView) v
                .findViewById(R.id.item_business_pile_price_list_label);
    }

    public TextView getItemBusinessPilePriceListLabel() {
        return itemBusinessPilePriceListLabel;
    }

    public TextView getItemBusinessPilePriceListPrice() {
        return itemBusinessPilePriceListPrice;
    }
}
