/*
 * One lawyer photo record for Gson: description, time text, picture URL and numeric id, each
 * mapped through its SerializedName key, with plain setters and getters.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 律师照片列表
 */
public class LawyerPhoto {

    /**
     * Description : 以色列给自己
     * PhotoTime : 2016-07-05 00:00
     * PhotoId : 1140
     */

    @SerializedName("Description")
    private String Description;
    /**
     * PhotoTime stays plain text as in the sample, so no date parsing happens on load. PictureUrl
     * is missing from the sample and stays null when its key is absent.
     */
    @SerializedName("PhotoTime")
    private String PhotoTime;
    @SerializedName("PictureUrl")
    private String PictureUrl;
    /**
     * A primitive int, so a missing key gives 0.
     */
    @SerializedName("PhotoId")
    private int PhotoId;

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public void setPhotoTime(String PhotoTime) {
        this.PhotoTime = PhotoTime;
    }

    public void setPictureUrl(String PictureUrl) {
        this.PictureUrl = PictureUrl;
    }

    public void setPhotoId(int PhotoId) {
        this.PhotoId = PhotoId;
    }

    public String getDescription() {
        return Description;
    }

    public String getPhotoTime() {
        return PhotoTime;
    }

    public String getPictureUrl() {
        return PictureUrl;
    }

    public int getPhotoId() {
        return PhotoId;
    }
}
