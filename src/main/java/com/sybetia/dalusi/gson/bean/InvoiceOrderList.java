/*
 * Gson fills OrderList from the response, and the whole list moves between components as a
 * Parcelable written and read as a typed list of InvoiceOrderItem.
 */
package com.sybetia.dalusi.gson.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 获取用户可开发票订单列表
 */

public class InvoiceOrderList extends Result implements Parcelable {

    @SerializedName("OrderList")
    private List<InvoiceOrderItem> OrderList;

    public void setOrderList(List<InvoiceOrderItem> OrderList) {
        this.OrderList = OrderList;
    }

    public List<InvoiceOrderItem> getOrderList() {
        return OrderList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the size and then calls each item's writeToParcel. A null list is
        // written as a marker that createTypedArrayList reads back as null.
        dest.writeTypedList(this.OrderList);
    }

    public InvoiceOrderList() {
    }

    public InvoiceOrderList(List<InvoiceOrderItem> OrderList) {
        this.OrderList = OrderList;
    }

    protected InvoiceOrderList(Parcel in) {
        this.OrderList = in.createTypedArrayList(InvoiceOrderItem.CREATOR);
    }

    public static final Parcelable.Creator<InvoiceOrderList> CREATOR = new Parcelable.Creator<InvoiceOrderList>() {
        @Override
        public InvoiceOrderList createFromParcel(Parcel source) {
            return new InvoiceOrderList(source);
        }

        @Override
        public InvoiceOrderList[] newArray(int size) {
            return new InvoiceOrderList[size];
        }
    };
}
