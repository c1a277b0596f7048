package com.sybetia.dalusi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sybetia.dalusi.activities.HomeActivity;
import com.sybetia.dalusi.activities.LauncherActivity;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.support.IMBaseManager;
import com.yuntongxun.ecsdk.ECDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTestBase {

    private static String toast() {
        idleFor(0);
        return ShadowToast.getTextOfLatestToast();
    }

    @org.junit.Ignore @Test
    public void updateAtStart() {
        server().publishVersion(2, "2.0");
        try {
            launch(LauncherActivity.class, null);
            waitFor("checked", () -> com.sybetia.dalusi.base.DLSApplication.getGlobalSharp().contains("key_has_new_version"));
            idleFor(2500);
            Activity home = launchNext();
            idleFor(100);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog " + (d == null ? null : shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage() + " showing " + d.isShowing()));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowToast.reset();
            waitFor("toast", () -> toast() != null);
            System.out.println("toast " + toast());
            Dialog pd = ShadowDialog.getLatestDialog();
            System.out.println(pd + " " + pd.isShowing());
        } finally {
            server().publishVersion(1, "1.0");
        }
    }

    @org.junit.Ignore @Test
    public void kickedOff() throws Exception {
        loggedInUser();
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        waitFor("chat login", () -> ECDevice.getECChatManager() != null);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = home.getComponentName();
        task.baseActivity = home.getComponentName();
        task.numActivities = 1;
        shadowOf(am).setTasks(Collections.singletonList(task));
        String account = IUserDao.getInstance(app()).getCurrentUser().getUserVoIPAccount();
        String pwd = IUserDao.getInstance(app()).getCurrentUser().getUserVoIPPwd();
        imPost("login", new JSONObject().put("account", account).put("pwd", pwd));
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "账号异地登录".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        System.out.println("token " + PreferenceManager.getDefaultSharedPreferences(app()).getString("key_user_token", null));
        waitFor("t", () -> toast() != null);
        System.out.println("toast " + toast());
    }

    private static Intent push(String title, String message, String extra) {
        Intent push = new Intent(cn.jpush.android.api.JPushInterface.ACTION_MESSAGE_RECEIVED);
        push.addCategory("com.sybetia.dalusi");
        push.putExtra(cn.jpush.android.api.JPushInterface.EXTRA_TITLE, title);
        push.putExtra(cn.jpush.android.api.JPushInterface.EXTRA_MESSAGE, message);
        push.putExtra(cn.jpush.android.api.JPushInterface.EXTRA_EXTRA, extra);
        push.putExtra(cn.jpush.android.api.JPushInterface.EXTRA_MSG_ID, "m1");
        return push;
    }

    @org.junit.Ignore @Test
    public void pushForeground() {
        loggedInUser();
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        app().sendBroadcast(push("新订单", "律师已接单", "{\"OrderId\":7}"));
        idleFor(100);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog " + (d == null ? null : shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage() + " showing " + d.isShowing()));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        System.out.println(shadowOf(app()).getNextStartedActivity());
    }

    @org.junit.Ignore @Test
    public void pushBackground() {
        loggedInUser();
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        System.out.println("procs " + am.getRunningAppProcesses().get(0).importance);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(proc));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = home.getComponentName();
        task.baseActivity = home.getComponentName();
        task.numActivities = 1;
        shadowOf(am).setTasks(Collections.singletonList(task));
        app().sendBroadcast(push("新订单", "律师已接单", "{\"OrderId\":7}"));
        idleFor(100);
        android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notes " + shadowOf(nm).getAllNotifications());
        android.app.Notification n = shadowOf(nm).getNotification(0xff02);
        System.out.println(n + " " + shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText());
        System.out.println(shadowOf(n.contentIntent).getSavedIntent());
    }

    private static boolean broadcast(String action) {
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void keepConnected() throws Exception {
        loggedInUser();
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        waitFor("chat login", () -> ECDevice.getECChatManager() != null);
        android.app.AlarmManager am = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        System.out.println("alarms " + shadowOf(am).getScheduledAlarms());
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        System.out.println(alarm.interval + " " + alarm.type + " " + shadowOf(alarm.operation).getSavedIntent());
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int dead = s.getLocalPort();
        s.close();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(dead));
        try {
            waitFor("disconnect", () -> broadcast("com.sybetia.dalusi.disconnect"));
            System.out.println("state " + IMBaseManager.getInstance().getState());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        long t = System.currentTimeMillis();
        alarm.operation.send();
        waitFor("connected", () -> IMBaseManager.getInstance().getState() == ECDevice.ECConnectState.CONNECT_SUCCESS);
        System.out.println("reconnected in " + (System.currentTimeMillis() - t));
        System.setProperty("http.proxyPort", String.valueOf(dead));
        try {
            waitFor("disconnect", () -> IMBaseManager.getInstance().getState() == ECDevice.ECConnectState.CONNECT_FAILED);
            idleFor(500);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        System.out.println("state " + IMBaseManager.getInstance().getState());
        idleFor(120000);
        waitFor("connected by loop", () -> IMBaseManager.getInstance().getState() == ECDevice.ECConnectState.CONNECT_SUCCESS);
    }

    private static JSONObject imPost(String route, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort()
                + "/im/" + route).openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(in.next());
    }
}
