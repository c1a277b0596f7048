/*
 * Holds the widgets of one legal consultation row, each resolved once from the row view and
 * exposed by a getter so an adapter can fill the texts and wire the button. They are a business
 * type text, an arrow image, graph and voice price and label texts, and a purchase button.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemLegalConsultationListHolder {
    private TextView itemLegalConBussType;
    private ImageView itemLegalConsArrow;
    private TextView itemLegalConGraphPrice;
    private TextView itemLegalConGraphLabel;
    private TextView itemLegalConVoicePrice;
    private TextView itemLegalConVoiceLabel;
    private Button itemLegalConsultPurchase;

    /**
     * All lookups search the whole row view. An id absent from the layout leaves its field null,
     * and a widget whose class differs from the cast throws ClassCastException here rather than
     * later in the adapter.
     */
    public ItemLegalConsultationListHolder(View view) {
        itemLegalConBussType = (TextView) view
                .findViewById(R.id.item_legal_con_buss_type);
        itemLegalConsArrow = (ImageView) view
                .findViewById(R.id.item_legal_cons_arrow);
        itemLegalConGraphPrice = (TextView) view
                .findViewById(R.id.item_legal_con_graph_price);
        itemLegalConGraphLabel = (TextView) view
                .findViewById(R.id.item_legal_con_graph_label);
        itemLegalConVoicePrice = (TextView) view
                .findViewById(R.id.item_legal_con_voice_price);
        itemLegalConVoiceLabel = (TextView) view
                .findViewById(R.id.item_legal_con_voice_label);
        itemLegalConsultPurchase = (Button) view
                .findViewById(R.id.item_legal_consult_purchase);
    }

    public TextView getItemLegalConGraphLabel() {
        return itemLegalConGraphLabel;
    }

    public Button getItemLegalConsultPurchase() {
        return itemLegalConsultPurchase;
    }

    public TextView getItemLegalConVoiceLabel() {
        return itemLegalConVoiceLabel;
    }

    public ImageView getItemLegalConsArrow() {
        return itemLegalConsArrow;
    }

    public TextView getItemLegalConVoicePrice() {
        return itemLegalConVoicePrice;
    }

    public TextView getItemLegalConGraphPrice() {
        return itemLegalConGraphPrice;
    }

    public TextView getItemLegalConBussType() {
        return itemLegalConBussType;
    }
}
