package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Price and order id of a paid order, carried in a chat message's user data (see PayOrder).
 */
public class PayOrderInfo {

    @SerializedName("Price")
    private double Price;
    @SerializedName("OrderId")
    private String OrderId;

    public PayOrderInfo(double price, String orderId) {
        Price = price;
        OrderId = orderId;
    }

    public double getPrice() {
        return Price;
    }

    public void setPrice(double price) {
        Price = price;
    }

    public String getOrderId() {
        return OrderId;
    }
}
