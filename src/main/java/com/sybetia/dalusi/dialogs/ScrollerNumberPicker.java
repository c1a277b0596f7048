package com.sybetia.dalusi.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import com.sybetia.dalusi.view.PickerView;

/**
 * A picker wheel that reports the item position: each item passed while the wheel turns
 * (selecting) and the item it comes to rest on (endSelect).
 */
public class ScrollerNumberPicker extends PickerView {

    private OnSelectListener onSelectListener;

    public ScrollerNumberPicker(Context context) {
        super(context);
    }

    public ScrollerNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollerNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Selects the item at index without calling the listener.
     */
    public void setDefault(int index) {
        select(index);
    }

    /**
     * The selected item, or "" while there are no items.
     */
    public String getSelectedText() {
        return data.isEmpty() ? "" : data.get(selectedIndex);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    @Override
    protected void onSelectedChanged(int index, boolean settled) {
        super.onSelectedChanged(index, settled);
        if (onSelectListener != null) {
            if (settled) {
                onSelectListener.endSelect(index, data.get(index));
            } else {
                onSelectListener.selecting(index, data.get(index));
            }
        }
    }

    public interface OnSelectListener {
        /**
         * The wheel has come to rest on the item at position id.
         */
        void endSelect(int id, String text);

        /**
         * The item at position id has reached the middle while the wheel turns.
         */
        void selecting(int id, String text);
    }
}
