package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Extra JSON of a push message; HomeActivity opens the order it names.
 */
public class JPushExtra {

    @SerializedName("OrderId")
    private int OrderId;

    public int getOrderId() {
        return OrderId;
    }
}
