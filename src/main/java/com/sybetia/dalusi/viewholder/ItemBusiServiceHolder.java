/*
 * Holds the option_card radio button found in the given row view; it is null if the layout lacks
 * that id.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.RadioButton;

import com.sybetia.dalusi.R;

public class ItemBusiServiceHolder {
    private RadioButton optionCard;

    public ItemBusiServiceHolder(View v) {
        optionCard = (RadioButton) v
                .findViewById(R.id.option_card);
    }

    public RadioButton getOptionCard() {
        return optionCard;
    }
}
