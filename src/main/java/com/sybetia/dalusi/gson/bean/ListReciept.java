/*
 * Receipt list response: Gson fills the public ListReciept field with ListRecieptEntity items,
 * which callers can read directly or through the getter.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 律师发票列表
 */

public class ListReciept extends Result {

    @SerializedName("ListReciept")
    public List<ListRecieptEntity> ListReciept;

    public void setListReciept(List<ListRecieptEntity> ListReciept) {
        this.ListReciept = ListReciept;
    }

    public List<ListRecieptEntity> getListReciept() {
        return ListReciept;
    }

}
