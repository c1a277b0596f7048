/*
 * Gson data class that pairs an integer order type with a PayOrderInfo payload; each
 * SerializedName annotation gives the JSON key exactly as the field is spelled, and three int
 * constants name values for the type.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

public class PayOrder {
    /**
     * Named values for PayOrderType; nothing in this class checks that the field holds one of
     * them.
     */
    public static final int TYPE_LAWYER_REQUEST = 1;
    public static final int TYPE_USER_REQUEST = 2;
    public static final int TYPE_USER_COMPLETE = 3;
    @SerializedName(value = "PayOrderType")
    private int PayOrderType;

    public int getPayOrderType() {
        return PayOrderType;
    }

    public void setPayOrderType(int payOrderType) {
        PayOrderType = payOrderType;
    }

    public PayOrderInfo getPayOrderInfo() {
        return PayOrderInfo;
    }

    public void setPayOrderInfo(PayOrderInfo payOrderInfo) {
        PayOrderInfo = payOrderInfo;
    }

    @SerializedName(value = "PayOrderInfo")
    private PayOrderInfo PayOrderInfo;

    public PayOrder() {
    }

    public PayOrder(int payOrderType, com.sybetia.dalusi.gson.bean.PayOrderInfo payOrderInfo) {
        PayOrderType = payOrderType;
        PayOrderInfo = payOrderInfo;
    }
}
