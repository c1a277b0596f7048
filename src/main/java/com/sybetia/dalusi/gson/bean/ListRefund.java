/*
 * Refund list response: Gson fills ListRefund with RefundRecord entries from the key of the same
 * name, leaving it null when the key is absent.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListRefund extends Result {

    @SerializedName("ListRefund")
    private List<RefundRecord> ListRefund;

    public void setListRefund(List<RefundRecord> ListRefund) {
        this.ListRefund = ListRefund;
    }

    public List<RefundRecord> getListRefund() {
        return ListRefund;
    }
}
