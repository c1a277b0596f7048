/*
 * Shows price items, each row with the price followed by "元" and the price name as its label. Rows
 * are recycled through a holder stored in the view's tag. A null list gives zero rows, null items
 * and an id of -1.
 */
package com.sybetia.dalusi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.PriceItem;
import com.sybetia.dalusi.viewholder.ItemBusinessPilePriceListHolder;

import java.util.List;

/** 价格list数据适配器 */
public class PricePileAdapter<P extends PriceItem> extends BaseAdapter{

    private List<P> priceList;

    private Context context;

    public PricePileAdapter(List<P> priceList, Context context) {
        this.priceList = priceList;
        this.context = context;
    }

    public List<P> getPriceList() {
        return priceList;
    }

    public void setPriceList(List<P> priceList) {
        // The new list is not shown until notifyDataSetChanged is called.
        this.priceList = priceList;
    }

    @Override
    public int getCount() {
        return priceList == null ? 0 : priceList.size();
    }

    @Override
    public P getItem(int position) {
        return priceList == null ? null : priceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the price id, or -1 when there is no list.
        return priceList == null ? -1 : priceList.get(position).getPriceId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemBusinessPilePriceListHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_business_pile_price_list
                    , parent, false);
            holder = new ItemBusinessPilePriceListHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ItemBusinessPilePriceListHolder) convertView.getTag();
        }

        P item = priceList.get(position);
        // The price is turned to text with String.valueOf and "元" is appended, so the shown format
        // follows the getter's type.
        holder.getItemBusinessPilePriceListPrice().setText(String.valueOf(item.getPrice())+"元");
        holder.getItemBusinessPilePriceListLabel().setText(item.getPriceName());

        return convertView;
    }
}
