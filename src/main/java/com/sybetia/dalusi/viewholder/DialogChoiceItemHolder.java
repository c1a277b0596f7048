/*
 * Holds the label and radio button of one choice row. Both are looked up once in the constructor,
 * so repeated access needs no further findViewById calls.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * 选择对话框
 */
public class DialogChoiceItemHolder {
    private TextView choiceItemLabel;
    private RadioButton choiceItemRb;

    public DialogChoiceItemHolder(View v) {
        choiceItemLabel = (TextView) v
                .findViewById(R.id.choice_item_label);
        choiceItemRb = (RadioButton) v
                .findViewById(R.id.choice_item_rb);
    }

    public TextView getChoiceItemLabel() {
        return choiceItemLabel;
    }

    public RadioButton getChoiceItemRb() {
        return choiceItemRb;
    }
}
