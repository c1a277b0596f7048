/*
 * Parcelable holder for five string order fields, so they can travel in an Intent or Bundle
 * between Android components. writeToParcel writes the fields and the Parcel constructor reads
 * them back in the same fixed order. CREATOR hands that constructor to the framework.
 */
package com.sybetia.dalusi.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AlipayInfoResult implements Parcelable {
    private String Out_Trade_No;
    private String Subject;
    private String Body;
    private String Total_Fee;
    private String Notify_Url;

    public String getOut_Trade_No() {
        return Out_Trade_No;
    }

    public void setOut_Trade_No(String out_Trade_No) {
        Out_Trade_No = out_Trade_No;
    }

    public String getSubject() {
        return Subject;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getTotal_Fee() {
        return Total_Fee;
    }

    public void setTotal_Fee(String total_Fee) {
        Total_Fee = total_Fee;
    }

    public String getNotify_Url() {
        return Notify_Url;
    }

    public void setNotify_Url(String notify_Url) {
        Notify_Url = notify_Url;
    }

    /**
     * Zero, because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format: Out_Trade_No, Subject, Body, Total_Fee, Notify_Url.
        // Adding or moving a field means changing the Parcel constructor below in the same way.
        dest.writeString(this.Out_Trade_No);
        dest.writeString(this.Subject);
        dest.writeString(this.Body);
        dest.writeString(this.Total_Fee);
        dest.writeString(this.Notify_Url);
    }

    public AlipayInfoResult() {
    }

    protected AlipayInfoResult(Parcel in) {
        this.Out_Trade_No = in.readString();
        this.Subject = in.readString();
        this.Body = in.readString();
        this.Total_Fee = in.readString();
        this.Notify_Url = in.readString();
    }

    /**
     * Parcelable requires a static field named CREATOR; newArray returns an array of nulls of the
     * requested size.
     */
    public static final Parcelable.Creator<AlipayInfoResult> CREATOR = new Parcelable.Creator<AlipayInfoResult>() {
        @Override
        public AlipayInfoResult createFromParcel(Parcel source) {
            return new AlipayInfoResult(source);
        }

        @Override
        public AlipayInfoResult[] newArray(int size) {
            return new AlipayInfoResult[size];
        }
    };
}
