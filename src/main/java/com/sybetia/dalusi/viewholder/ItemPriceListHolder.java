/*
 * Holds the title and price text views of one price list row, resolved once from the row view so
 * an adapter can set both through the getters.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemPriceListHolder {
    private TextView itemPriceListTitle;
    private TextView itemPriceListPrice;

    public ItemPriceListHolder(View view) {
        itemPriceListTitle = (TextView) view
                .findViewById(R.id.item_price_list_title);
        itemPriceListPrice = (TextView) view
                .findViewById(R.id.item_price_list_price);
    }

    public TextView getItemPriceListPrice() {
        return itemPriceListPrice;
    }

    public TextView getItemPriceListTitle() {
        return itemPriceListTitle;
    }
}
