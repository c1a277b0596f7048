// Stand-in for JPush's JPushInterface (cn.jpush.android.api.JPushInterface). The push service can't run here: this
// keeps the registration state (initialised, stopped, alias and tags) in the process, and a push is delivered by
// broadcasting ACTION_MESSAGE_RECEIVED with the EXTRA_* extras to the app's receiver, as the service would.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** Result codes of setAliasAndTags, as JPush numbers them. */
    private static final int RESULT_OK = 0;
    private static final int RESULT_NOT_INITIALISED = 6001;
    private static final int RESULT_INVALID_ALIAS = 6003;
    private static final int RESULT_INVALID_TAGS = 6004;

    /** Letters, digits, '_', Chinese and @!#$&*+=.|￥; at most 40 bytes (alias) or 40 bytes per tag. */
    private static final Pattern VALID_NAME = Pattern.compile("^[\\u4E00-\\u9FA50-9a-zA-Z_@!#$&*+=.|\uFFE5]+$");
    private static final int MAX_NAME_BYTES = 40;
    private static final String TAG = "JPush";

    private static boolean initialised;
    private static boolean stopped;
    private static boolean debugMode;
    private static String alias;
    private static Set<String> tags = Collections.emptySet();

    private JPushInterface() {
    }

    public static synchronized void init(Context context) {
        initialised = true;
        if (debugMode) {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    /**
     * A null alias or null tags leave that part as it is; "" or an empty set clears it. The
     * callback is answered on the main thread.
     */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        final int code;
        synchronized (JPushInterface.class) {
            if (!initialised) {
                code = RESULT_NOT_INITIALISED;
            } else if (alias != null && alias.length() > 0 && !isValidName(alias)) {
                code = RESULT_INVALID_ALIAS;
            } else if (tags != null && !areValidTags(tags)) {
                code = RESULT_INVALID_TAGS;
            } else {
                if (alias != null) {
                    JPushInterface.alias = alias;
                }
                if (tags != null) {
                    JPushInterface.tags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
                }
                code = RESULT_OK;
            }
            if (debugMode) {
                Log.d(TAG, "setAliasAndTags code=" + code + " alias=" + JPushInterface.alias + " tags=" + JPushInterface.tags);
            }
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(code, alias, tags);
                }
            });
        }
    }

    /** Session statistics are the service's; here they only show in the debug log. */
    public static void onResume(Context context) {
        if (debugMode) {
            Log.d(TAG, "onResume " + context.getClass().getName());
        }
    }

    public static void onPause(Context context) {
        if (debugMode) {
            Log.d(TAG, "onPause " + context.getClass().getName());
        }
    }

    private static boolean areValidTags(Set<String> tags) {
        for (String tag : tags) {
            if (tag == null || !isValidName(tag)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidName(String name) {
        try {
            return VALID_NAME.matcher(name).matches() && name.getBytes("UTF-8").length <= MAX_NAME_BYTES;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }
}
