/*
 * Gson data class that adds version-update fields to whatever Result carries: a version code and a
 * version name, both strings, a boolean flag and a URL string. Each is bound to a JSON key spelled
 * like its field.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

public class UpdateStatus extends Result {
    /**
     * Held as a String, so a numeric comparison with another version code needs a parse first.
     */
    @SerializedName(value = "NewVersionCode")
    private String NewVersionCode;

    public void setNewVersionCode(String NewVersionCode) {
        this.NewVersionCode = NewVersionCode;
    }

    public void setNewVersionName(String NewVersionName) {
        this.NewVersionName = NewVersionName;
    }

    public void setHasNewVersion(boolean HasNewVersion) {
        this.HasNewVersion = HasNewVersion;
    }

    public void setNewVersionUrl(String NewVersionUrl) {
        this.NewVersionUrl = NewVersionUrl;
    }

    public String getNewVersionCode() {
        return NewVersionCode;
    }

    public String getNewVersionName() {
        return NewVersionName;
    }

    public boolean isHasNewVersion() {
        return HasNewVersion;
    }

    public String getNewVersionUrl() {
        return NewVersionUrl;
    }

    @SerializedName(value = "NewVersionName")
    private String NewVersionName;
    @SerializedName(value = "HasNewVersion")
    private boolean HasNewVersion;
    @SerializedName(value = "NewVersionUrl")
    private String NewVersionUrl;


}
