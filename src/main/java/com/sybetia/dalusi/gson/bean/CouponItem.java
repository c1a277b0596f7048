/*
 * Coupon record that Gson fills from a coupon list and that Android can pass between components as
 * a Parcelable. writeToParcel and the Parcel constructor must handle the five fields in the same
 * order, because a Parcel is read back by position. CREATOR is what the platform calls to rebuild
 * instances.
 */
package com.sybetia.dalusi.gson.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 优惠券列表项
 */

public class CouponItem implements Parcelable {

    private String CouponId;
    //优惠额度
    private Double Value;
    //到期日
    private String ExpiredDate;
    //生效日期
    private String StartedDate;
    //是否使用
    private boolean Used;

    public String getStartedDate() {
        return StartedDate;
    }

    public void setStartedDate(String startedDate) {
        StartedDate = startedDate;
    }

    public String getCouponId() {
        return CouponId;
    }

    public void setCouponId(String couponId) {
        CouponId = couponId;
    }

    /**
     * Value is a boxed Double, so it is null when the key is missing. Unboxing it into a double
     * would then throw NullPointerException.
     */
    public Double getValue() {
        return Value;
    }

    public void setValue(Double value) {
        Value = value;
    }

    public String getExpiredDate() {
        return ExpiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        ExpiredDate = expiredDate;
    }

    public boolean isUsed() {
        return Used;
    }

    public void setUsed(boolean used) {
        Used = used;
    }

    public CouponItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.CouponId);
        // writeValue tags the value with its type and accepts null, so a null Value survives the
        // round trip where writeDouble could not take it.
        dest.writeValue(this.Value);
        dest.writeString(this.ExpiredDate);
        dest.writeString(this.StartedDate);
        // Used is stored as a byte, 1 for true and 0 for false. The reader treats any nonzero byte
        // as true.
        dest.writeByte(this.Used ? (byte) 1 : (byte) 0);
    }

    protected CouponItem(Parcel in) {
        this.CouponId = in.readString();
        this.Value = (Double) in.readValue(Double.class.getClassLoader());
        this.ExpiredDate = in.readString();
        this.StartedDate = in.readString();
        this.Used = in.readByte() != 0;
    }

    public static final Creator<CouponItem> CREATOR = new Creator<CouponItem>() {
        @Override
        public CouponItem createFromParcel(Parcel source) {
            return new CouponItem(source);
        }

        @Override
        public CouponItem[] newArray(int size) {
            return new CouponItem[size];
        }
    };
}
