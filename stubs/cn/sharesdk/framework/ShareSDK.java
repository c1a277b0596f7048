// Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK). No share platforms exist here: initialising
// only records the application, which OnekeyShare requires before it shows.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Context appContext;

    private ShareSDK() {
    }

    public static synchronized void initSDK(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialised() {
        return appContext != null;
    }
}
