/*
 * Maps one row of tb_fileMsgBody through ORMLite. The setters fill the file's local path, remote
 * URL, name, extension and size, and toString prints every column, including _id.
 */
package com.sybetia.dalusi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * File of a chat message; a ChatInfoBean row points at it by _id.
 */
@DatabaseTable(tableName = "tb_fileMsgBody")
public class FileMsgBody {

    /**
     * ORMLite assigns this on insert and writes it back to the object, so it reads 0 until the row
     * is created; it has no setter.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;

    @DatabaseField(columnName = "localUrl")
    private String localUrl;

    @DatabaseField(columnName = "remoteUrl")
    private String remoteUrl;

    @DatabaseField(columnName = "fileName")
    private String fileName;

    @DatabaseField(columnName = "fileExt")
    private String fileExt;

    /**
     * File size in bytes.
     */
    @DatabaseField(columnName = "length")
    private long length;

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * A length of 0 here can mean either an unset size or an empty file.
     */
    @Override
    public String toString() {
        return "_id=" + _id + ", localUrl=" + localUrl + ", remoteUrl=" + remoteUrl + ", fileName=" + fileName
                + ", fileExt=" + fileExt + ", length=" + length;
    }
}
