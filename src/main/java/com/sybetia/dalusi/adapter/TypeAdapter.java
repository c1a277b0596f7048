/*
 * Lists integer type codes as single-choice radio options. Each code is shown as a label chosen by
 * comparing it with the DocumentPriceItem type constants, and any unknown code falls back to "普通".
 * The checked row is the one whose position equals mLastCheckedPos, which starts at 0.
 * getLastCheckedId turns that position back into the code.
 */
package com.sybetia.dalusi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.DocumentPriceItem;
import com.sybetia.dalusi.viewholder.ItemBusiServiceHolder;

import java.util.List;

public class TypeAdapter extends BaseAdapter{

    private List<Integer> data;

    private Context context;

    /**
     * A position; a negative value makes getLastCheckedId report -1.
     */
    private int mLastCheckedPos = 0;

    public TypeAdapter(){}

    public TypeAdapter(Context context){
        this.context = context;
    }

    public TypeAdapter(List<Integer> data){
        this.data = data;
    }

    public TypeAdapter(List<Integer> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public int getmLastCheckedPos() {
        return mLastCheckedPos;
    }

    public int getLastCheckedId(){
        // For data [a, b] and position 1 it returns b; for position -1 it returns -1 without
        // touching the list.
        return mLastCheckedPos < 0 ? -1 : (int) getItemId(mLastCheckedPos);
    }

    public void setmLastCheckedPos(int mLastCheckedPos) {
        this.mLastCheckedPos = mLastCheckedPos;
    }

    public List<Integer> getData() {
        return data;
    }

    public void setData(List<Integer> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Integer getItem(int position) {
        // With no list this returns -1 boxed as an Integer rather than null.
        return data == null ? -1 : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The type code itself serves as the row id, which getLastCheckedId and getView both rely
        // on.
        return data == null ? -1 : data.get(position);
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

        TextView textView = holder.getOptionCard();
        // Each branch compares the code with one type constant; TYPE_STANDARD and the final else
        // both show "普通".
        if (getItemId(position) == DocumentPriceItem.TYPE_EMAIL) {
            textView.setText("电子档");
        }else if (getItemId(position) == DocumentPriceItem.TYPE_PAPER){
            textView.setText("纸质档");
        }else if (getItemId(position) == DocumentPriceItem.TYPE_CUSTOM){
            textView.setText("自定义");
        }else if (getItemId(position) == DocumentPriceItem.TYPE_STANDARD){
            textView.setText("普通");
        }else if (getItemId(position) == DocumentPriceItem.TYPE_PROFESSION){
            textView.setText("专家");
        }else {
            textView.setText("普通");
        }

        boolean checked = position == mLastCheckedPos;
        holder.getOptionCard().setChecked(checked);

        return convertView;
    }
}
