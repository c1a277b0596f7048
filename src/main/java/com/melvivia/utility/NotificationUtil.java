/*
 * Builds auto-cancelling notifications that open a given intent, using the launcher icon and all
 * default effects. It posts and cancels them through a NotificationManager that is cached in a
 * static field on first use.
 */
package com.melvivia.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sybetia.dalusi.R;

public class NotificationUtil{

    private static NotificationManager manager;

    public NotificationUtil(){

    }

    public static Notification getNotification(Context context, String appTitle, String content, Intent intent){
        Notification notify = new Notification();
        // 应用的图标
        notify.icon = R.drawable.ic_launcher;
        notify.when = System.currentTimeMillis();     // 设置时间发生时间
        // 通知声音
        Uri soundUri = RingtoneUtil.getSystemDefaultRingtoneUri(context);
        notify.sound = soundUri;
        // 设置通知方式，声音，震动，呼吸灯等效果，这里使用全部默认效果
        notify.defaults = Notification.DEFAULT_ALL;
        notify.flags = Notification.FLAG_AUTO_CANCEL;                   // 触发通知后自动清除

        // The request code is fixed. So an intent that matches an earlier one (same action, data
        // and component) reuses that PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest
        // extras for all of them.
        notify.setLatestEventInfo(context, appTitle, content, PendingIntent.getActivity(context, 0xFF02, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return notify;
    }

    public static void notify(Context context, int id, Notification notify){
        // The manager comes from the first caller's context and is reused afterwards, whatever
        // context later calls pass.
        if(manager == null)
            manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notify);
    }

    public static void cancel(Context context, int id){
        if(manager == null)
            manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.cancel(id);
    }
}
