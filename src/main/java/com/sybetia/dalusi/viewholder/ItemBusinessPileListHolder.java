/*
 * Holds the views of one business list row: a background layout, plus the name text, purchase
 * button and price description inside it, all looked up once in the constructor.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemBusinessPileListHolder {
    private LinearLayout background;
    private TextView businessName;
    private Button purchase;
    private TextView priceDescription;
    private ListView priceList;

    public ItemBusinessPileListHolder(View v) {
        background = (LinearLayout) v
                .findViewById(R.id.background);
        // These three are searched only within background, so the layout must nest them under
        // R.id.background; if background is missing, these lookups throw a NullPointerException.
        businessName = (TextView) background
                .findViewById(R.id.business_name);
        purchase = (Button) background
                .findViewById(R.id.purchase);
        priceDescription = (TextView) background
                .findViewById(R.id.price_description);
    }

    public LinearLayout getBackground() {
        return background;
    }

    public TextView getBusinessName() {
        return businessName;
    }

    public Button getPurchase() {
        return purchase;
    }

    public TextView getPriceDescription() {
        return priceDescription;
    }

}
