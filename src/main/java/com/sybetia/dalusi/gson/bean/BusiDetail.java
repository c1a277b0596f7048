/*
 * Holds the detail payload for one business as Gson fills it. JSON keys map to fields through the
 * SerializedName annotations, and the rest of the response comes from whatever Result declares.
 * Callers use plain getters and setters, and nothing here checks or reorders the values.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BusiDetail extends Result {

    /**
     * The annotations fix the JSON keys, so a field can be renamed without changing what it reads
     * as long as its annotation stays.
     */
    @SerializedName("CanBuyMultiple")
    private boolean CanBuyMultiple;
    @SerializedName("BuyerCount")
    private int BuyerCount;

    @SerializedName("BussinessBigPicture")
    private String bussinessBigPicture;
    @SerializedName("BussinessDescription")
    private String bussinessDescription;
    /**
     * Keeps the order the server sent; DocumentPriceItem sorts by duration, so callers wanting
     * shortest first must sort the list themselves. The list is null when the key is missing.
     */
    @SerializedName("PriceList")
    private List<DocumentPriceItem> priceList;

    public boolean isCanBuyMultiple() {
        return CanBuyMultiple;
    }

    public void setCanBuyMultiple(boolean canBuyMultiple) {
        CanBuyMultiple = canBuyMultiple;
    }

    public int getBuyerCount() {
        return BuyerCount;
    }

    public void setBuyerCount(int buyerCount) {
        BuyerCount = buyerCount;
    }

    public String getBussinessBigPicture() {
        return bussinessBigPicture;
    }

    public void setBussinessBigPicture(String bussinessBigPicture) {
        this.bussinessBigPicture = bussinessBigPicture;
    }

    public String getBussinessDescription() {
        return bussinessDescription;
    }

    public void setBussinessDescription(String bussinessDescription) {
        this.bussinessDescription = bussinessDescription;
    }

    public List<DocumentPriceItem> getPriceList() {
        return priceList;
    }

    public void setPriceList(List<DocumentPriceItem> priceList) {
        this.priceList = priceList;
    }
}
