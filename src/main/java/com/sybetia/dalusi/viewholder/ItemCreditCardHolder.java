/*
 * Holds the widgets of one credit card row, all resolved once so an adapter can fill them through
 * the getters. A swipe back text is found directly in the row. A front container holds the name,
 * bank, card type, number and number label texts.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemCreditCardHolder {
    private TextView swipeBack;
    private RelativeLayout creditCardFront;
    private TextView creditCardName;
    private TextView creditCardBank;
    private TextView creditCardType;
    private TextView creditCardNumber;
    private TextView creditCardNumberLabel;

    public ItemCreditCardHolder(View view) {
        // Looked up in the whole row, unlike the card fields below, so it does not depend on the
        // front container.
        swipeBack = (TextView) view.findViewById(R.id.swipe_back);
        creditCardFront = (RelativeLayout) view
                .findViewById(R.id.credit_card_front);
        // The remaining fields are searched only under the front container. If credit_card_front
        // is missing from the layout, these calls throw a NullPointerException.
        creditCardName = (TextView) creditCardFront
                .findViewById(R.id.credit_card_name);
        creditCardBank = (TextView) creditCardFront
                .findViewById(R.id.credit_card_bank);
        creditCardType = (TextView) creditCardFront
                .findViewById(R.id.credit_card_type);
        creditCardNumber = (TextView) creditCardFront
                .findViewById(R.id.credit_card_number);
        creditCardNumberLabel = (TextView) creditCardFront
                .findViewById(R.id.credit_card_number_label);
    }

    public TextView getCreditCardBank() {
        return creditCardBank;
    }

    public TextView getCreditCardNumberLabel() {
        return creditCardNumberLabel;
    }

    public TextView getCreditCardNumber() {
        return creditCardNumber;
    }

    public TextView getSwipeBack() {
        return swipeBack;
    }

    public TextView getCreditCardName() {
        return creditCardName;
    }

    public RelativeLayout getCreditCardFront() {
        return creditCardFront;
    }

    public TextView getCreditCardType() {
        return creditCardType;
    }
}
