/*
 * Holds the avatar image and the name, business, region and price texts of one private lawyer row.
 * They are resolved once from the row view and handed out by getters for an adapter to fill.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

public class ItemPrivateLawyerListHolder {
    private ImageView itemPrivateLawyerAvatar;
    private TextView itemPrivateLawyerName;
    private TextView itemPrivateLawyerBuss;
    private TextView itemPrivateLawyerRegion;
    private TextView itemPrivateLawyerPrice;

    public ItemPrivateLawyerListHolder(View view) {
        itemPrivateLawyerAvatar = (ImageView) view
                .findViewById(R.id.item_private_lawyer_avatar);
        itemPrivateLawyerName = (TextView) view
                .findViewById(R.id.item_private_lawyer_name);
        itemPrivateLawyerBuss = (TextView) view
                .findViewById(R.id.item_private_lawyer_buss);
        itemPrivateLawyerRegion = (TextView) view
                .findViewById(R.id.item_private_lawyer_region);
        // The price text uses item_private_price, without the lawyer segment the other ids carry,
        // so any renaming of ids in the layout must keep this one matching.
        itemPrivateLawyerPrice = (TextView) view
                .findViewById(R.id.item_private_price);
    }

    public ImageView getItemPrivateLawyerAvatar() {
        return itemPrivateLawyerAvatar;
    }

    public TextView getItemPrivateLawyerBuss() {
        return itemPrivateLawyerBuss;
    }

    public TextView getItemPrivateLawyerName() {
        return itemPrivateLawyerName;
    }

    public TextView getItemPrivateLawyerRegion() {
        return itemPrivateLawyerRegion;
    }

    public TextView getItemPrivateLawyerPrice() {
        return itemPrivateLawyerPrice;
    }
}
