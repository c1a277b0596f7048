/*
 * One receipt row that adds amount, service name, generation date text and a status id to the
 * postage and receipt id inherited from InvoiceResult. The status appears in three forms: an enum,
 * int codes 1 to 3 written in hex, and display labels. None of them is tied to StatusId in the
 * code here.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 给律师开的发票
 */
public class ListRecieptEntity extends InvoiceResult {

    /**
     * Enum ordinals run from 0 to 2, one below the int constants with the same names, so the two
     * cannot be swapped without converting.
     */
    public static enum TYPE {
        //尚未邮寄
        TYPE__POSTAGE,
        //开发票进行中
        TYPE_PENDING,
        //已经邮寄
        TYPE_ARRIVED;

    }

    //尚未邮寄
    public static final int TYPE__POSTAGE = 0x0001;
    //正在邮寄
    public static final int TYPE_PENDING = 0x0002;
    //已经邮寄
    public static final int TYPE_ARRIVED = 0x0003;

    public static final String TYPE__POSTAGE_LABEL = "未付邮费";
    public static final String TYPE_PENDING_LABEL = "正在邮寄";
    public static final String TYPE_ARRIVED_LABEL = "已经寄送";


    /**
     * Amount : 444
     * ServiceName : 333
     * GeneratedDate : 2016-07-28 11
     * StatusId : 0
     */

    @SerializedName("Amount")
    private double Amount;
    @SerializedName("ServiceName")
    private String ServiceName;
    @SerializedName("GeneratedDate")
    private String GeneratedDate;
    /**
     * StatusId defaults to 0 when missing, and the sample also shows 0; neither matches any of the
     * int constants.
     */
    @SerializedName("StatusId")
    private int StatusId;

    public void setAmount(double Amount) {
        this.Amount = Amount;
    }

    public void setServiceName(String ServiceName) {
        this.ServiceName = ServiceName;
    }

    public void setGeneratedDate(String GeneratedDate) {
        this.GeneratedDate = GeneratedDate;
    }

    public void setStatusId(int StatusId) {
        this.StatusId = StatusId;
    }

    public double getAmount() {
        return Amount;
    }

    public String getServiceName() {
        return ServiceName;
    }

    public String getGeneratedDate() {
        return GeneratedDate;
    }

    public int getStatusId() {
        return StatusId;
    }


}
