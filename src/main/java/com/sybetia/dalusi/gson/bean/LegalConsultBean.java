package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 法律咨询业务 (U_GetBussinessList, key BussinessList) with its one or two prices.
 */
public class LegalConsultBean {

    @SerializedName("BussinessId")
    private String BussinessId;
    @SerializedName("BussinessName")
    private String BussinessName;
    @SerializedName("ListPrice")
    private List<ListPrice> ListPrice;

    public String getBussinessId() {
        return BussinessId;
    }

    public String getBussinessName() {
        return BussinessName;
    }

    public List<ListPrice> getListPrice() {
        return ListPrice;
    }

    /**
     * One price of a business; also the item type of a legal document's PriceList.
     */
    public static class ListPrice {

        @SerializedName("PriceId")
        private String PriceId;
        @SerializedName("PriceName")
        private String PriceName;
        @SerializedName("Price")
        private double Price;

        public String getPriceId() {
            return PriceId;
        }

        public String getPriceName() {
            return PriceName;
        }

        public double getPrice() {
            return Price;
        }
    }
}
