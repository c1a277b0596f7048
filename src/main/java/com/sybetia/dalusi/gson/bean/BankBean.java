package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 银行列表项 (GetBankList, key BankList)
 */
public class BankBean {

    /**
     * Numeric text; AddCreditCardActivity sends it back as BankId.
     */
    @SerializedName("BankId")
    private String BankId;
    @SerializedName("BankName")
    private String BankName;

    public String getBankId() {
        return BankId;
    }

    public String getBankName() {
        return BankName;
    }
}
