/*
 * Holds the type, amount and date text views of one consumption record row, resolved once from the
 * row view so an adapter can fill them through the getters.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemCosumingRecordsHolder {
    private TextView itemRecordsType;
    private TextView itemRecordsAmount;
    private TextView itemRecordsDate;

    /**
     * An id missing from the layout leaves the matching field null.
     */
    public ItemCosumingRecordsHolder(View view) {
        itemRecordsType = (TextView) view.findViewById(R.id.item_records_type);
        itemRecordsAmount = (TextView) view
                .findViewById(R.id.item_records_amount);
        itemRecordsDate = (TextView) view.findViewById(R.id.item_records_date);
    }

    public TextView getItemRecordsAmount() {
        return itemRecordsAmount;
    }

    public TextView getItemRecordsDate() {
        return itemRecordsDate;
    }

    public TextView getItemRecordsType() {
        return itemRecordsType;
    }
}
