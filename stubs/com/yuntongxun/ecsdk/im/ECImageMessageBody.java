// Stand-in for the Yuntongxun IM SDK's ECImageMessageBody: an image file plus the URL of its thumbnail.
package com.yuntongxun.ecsdk.im;

import java.io.File;

public class ECImageMessageBody extends ECFileMessageBody {

    private String thumbnailFileUrl;

    public ECImageMessageBody(File file) {
        super(file);
    }

    /** On the sender a local path (ECChatManager uploads it), on the receiver the thumbnail's URL in the cloud. */
    public String getThumbnailFileUrl() {
        return thumbnailFileUrl;
    }

    public void setThumbnailFileUrl(String thumbnailFileUrl) {
        this.thumbnailFileUrl = thumbnailFileUrl;
    }
}
