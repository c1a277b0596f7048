/*
 * Maps one business list entry with Gson. The id is held as a long, so a reply without BussinessId
 * leaves it at 0.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 业务列表项 (U_GetBussinessList, key BussinessList)
 */
public class BusinessItem {

    @SerializedName("BussinessId")
    private long BussinessId;
    @SerializedName("BussinessName")
    private String BussinessName;
    @SerializedName("PriceDescription")
    private String PriceDescription;

    public long getBusinessId() {
        return BussinessId;
    }

    public String getBusinessName() {
        return BussinessName;
    }

    public String getPriceDescription() {
        return PriceDescription;
    }

    /**
     * Lists all three fields for logging; a null name prints as "null".
     */
    @Override
    public String toString() {
        return "BussinessId=" + BussinessId + ", BussinessName=" + BussinessName
                + ", PriceDescription=" + PriceDescription;
    }
}
