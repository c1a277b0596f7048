// Stand-in for the Yuntongxun IM SDK's ECFileMessageBody: a file message's name, size, local path and cloud URL.
package com.yuntongxun.ecsdk.im;

import com.yuntongxun.ecsdk.ECMessageBody;

import java.io.File;

public class ECFileMessageBody extends ECMessageBody {

    private String fileName;
    private long length;
    private String localUrl;
    private String remoteUrl;
    private boolean downloadCallback;

    public ECFileMessageBody() {
    }

    /** A body for the given local file; null for a received body, whose file is only in the cloud. */
    ECFileMessageBody(File file) {
        if (file != null) {
            fileName = file.getName();
            localUrl = file.getAbsolutePath();
            length = file.length();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The file name's extension, without the dot; empty when the name has none. */
    public String getFileExt() {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /** Marks the body as one whose download the app follows; the mark travels with the message when it is parcelled. */
    public void setDownloadCallback() {
        downloadCallback = true;
    }
}
