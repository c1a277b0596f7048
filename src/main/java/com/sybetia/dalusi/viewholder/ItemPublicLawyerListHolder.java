/*
 * Holds the widgets of one public lawyer offer row, each resolved once from the row view and
 * exposed through a getter. They are a picture, an arrow image, stock, price and business name
 * texts, and a purchase button.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemPublicLawyerListHolder {
    private ImageView itemPublicLawyerPic;
    private ImageView itemLegalConsArrow;
    private TextView itemPublicLawyerStock;
    private TextView itemPublicLawyerPrice;
    private TextView itemPublicLawyerBussName;
    private Button itemPublicLawyerPurchase;

    public ItemPublicLawyerListHolder(View view) {
        // Uses the same item_legal_cons_arrow id that the legal consultation row binds, so both
        // row layouts depend on that shared id name.
        itemLegalConsArrow = (ImageView) view
                .findViewById(R.id.item_legal_cons_arrow);
        itemPublicLawyerStock = (TextView) view
                .findViewById(R.id.item_public_lawyer_stock);
        itemPublicLawyerPrice = (TextView) view
                .findViewById(R.id.item_public_lawyer_price);
        itemPublicLawyerBussName = (TextView) view
                .findViewById(R.id.item_public_lawyer_buss_name);
        // If the layout's widget class differs from the cast, for example a purchase view that is
        // not a Button, a ClassCastException is thrown when the row holder is created.
        itemPublicLawyerPurchase = (Button) view
                .findViewById(R.id.item_public_lawyer_purchase);
        itemPublicLawyerPic = (ImageView) view
                .findViewById(R.id.item_public_lawyer_pic);
    }

    public TextView getItemPublicLawyerPrice() {
        return itemPublicLawyerPrice;
    }

    public TextView getItemPublicLawyerBussName() {
        return itemPublicLawyerBussName;
    }

    public TextView getItemPublicLawyerStock() {
        return itemPublicLawyerStock;
    }

    public Button getItemPublicLawyerPurchase() {
        return itemPublicLawyerPurchase;
    }

    public ImageView getItemLegalConsArrow() {
        return itemLegalConsArrow;
    }

    public ImageView getItemPublicLawyerPic() {
        return itemPublicLawyerPic;
    }
}
