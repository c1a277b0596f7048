/*
 * Invoice response holding postage and a receipt id. Gson fills it from the Postage and RecieptId
 * keys, and it passes between components as a Parcelable that writes postage first, then the id.
 * ListRecieptEntity extends this class and inherits these parcel methods.
 */
package com.sybetia.dalusi.gson.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InvoiceResult extends Result implements Parcelable {

    /**
     * Postage : 1231.55600000000004
     * RecieptId : 4655
     */

    @SerializedName("Postage")
    private double Postage;
    @SerializedName("RecieptId")
    private int RecieptId;

    public void setPostage(double Postage) {
        this.Postage = Postage;
    }

    public void setRecieptId(int RecieptId) {
        this.RecieptId = RecieptId;
    }

    /**
     * Postage is a double, so the sample's 1231.55600000000004 is held as the nearest double,
     * which prints as 1231.556.
     */
    public double getPostage() {
        return Postage;
    }

    public int getRecieptId() {
        return RecieptId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.Postage);
        dest.writeInt(this.RecieptId);
    }

    public InvoiceResult() {
    }

    /**
     * Reads the double and then the int, the same order writeToParcel uses. Swapping them would
     * mix up the bytes of the two fields.
     */
    protected InvoiceResult(Parcel in) {
        this.Postage = in.readDouble();
        this.RecieptId = in.readInt();
    }

    public static final Parcelable.Creator<InvoiceResult> CREATOR = new Parcelable.Creator<InvoiceResult>() {
        @Override
        public InvoiceResult createFromParcel(Parcel source) {
            return new InvoiceResult(source);
        }

        @Override
        public InvoiceResult[] newArray(int size) {
            return new InvoiceResult[size];
        }
    };
}
