package com.melvivia.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Tells whether this app, or one of its screens, is in front of the user.
 */
public class PkgUtil {

    /**
     * Foreground: the app's process is the one the user sees. Background: the process is not in
     * front, but one of its tasks still holds activities. Not running: no activity is left, as
     * when only a receiver has woken the process.
     */
    public enum RunningState {
        FOREGROUND, BACKGROUND, NOT_RUNNING
    }

    public interface ActivityStateCallback {
        void isForeground(Context context);

        void isBackground(Context context);

        void isNotRunning(Context context);
    }

    /**
     * Calls the one callback method that matches the current state.
     */
    public static void WhenApplicationRunningState(Context context, ActivityStateCallback callback) {
        switch (getApplicationRunningState(context)) {
            case FOREGROUND:
                callback.isForeground(context);
                break;
            case BACKGROUND:
                callback.isBackground(context);
                break;
            case NOT_RUNNING:
                callback.isNotRunning(context);
                break;
        }
    }

    public static RunningState getApplicationRunningState(Context context) {
        if (isRunningForeground(context)) {
            return RunningState.FOREGROUND;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningTaskInfo task : getRunningTasks(context, Integer.MAX_VALUE)) {
            if (task.numActivities > 0 && task.baseActivity != null
                    && packageName.equals(task.baseActivity.getPackageName())) {
                return RunningState.BACKGROUND;
            }
        }
        return RunningState.NOT_RUNNING;
    }

    /**
     * True when the named activity is at the top or at the root of one of the app's tasks, that
     * is, it has been started and not finished yet.
     */
    public static boolean isActivityRunning(Activity activity, String className) {
        for (ActivityManager.RunningTaskInfo task : getRunningTasks(activity, Integer.MAX_VALUE)) {
            if (isClass(task.topActivity, className) || isClass(task.baseActivity, className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the app's process is the one in front of the user.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * True when the app is in front and the named activity is the top one of its front task.
     */
    public static boolean isRunningForeground(Context context, String className) {
        if (!isRunningForeground(context)) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = getRunningTasks(context, 1);
        return !tasks.isEmpty() && isClass(tasks.get(0).topActivity, className);
    }

    /**
     * Since Android 5 this lists only the caller's own tasks, which is all that is asked here.
     */
    @SuppressWarnings("deprecation")
    private static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context, int maxNum) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningTasks(maxNum);
    }

    private static boolean isClass(ComponentName component, String className) {
        return component != null && component.getClassName().equals(className);
    }
}
