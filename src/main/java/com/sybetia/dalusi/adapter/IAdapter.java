package com.sybetia.dalusi.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items; subclasses only build the row views.
 */
public abstract class IAdapter<T> extends BaseAdapter {

    protected List<T> data;

    /**
     * Row last picked by the user, -1 for none.
     */
    protected int mLastSelectedPos = -1;

    public List<T> getData() {
        return data;
    }

    /**
     * Replaces the items; null empties the list.
     */
    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Appends a further page of items; a null page adds nothing.
     */
    public void attachData(List<T> more) {
        if (more == null) {
            return;
        }
        if (data == null) {
            data = new ArrayList<T>();
        }
        data.addAll(more);
        notifyDataSetChanged();
    }

    public int getLastSelectedPos() {
        return mLastSelectedPos;
    }

    public void setLastSelectedPos(int pos) {
        mLastSelectedPos = pos;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
