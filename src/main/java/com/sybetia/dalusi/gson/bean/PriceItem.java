package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 价格项 of a business (PriceList of U_ViewBussinessDetails); DocumentPriceItem adds type and
 * duration.
 */
public class PriceItem {

    @SerializedName("PriceId")
    private long PriceId;
    @SerializedName("PriceName")
    private String PriceName;
    /**
     * Kept as the server's text and shown as is; null for an item made locally.
     */
    @SerializedName("Price")
    private String Price;

    public long getPriceId() {
        return PriceId;
    }

    public String getPriceName() {
        return PriceName;
    }

    public void setPriceName(String priceName) {
        PriceName = priceName;
    }

    public String getPrice() {
        return Price;
    }
}
