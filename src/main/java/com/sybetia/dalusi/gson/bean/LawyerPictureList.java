/*
 * Response holding a list of lawyer pictures. Gson fills LawyerPictureList from the key of the
 * same name, and each element is a nested LawyerPictureListEntity with the same four fields and
 * keys as LawyerPhoto.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LawyerPictureList extends Result {

    @SerializedName("LawyerPictureList")
    private List<LawyerPictureListEntity> LawyerPictureList;

    public void setLawyerPictureList(List<LawyerPictureListEntity> LawyerPictureList) {
        this.LawyerPictureList = LawyerPictureList;
    }

    public List<LawyerPictureListEntity> getLawyerPictureList() {
        return LawyerPictureList;
    }

    /**
     * Declared static, so entries hold no reference to an enclosing list and can be created on
     * their own. Its fields match LawyerPhoto key for key, yet the two are distinct types, and an
     * entry cannot be passed where a LawyerPhoto is expected.
     */
    public static class LawyerPictureListEntity {
        /**
         * Description : 回忆回忆
         * PhotoTime : 2016-07-06 00:00
         * PhotoId : 1162
         */
        @SerializedName("Description")
        private String Description;
        @SerializedName("PhotoTime")
        private String PhotoTime;
        @SerializedName("PictureUrl")
        private String PictureUrl;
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
}
