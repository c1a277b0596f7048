/*
 * Holds one bound card as Gson fills it from the reply, and moves it between screens as a
 * Parcelable. Gson sets the private fields through the annotated names. writeToParcel and the
 * Parcel constructor copy the five strings in one shared order, and CREATOR links that constructor
 * to Android's unparcelling.
 */
package com.sybetia.dalusi.gson.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 已绑定的银行卡 (ViewSelfBankCard, key ListBankCard); handed back to WithdrawCashActivity as
 * the "bean" extra.
 */
public class BankCardBean implements Parcelable {

    /**
     * Numeric text; callers Long.parseLong it.
     */
    @SerializedName("MemberBankCardId")
    private String MemberBankCardId;
    @SerializedName("AccountName")
    private String AccountName;
    @SerializedName("BankName")
    private String BankName;
    /**
     * Display text of the card type.
     */
    @SerializedName("CardType")
    private String CardType;
    @SerializedName("CardNumber")
    private String CardNumber;

    /**
     * Used by Gson.
     */
    public BankCardBean() {
    }

    public String getMemberBankCardId() {
        return MemberBankCardId;
    }

    public String getAccountName() {
        return AccountName;
    }

    public String getBankName() {
        return BankName;
    }

    public String getCardType() {
        return CardType;
    }

    public String getCardNumber() {
        return CardNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each string is read back by position, so a new field must go in at the same place here and
     * in BankCardBean(Parcel), or every later value lands in the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as BankCardBean(Parcel).
        dest.writeString(this.MemberBankCardId);
        dest.writeString(this.AccountName);
        dest.writeString(this.BankName);
        dest.writeString(this.CardType);
        dest.writeString(this.CardNumber);
    }

    protected BankCardBean(Parcel in) {
        this.MemberBankCardId = in.readString();
        this.AccountName = in.readString();
        this.BankName = in.readString();
        this.CardType = in.readString();
        this.CardNumber = in.readString();
    }

    /**
     * Looked up by name when the "bean" extra is read back; newArray returns an array of nulls.
     */
    public static final Creator<BankCardBean> CREATOR = new Creator<BankCardBean>() {
        @Override
        public BankCardBean createFromParcel(Parcel source) {
            return new BankCardBean(source);
        }

        @Override
        public BankCardBean[] newArray(int size) {
            return new BankCardBean[size];
        }
    };
}
