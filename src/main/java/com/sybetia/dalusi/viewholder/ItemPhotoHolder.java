/*
 * Finds the photo, text and time views of an album row once and hands them out through getters, so
 * an adapter can refill a recycled row.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * View cache for an album row: the photo, its description and its time.
 */
public class ItemPhotoHolder {
    private ImageView photo;
    private TextView content;
    private TextView time;

    /**
     * The ImageView cast fails if the layout puts another widget under that id.
     */
    public ItemPhotoHolder(View view) {
        photo = (ImageView) view.findViewById(R.id.item_photo_photo);
        content = (TextView) view.findViewById(R.id.item_photo_content);
        time = (TextView) view.findViewById(R.id.item_photo_time);
    }

    public ImageView getPhoto() {
        return photo;
    }

    public TextView getContent() {
        return content;
    }

    public TextView getTime() {
        return time;
    }
}
