/*
 * Registers the app with the JPush push service under a given alias and a shared tag set, then
 * logs whether that worked. The private constructor of a lazily built singleton puts the user tag
 * into the static tag set. The static initAlias sends whatever that set holds at the moment it is
 * called.
 */
package com.sybetia.dalusi.support;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lidroid.xutils.util.LogUtils;

import java.util.Set;
import java.util.TreeSet;

public class IPushHandler {
    private static IPushHandler instance;
    /**
     * Shared by all callers and sent as the tag set in initAlias.
     */
    private static TreeSet<String> tags = new TreeSet<String>();

    private IPushHandler() {
        tags.add(PushStatus.TAG_USER);
    }

    public static IPushHandler getInstance() {
        if (instance == null) {
            instance = new IPushHandler();
        }
        return instance;
    }

    public static void initAlias(final Context context, String alias) {
        JPushInterface.init(context);  // 初始化 JPush
        JPushInterface.resumePush(context);
        JPushInterface.setDebugMode(false);
        JPushInterface.setAliasAndTags(context, alias, tags, new TagAliasCallback() {

            @Override
            public void gotResult(int code, String subAlias, Set<String> tags) {
                // Code 0 means success; any other code is logged as a failure.
                switch (code) {
                    case 0:
                        LogUtils.d("set alias success alias = " + subAlias);
                        break;
                    default:
                        LogUtils.e("set alias failed");
                        break;
                }
            }
        });
    }

    public static class PushStatus {
        public static final String TAG_USER = "user";
    }
}
