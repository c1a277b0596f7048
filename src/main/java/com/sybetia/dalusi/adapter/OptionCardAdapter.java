/*
 * Shows document price options as radio buttons with one choice, tracked by position in
 * mLastCheckedPos. Each bind checks only the row whose position equals that field. When the
 * checked row binds, the optional listener gets its position and radio button. Callers change the
 * choice with setmLastCheckedPos and refresh the list. getLastCheckedType turns the checked
 * position into that item's type.
 */
package com.sybetia.dalusi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.DocumentPriceItem;
import com.sybetia.dalusi.viewholder.ItemBusiServiceHolder;

import java.util.List;

public class OptionCardAdapter extends BaseAdapter{

    private List<DocumentPriceItem> data;
    private Context context;

    /**
     * A position rather than a price id; the first row is checked until changed.
     */
    private int mLastCheckedPos = 0;

    private OnItemCheckedChangeListener mOnItemCheckedChangeListener;

    public OptionCardAdapter(Context context){
        this.context = context;
    }

    public OptionCardAdapter(List<DocumentPriceItem> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public OnItemCheckedChangeListener getmOnItemCheckedChangeListener() {
        return mOnItemCheckedChangeListener;
    }

    public void setmOnItemCheckedChangeListener(OnItemCheckedChangeListener mOnItemCheckedChangeListener) {
        this.mOnItemCheckedChangeListener = mOnItemCheckedChangeListener;
    }

    public List<DocumentPriceItem> getData() {
        return data;
    }

    public void setData(List<DocumentPriceItem> data) {
        this.data = data;
    }

    public int getmLastCheckedPos() {
        return mLastCheckedPos;
    }

    public void setmLastCheckedPos(int mLastCheckedPos) {
        // Does not redraw the rows; call notifyDataSetChanged so the radio states follow.
        this.mLastCheckedPos = mLastCheckedPos;
    }

    public int getLastCheckedType(){
        // Returns 0 when there is no data, because getItem then yields null.
        DocumentPriceItem item = getItem(mLastCheckedPos);
        return item == null ? 0 : item.getType();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public DocumentPriceItem getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // -1 without data, otherwise the price id of that row.
        return data == null ? -1 : data.get(position).getPriceId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemBusiServiceHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_busi_service
                    , parent, false);
            holder = new ItemBusiServiceHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ItemBusiServiceHolder) convertView.getTag();
        }

        // ListView asks only for positions below getCount, which is 0 with a null list, so data is
        // set whenever this runs.
        holder.getOptionCard().setText(data.get(position).getPriceName());
        boolean checked = position == mLastCheckedPos;
        holder.getOptionCard().setChecked(checked);

        // Fires on every bind of the checked row, including refreshes and scrolling back, so the
        // listener must tolerate repeats.
        if (mOnItemCheckedChangeListener != null && checked) {
            mOnItemCheckedChangeListener.OnItemCheckedChange(position, holder.getOptionCard());
        }

        return convertView;
    }

    public interface OnItemCheckedChangeListener {
        void OnItemCheckedChange(int position, RadioButton rb);
    }
}
