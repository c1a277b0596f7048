/*
 * One paid order that can be picked for an invoice. Gson fills it from an order list through the
 * SerializedName keys, and it moves between Android components as a Parcelable. It extends
 * CheckableData, but writeToParcel stores only the twelve fields declared here, so anything the
 * superclass holds is not written. The getters and setters are plain field access. writeToParcel
 * and the Parcel constructor form a pair whose field order must stay identical.
 */
package com.sybetia.dalusi.gson.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 律师费用
 */

public class InvoiceOrderItem extends CheckableData implements Parcelable {

    /**
     * OrderTime : 2016-07-04 00:00
     * OrderStatus : 态度很好
     * CategoryId : 0
     * OrderNum :
     * LawyerId : 0
     * OrderId : 0
     * PriceName : <p>dfgsdfg</p>
     * OrderStatusId : 0
     * BussinessName : 1231
     * PayedAmount : 100
     */

    @SerializedName("OrderTime")
    private String OrderTime;
    /**
     * OrderStatus is display text and OrderStatusId is the numeric code. They are set separately,
     * and nothing here keeps them in step.
     */
    @SerializedName("OrderStatus")
    private String OrderStatus;
    /**
     * LawyerName and LawyerHeadPhotoUrl are absent from the sample above, so either may stay null
     * after parsing.
     */
    @SerializedName("LawyerName")
    private String LawyerName;
    @SerializedName("CategoryId")
    private int CategoryId;
    /**
     * OrderNum is text and may be empty, as in the sample. OrderId is the separate integer key.
     */
    @SerializedName("OrderNum")
    private String OrderNum;
    @SerializedName("LawyerId")
    private int LawyerId;
    @SerializedName("OrderId")
    private int OrderId;
    @SerializedName("PriceName")
    private String PriceName;
    @SerializedName("LawyerHeadPhotoUrl")
    private String LawyerHeadPhotoUrl;
    @SerializedName("OrderStatusId")
    private int OrderStatusId;
    @SerializedName("BussinessName")
    private String BussinessName;
    /**
     * A primitive double, so a missing key leaves 0.0 rather than null. The sample's 100 reads as
     * 100.0.
     */
    @SerializedName("PayedAmount")
    private double PayedAmount;

    public double getPayedAmount() {
        return PayedAmount;
    }

    public void setPayedAmount(double payedAmount) {
        PayedAmount = payedAmount;
    }

    public void setOrderTime(String OrderTime) {
        this.OrderTime = OrderTime;
    }

    public void setOrderStatus(String OrderStatus) {
        this.OrderStatus = OrderStatus;
    }

    public void setLawyerName(String LawyerName) {
        this.LawyerName = LawyerName;
    }

    public void setCategoryId(int CategoryId) {
        this.CategoryId = CategoryId;
    }

    public void setOrderNum(String OrderNum) {
        this.OrderNum = OrderNum;
    }

    public void setLawyerId(int LawyerId) {
        this.LawyerId = LawyerId;
    }

    public void setOrderId(int OrderId) {
        this.OrderId = OrderId;
    }

    public void setPriceName(String PriceName) {
        this.PriceName = PriceName;
    }

    public void setLawyerHeadPhotoUrl(String LawyerHeadPhotoUrl) {
        this.LawyerHeadPhotoUrl = LawyerHeadPhotoUrl;
    }

    public void setOrderStatusId(int OrderStatusId) {
        this.OrderStatusId = OrderStatusId;
    }

    public void setBussinessName(String BussinessName) {
        this.BussinessName = BussinessName;
    }

    public String getOrderTime() {
        return OrderTime;
    }

    public String getOrderStatus() {
        return OrderStatus;
    }

    public String getLawyerName() {
        return LawyerName;
    }

    public int getCategoryId() {
        return CategoryId;
    }

    public String getOrderNum() {
        return OrderNum;
    }

    public int getLawyerId() {
        return LawyerId;
    }

    public int getOrderId() {
        return OrderId;
    }

    public String getPriceName() {
        return PriceName;
    }

    public String getLawyerHeadPhotoUrl() {
        return LawyerHeadPhotoUrl;
    }

    public int getOrderStatusId() {
        return OrderStatusId;
    }

    public String getBussinessName() {
        return BussinessName;
    }

    public InvoiceOrderItem() {
    }

    /**
     * Returns 0 because the item holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each field with the writer for its type. This order is the parcel layout, so a new
     * field must go in at the same position here and in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.OrderTime);
        dest.writeString(this.OrderStatus);
        dest.writeString(this.LawyerName);
        dest.writeInt(this.CategoryId);
        dest.writeString(this.OrderNum);
        dest.writeInt(this.LawyerId);
        dest.writeInt(this.OrderId);
        dest.writeString(this.PriceName);
        dest.writeString(this.LawyerHeadPhotoUrl);
        dest.writeInt(this.OrderStatusId);
        dest.writeString(this.BussinessName);
        // PayedAmount goes last, so its readDouble in the constructor must also come last.
        dest.writeDouble(this.PayedAmount);
    }

    /**
     * Rebuilds an item by reading in the same order as the writes. Reading a String where an int
     * was written would shift every later field.
     */
    protected InvoiceOrderItem(Parcel in) {
        this.OrderTime = in.readString();
        this.OrderStatus = in.readString();
        this.LawyerName = in.readString();
        this.CategoryId = in.readInt();
        this.OrderNum = in.readString();
        this.LawyerId = in.readInt();
        this.OrderId = in.readInt();
        this.PriceName = in.readString();
        this.LawyerHeadPhotoUrl = in.readString();
        this.OrderStatusId = in.readInt();
        this.BussinessName = in.readString();
        this.PayedAmount = in.readDouble();
    }

    /**
     * The platform looks up this static CREATOR to rebuild items from parcels, including typed
     * lists such as the one InvoiceOrderList reads with createTypedArrayList.
     */
    public static final Creator<InvoiceOrderItem> CREATOR = new Creator<InvoiceOrderItem>() {
        @Override
        public InvoiceOrderItem createFromParcel(Parcel source) {
            return new InvoiceOrderItem(source);
        }

        @Override
        public InvoiceOrderItem[] newArray(int size) {
            return new InvoiceOrderItem[size];
        }
    };
}
