/*
 * Lists business items in a row layout showing name, price description and a purchase button. Rows
 * are recycled through a view holder kept in each view's tag. Tapping purchase opens
 * PayImmediatelyActivityExt with the row's business id and the adapter's category id. Data,
 * context and category come through several constructors or setters, and a null list yields zero
 * rows.
 */
package com.sybetia.dalusi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.BusinessItem;
import com.sybetia.dalusi.ui.consultation.idetail.PayImmediatelyActivityExt;
import com.sybetia.dalusi.viewholder.ItemBusinessPileListHolder;

import java.util.List;

public class BusinessPileAdapter<T extends BusinessItem> extends BaseAdapter {

    private List<T> data;

    private Context context;

    /**
     * Sent as the "CategoryId" extra; it stays 0 when the chosen constructor does not set it.
     */
    private int categoryId;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public BusinessPileAdapter(List<T> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public BusinessPileAdapter(Context context, int categoryId) {
        this.context = context;
        this.categoryId = categoryId;
    }

    public BusinessPileAdapter(List<T> data, Context context, int categoryId) {
        this.data = data;
        this.context = context;
        this.categoryId = categoryId;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        // The list is not refreshed here; call notifyDataSetChanged afterwards.
        this.data = data;
    }

    public BusinessPileAdapter(Context context) {
        this.context = context;
    }

    public BusinessPileAdapter(List<T> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the business id, or the position itself when there is no list.
        return data == null ? position : data.get(position).getBusinessId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemBusinessPileListHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_business_pile_list
                    , parent, false);
            holder = new ItemBusinessPileListHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemBusinessPileListHolder) convertView.getTag();
        }

        T item = getItem(position);
        holder.getBusinessName().setText(item.getBusinessName());
        holder.getPriceDescription().setText(item.getPriceDescription());

        // The listener is rebound on every bind, so a recycled row never keeps an earlier row's
        // position.
        holder.getPurchase().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(context, PayImmediatelyActivityExt.class);
                // getItemId returns long, so the business id is stored as a long extra under the
                // key "BussinessId".
                it.putExtra("BussinessId", getItemId(position));
                // Read at click time, so a later setCategoryId applies to rows already shown.
                it.putExtra("CategoryId", getCategoryId());
                context.startActivity(it);
            }
        });

        return convertView;
    }
}
