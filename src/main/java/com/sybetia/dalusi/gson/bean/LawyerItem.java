/*
 * Gson target for a lawyer summary row: photo URL, id, name, business and region, all kept as
 * strings with plain getters and setters.
 */
package com.sybetia.dalusi.gson.bean;

public class LawyerItem {

    /**
     * LawyerId : 1
     * Bussiness : 思念
     * Region : 4545
     */

    private String PhotoUrl;
    /**
     * LawyerId is a String here but an int in InvoiceOrderItem. Gson turns the sample's number 1
     * into the string "1" when reading.
     */
    private String LawyerId;
    private String LawyerName;
    private String Bussiness;
    private String Region;

    public String getPhotoUrl() {
        return PhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        PhotoUrl = photoUrl;
    }

    public String getLawyerId() {
        return LawyerId;
    }

    public void setLawyerId(String lawyerId) {
        LawyerId = lawyerId;
    }

    public String getLawyerName() {
        return LawyerName;
    }

    public void setLawyerName(String lawyerName) {
        LawyerName = lawyerName;
    }

    public String getBussiness() {
        return Bussiness;
    }

    public void setBussiness(String bussiness) {
        Bussiness = bussiness;
    }

    public String getRegion() {
        return Region;
    }

    public void setRegion(String region) {
        Region = region;
    }
}
