package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Common reply envelope: every server reply carries Status (1 success, 2 failure, 0 unknown
 * error) and Msg. Reply beans extend it and add their payload keys.
 */
public class Result {

    @SerializedName("Status")
    private int Status;
    @SerializedName("Msg")
    private String Msg;

    public int getStatus() {
        return Status;
    }

    public String getMsg() {
        return Msg;
    }
}
