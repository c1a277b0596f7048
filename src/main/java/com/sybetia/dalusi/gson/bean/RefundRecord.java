/*
 * Gson data class for one refund entry. It holds the status both as text and as an int id, the
 * lawyer and business names, the order date as a string, and an int order id. Each field maps to a
 * JSON key spelled like the field.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

public class RefundRecord {
    @SerializedName(value = "RefundStatus")
    private String RefundStatus;
    @SerializedName(value = "LawyerName")
    private String LawyerName;
    @SerializedName(value = "OrderDate")
    private String OrderDate;
    @SerializedName(value = "OrderId")
    private int OrderId;
    /**
     * Gson takes the JSON key from the annotation, so the key stays BussinessName even if the
     * field is renamed.
     */
    @SerializedName(value = "BussinessName")
    private String BussinessName;
    @SerializedName(value = "RefundStatusId")
    private int RefundStatusId;


    public void setRefundStatus(String RefundStatus) {
        this.RefundStatus = RefundStatus;
    }

    public void setOrderDate(String OrderDate) {
        this.OrderDate = OrderDate;
    }

    public void setLawyerName(String LawyerName) {
        this.LawyerName = LawyerName;
    }

    public void setOrderId(int OrderId) {
        this.OrderId = OrderId;
    }

    public void setBussinessName(String BussinessName) {
        this.BussinessName = BussinessName;
    }

    public void setRefundStatusId(int RefundStatusId) {
        this.RefundStatusId = RefundStatusId;
    }

    public String getRefundStatus() {
        return RefundStatus;
    }

    public String getOrderDate() {
        return OrderDate;
    }

    public String getLawyerName() {
        return LawyerName;
    }

    public int getOrderId() {
        return OrderId;
    }

    public String getBussinessName() {
        return BussinessName;
    }

    public int getRefundStatusId() {
        return RefundStatusId;
    }

    /**
     * Three int constants declared after the accessors; no method in this class reads them or ties
     * them to RefundStatusId.
     */
    public static final int TYPE_DELAY = 1;
    public static final int TYPE_DENY = 2;
    public static final int TYPE_SOLVED = 3;
}
