package com.sybetia.dalusi.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A payment method: id "0" Alipay, "1" WeChat, "2" wallet, with its display name. Returned by
 * PaymentTypeActivity as the "index" extra and kept as the last used method.
 */
public class PaymentType implements Parcelable {

    private String paymentTypeName;
    private String paymentTypeId;

    public PaymentType(String paymentTypeName, String paymentTypeId) {
        this.paymentTypeName = paymentTypeName;
        this.paymentTypeId = paymentTypeId;
    }

    public String getPaymentTypeName() {
        return paymentTypeName;
    }

    public String getPaymentTypeId() {
        return paymentTypeId;
    }

    /**
     * True when no method has been stored yet (name or id missing).
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(paymentTypeId) || TextUtils.isEmpty(paymentTypeName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as PaymentType(Parcel).
        dest.writeString(this.paymentTypeName);
        dest.writeString(this.paymentTypeId);
    }

    protected PaymentType(Parcel in) {
        this.paymentTypeName = in.readString();
        this.paymentTypeId = in.readString();
    }

    public static final Creator<PaymentType> CREATOR = new Creator<PaymentType>() {
        @Override
        public PaymentType createFromParcel(Parcel source) {
            return new PaymentType(source);
        }

        @Override
        public PaymentType[] newArray(int size) {
            return new PaymentType[size];
        }
    };
}
