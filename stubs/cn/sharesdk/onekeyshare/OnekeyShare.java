// Stand-in for ShareSDK's one-key share sheet (cn.sharesdk.onekeyshare.OnekeyShare). It keeps what it is given, and
// show() opens the system's share chooser (Intent.ACTION_SEND) with the title as subject and the text and link as body.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

    private boolean disableSSO;
    private String title;
    private String titleUrl;
    private String text;
    private String imagePath;
    private String url;
    private String comment;
    private String site;
    private String siteUrl;

    public void disableSSOWhenAuthorize() {
        disableSSO = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /** The link is url, else titleUrl; it is added to the text unless the text already holds it. */
    public void show(Context context) {
        if (!ShareSDK.isInitialised()) {
            throw new IllegalStateException("ShareSDK.initSDK(Context) must be called before show");
        }
        String link = !TextUtils.isEmpty(url) ? url : titleUrl;
        String body = text == null ? "" : text;
        if (!TextUtils.isEmpty(link) && !body.contains(link)) {
            body = body.length() == 0 ? link : body + " " + link;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, body);
        if (!TextUtils.isEmpty(title)) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
