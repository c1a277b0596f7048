/*
 * Carries the eight search fields across an Intent as a Parcelable. writeToParcel flattens them as
 * eight strings in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order. Null fields come back as null, since Parcel.writeString accepts null
 * and readString returns it. The fields are plain strings with no checks of their own.
 */
package com.sybetia.dalusi.entries;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lawyer search criteria, passed from SearchLawyersActivity to SearchResultActivity as the
 * "result" extra. Fields left unset stay null and are not sent.
 */
public class SearchParam implements Parcelable {

    private String LawyerName;
    private String BussinessId;
    private String LawsuitWinPercent;
    private String Province;
    private String City;
    private String LawyerBirthProvince;
    private String LawyerBirthCity;
    private String Department;

    /**
     * Leaves every field null until its setter is called.
     */
    public SearchParam() {
    }

    public String getLawyerName() {
        return LawyerName;
    }

    public void setLawyerName(String lawyerName) {
        LawyerName = lawyerName;
    }

    public String getBussinessId() {
        return BussinessId;
    }

    public void setBussinessId(String bussinessId) {
        BussinessId = bussinessId;
    }

    public String getLawsuitWinPercent() {
        return LawsuitWinPercent;
    }

    public void setLawsuitWinPercent(String lawsuitWinPercent) {
        LawsuitWinPercent = lawsuitWinPercent;
    }

    public String getProvince() {
        return Province;
    }

    public void setProvince(String province) {
        Province = province;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getLawyerBirthProvince() {
        return LawyerBirthProvince;
    }

    public void setLawyerBirthProvince(String lawyerBirthProvince) {
        LawyerBirthProvince = lawyerBirthProvince;
    }

    public String getLawyerBirthCity() {
        return LawyerBirthCity;
    }

    public void setLawyerBirthCity(String lawyerBirthCity) {
        LawyerBirthCity = lawyerBirthCity;
    }

    public String getDepartment() {
        return Department;
    }

    /**
     * Zero because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads are positional, so a new field must go in at the same position here and in the
     * constructor. A mismatch shifts every later value into the wrong field without any error.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as SearchParam(Parcel).
        dest.writeString(this.LawyerName);
        dest.writeString(this.BussinessId);
        dest.writeString(this.LawsuitWinPercent);
        dest.writeString(this.Province);
        dest.writeString(this.City);
        dest.writeString(this.LawyerBirthProvince);
        dest.writeString(this.LawyerBirthCity);
        dest.writeString(this.Department);
    }

    /**
     * Called by CREATOR.createFromParcel; each readString takes the next string written,
     * LawyerName first and Department last.
     */
    protected SearchParam(Parcel in) {
        this.LawyerName = in.readString();
        this.BussinessId = in.readString();
        this.LawsuitWinPercent = in.readString();
        this.Province = in.readString();
        this.City = in.readString();
        this.LawyerBirthProvince = in.readString();
        this.LawyerBirthCity = in.readString();
        this.Department = in.readString();
    }

    /**
     * Android finds this static field by name when it unparcels the extra; newArray only allocates
     * an array of nulls.
     */
    public static final Creator<SearchParam> CREATOR = new Creator<SearchParam>() {
        @Override
        public SearchParam createFromParcel(Parcel source) {
            return new SearchParam(source);
        }

        @Override
        public SearchParam[] newArray(int size) {
            return new SearchParam[size];
        }
    };
}
