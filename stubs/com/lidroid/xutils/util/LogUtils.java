// Stand-in for xUtils' LogUtils (com.lidroid.xutils.util.LogUtils): writes to android.util.Log, tagged with the caller.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    public static boolean allowD = true;
    public static boolean allowE = true;
    public static boolean allowV = true;
    public static boolean allowW = true;

    private LogUtils() {
    }

    /**
     * "Class.method(L:line)" of the code that called d or e: frame 0 is this method, 1 the
     * LogUtils method, 2 its caller.
     */
    private static String generateTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return "LogUtils";
        }
        StackTraceElement caller = stack[2];
        String className = caller.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
    }

    public static void d(String content) {
        if (!allowD) {
            return;
        }
        Log.d(generateTag(), content);
    }

    public static void e(String content) {
        if (!allowE) {
            return;
        }
        Log.e(generateTag(), content);
    }

    public static void e(String content, Throwable tr) {
        if (!allowE) {
            return;
        }
        Log.e(generateTag(), content, tr);
    }
}
