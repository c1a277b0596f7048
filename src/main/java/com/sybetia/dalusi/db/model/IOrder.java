/*
 * ORMLite entity for a tb_order row that holds an order number, a price and a completion flag. It
 * is also passed between Android components as a Parcelable, and writeToParcel and the Parcel
 * constructor handle its four fields in the same order.
 */
package com.sybetia.dalusi.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_order")
public class IOrder implements Parcelable {

    /**
     * Database-generated key that the order_Id column of tb_message points to.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _Id;

    /**
     * Declared NOT NULL, so inserting an order whose orderId is null fails; messages link to an
     * order by _id, not by this column.
     */
    @DatabaseField(columnName = "order_Id", canBeNull = false)
    private String orderId;// 订单号

    @DatabaseField(columnName = "price")
    private double price;

    @DatabaseField(columnName = "isCompleted", defaultValue = "false")
    private boolean isCompleted;

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public int get_Id() {
        return _Id;
    }

    public void set_Id(int _Id) {
        this._Id = _Id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this._Id);
        dest.writeString(this.orderId);
        dest.writeDouble(this.price);
        // Stored as one byte, 1 or 0, and read back as != 0.
        dest.writeByte(this.isCompleted ? (byte) 1 : (byte) 0);
    }

    public IOrder() {
    }

    public static final Parcelable.Creator<IOrder> CREATOR = new Parcelable.Creator<IOrder>() {
        @Override
        public IOrder createFromParcel(Parcel source) {
            return new IOrder(source);
        }

        @Override
        public IOrder[] newArray(int size) {
            return new IOrder[size];
        }
    };

    protected IOrder(Parcel in) {
        this._Id = in.readInt();
        this.orderId = in.readString();
        this.price = in.readDouble();
        this.isCompleted = in.readByte() != 0;
    }
}
