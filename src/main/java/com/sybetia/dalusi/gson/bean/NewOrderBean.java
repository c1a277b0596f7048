package com.sybetia.dalusi.gson.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A created order and the amount now due (U_AddOrder, U_GetOrderPayInfo, ...); passed to the
 * payment screens as the "Result" extra.
 */
public class NewOrderBean implements Parcelable {

    @SerializedName("OrderId")
    private String OrderId;
    /**
     * Set for legal document orders, which have no OrderId.
     */
    @SerializedName("LegalDocumentOrderId")
    private String LegalDocumentOrderId;
    @SerializedName("OrderNum")
    private String OrderNum;
    /**
     * Amount due now, as numeric text.
     */
    @SerializedName("Pay")
    private String Pay;

    /**
     * Used by Gson.
     */
    public NewOrderBean() {
    }

    public String getOrderId() {
        return OrderId;
    }

    public String getLegalDocumentOrderId() {
        return LegalDocumentOrderId;
    }

    public String getOrderNum() {
        return OrderNum;
    }

    public String getPay() {
        return Pay;
    }

    @Override
    public String toString() {
        return "OrderId=" + OrderId + ", LegalDocumentOrderId=" + LegalDocumentOrderId
                + ", OrderNum=" + OrderNum + ", Pay=" + Pay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as NewOrderBean(Parcel).
        dest.writeString(this.OrderId);
        dest.writeString(this.LegalDocumentOrderId);
        dest.writeString(this.OrderNum);
        dest.writeString(this.Pay);
    }

    protected NewOrderBean(Parcel in) {
        this.OrderId = in.readString();
        this.LegalDocumentOrderId = in.readString();
        this.OrderNum = in.readString();
        this.Pay = in.readString();
    }

    public static final Creator<NewOrderBean> CREATOR = new Creator<NewOrderBean>() {
        @Override
        public NewOrderBean createFromParcel(Parcel source) {
            return new NewOrderBean(source);
        }

        @Override
        public NewOrderBean[] newArray(int size) {
            return new NewOrderBean[size];
        }
    };
}
