/*
 * Maps one row of tb_imageMsgBody through ORMLite, holding the picture's local path, remote URL
 * and thumbnail URL; values go in only through the setters.
 */
package com.sybetia.dalusi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Picture of a chat message; a ChatInfoBean row points at it by _id.
 */
@DatabaseTable(tableName = "tb_imageMsgBody")
public class ImageMsgBody {

    /**
     * Filled in by ORMLite when the row is inserted; it reads 0 before that.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;

    @DatabaseField(columnName = "localUrl")
    private String localUrl;

    @DatabaseField(columnName = "remoteUrl")
    private String remoteUrl;

    @DatabaseField(columnName = "thumbnailUrl")
    private String thumbnailUrl;

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Prints every column; an unset URL shows as "null".
     */
    @Override
    public String toString() {
        return "_id=" + _id + ", localUrl=" + localUrl + ", remoteUrl=" + remoteUrl
                + ", thumbnailUrl=" + thumbnailUrl;
    }
}
