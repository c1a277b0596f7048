package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 业务领域 (GetBussinessList / U_GetLawsuitBussiness); the lists add a "不限" entry of their own.
 */
public class BussinessBean {

    /**
     * Numeric text; callers Long.valueOf it.
     */
    @SerializedName("BussinessId")
    private String BussinessId;
    @SerializedName("BussinessName")
    private String BussinessName;

    public String getBussinessId() {
        return BussinessId;
    }

    public void setBussinessId(String bussinessId) {
        BussinessId = bussinessId;
    }

    public String getBussinessName() {
        return BussinessName;
    }

    public void setBussinessName(String bussinessName) {
        BussinessName = bussinessName;
    }
}
