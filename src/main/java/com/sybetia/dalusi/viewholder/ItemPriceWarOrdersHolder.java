/*
 * Holds the six text views of one price war order row, each resolved once from the row view and
 * returned by a getter. They cover business id, time, note, region, price and status.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemPriceWarOrdersHolder {
    private TextView pricewarBussinessId;
    private TextView pricewarTime;
    private TextView pricewarNote;
    private TextView pricewarRegion;
    private TextView pricewarPrice;
    private TextView pricewarStatus;

    public ItemPriceWarOrdersHolder(View view) {
        pricewarBussinessId = (TextView) view
                .findViewById(R.id.pricewar_bussiness_id);
        pricewarTime = (TextView) view.findViewById(R.id.pricewar_time);
        pricewarNote = (TextView) view.findViewById(R.id.pricewar_note);
        pricewarRegion = (TextView) view.findViewById(R.id.pricewar_region);
        pricewarPrice = (TextView) view.findViewById(R.id.pricewar_price);
        // The status field is bound to the pricewar_state id rather than a status id, so a layout
        // change must keep that id name for this field to resolve.
        pricewarStatus = (TextView) view.findViewById(R.id.pricewar_state);
    }

    public TextView getPricewarStatus() {
        return pricewarStatus;
    }

    public TextView getPricewarNote() {
        return pricewarNote;
    }

    public TextView getPricewarTime() {
        return pricewarTime;
    }

    public TextView getPricewarBussinessId() {
        return pricewarBussinessId;
    }

    public TextView getPricewarRegion() {
        return pricewarRegion;
    }

    public TextView getPricewarPrice() {
        return pricewarPrice;
    }
}
