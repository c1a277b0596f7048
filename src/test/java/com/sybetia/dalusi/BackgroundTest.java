/*
 * Drives the app's background work under Robolectric: the launcher's version check and update
 * offer, the chat connection's retries and re-login, a second login of the same chat account, push
 * messages in front and behind, the located region on the profile page, and the answer to a
 * messaging app's refresh broadcast. Most tests build a registered, logged-in user with the base
 * class's helpers, open Home, fake the device's task and process state, then change the stub
 * server or the proxy port and wait on the main looper for the app's reaction. Any shared setting
 * a test changes (published version, maintenance page, proxy port, location properties) is put
 * back in a finally block, so the next test starts from the defaults.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.activities.LauncherActivity;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.db.dao.IPushDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.model.IUser;
import com.sybetia.dalusi.receiver.ConnectReceiver;
import com.sybetia.dalusi.support.IMBaseManager;
import com.yuntongxun.ecsdk.ECDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What runs besides the screens: the update at start, the chat connection, login elsewhere, push, location, WeChat. */
public class BackgroundTest extends AppTestBase {

    /**
     * Runs pending main-looper work first, so a dialog the app has just posted is already shown
     * when the latest one is read; null when no alert dialog was shown.
     */
    private static AlertDialog dialog() {
        idleFor(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Activity home() {
        // Home is resolved from its intent action through the manifest. The wait ends only once
        // the chat SDK has a chat manager, so callers can count on the chat login having been
        // made.
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        waitFor("chat login", () -> ECDevice.getECChatManager() != null);
        return home;
    }

    /** The app's start in a new process: the launcher checks the version, then opens Home after its delay. */
    private static Activity start(boolean newer) throws Exception {
        // Clears the statics again so start can run twice in one test, as the test that quits on
        // the offer does; stored preferences stay.
        newProcess();
        launch(LauncherActivity.class, null);
        // The default passed is the opposite of the expected value, so the wait ends only once the
        // check has stored the expected one; for newer=true the flag reads false until true is
        // written.
        waitFor("version checked", () -> DLSApplication.getGlobalSharp().getBoolean("key_has_new_version", !newer) == newer);
        // Gives the launcher 2.5 s of looper time, so its delayed start of Home has happened
        // before launchNext takes the started intent.
        idleFor(2500);
        return launchNext();
    }

    /** The device's task list and process state, as Android keeps them, with the screen in its task. */
    private static void device(Activity screen, int importance) {
        // Robolectric's activity manager hands these lists to app code that asks what is running;
        // the test screen is both top and base of the only task.
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        task.baseActivity = screen.getComponentName();
        task.numActivities = 1;
        shadowOf(manager).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        // The importance decides whether the app finds itself in front or behind, which switches a
        // push between a dialog and a notification.
        process.importance = importance;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** A custom message as the push service delivers it, to the app's receiver. */
    private static void push(String title, String message, String extra) {
        // The category carries the app's package name so the broadcast matches the app's receiver
        // filter.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.sybetia.dalusi");
        push.putExtra(JPushInterface.EXTRA_TITLE, title);
        push.putExtra(JPushInterface.EXTRA_MESSAGE, message);
        push.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        // The id comes from the message text's hash: different texts get different ids, and the
        // same text repeats its id.
        push.putExtra(JPushInterface.EXTRA_MSG_ID, String.valueOf(message.hashCode()));
        app().sendBroadcast(push);
        // The broadcast is delivered on the main looper, so idling here lets the receiver run
        // before the caller checks its effects.
        idleFor(0);
    }

    /** The last broadcast the app sent with this action, or null. */
    private static Intent broadcast(String action) {
        // Every broadcast is scanned and the last match kept, so an earlier broadcast with the
        // same action never hides a later one.
        Intent last = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static boolean chatConnected() {
        return IMBaseManager.getInstance().getState() == ECDevice.ECConnectState.CONNECT_SUCCESS;
    }

    /** The chat service is out of reach until the returned port is put back. */
    private static String cutTheChatCloud() throws Exception {
        // Binding and closing a socket on port 0 yields a port that then has nothing listening on
        // it.
        ServerSocket socket = new ServerSocket(0);
        int dead = socket.getLocalPort();
        socket.close();
        String port = System.getProperty("http.proxyPort");
        // Broadcasts are cleared so that a disconnect broadcast found afterwards comes from this
        // cut and not from earlier in the test.
        shadowOf(app()).clearBroadcastIntents();
        // Only the plain HTTP proxy port is moved; the HTTPS proxy setting still points at the
        // stub server. The caller restores the returned port.
        System.setProperty("http.proxyPort", String.valueOf(dead));
        return port;
    }

    @Test
    public void aNewerVersionIsOfferedAtStartAndAPackageNotSignedLikeTheAppIsRefused() throws Exception {
        // The stub server offers version 2 until the finally block publishes version 1 again.
        server().publishVersion(2, "2.0");
        try {
            start(true);
            AlertDialog offer = dialog();
            assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
            assertEquals("版本号:2.0", shadowOf(offer).getMessage().toString());
            // The offer cannot be dismissed; the user must choose update or quit.
            assertFalse(shadowOf(offer).isCancelable());
            ShadowToast.reset();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the package served is the app's own, unsigned
            waitFor("the package checked", () -> toast() != null);
            assertEquals("更新失败", toast());
            // After the refused package no activity was started, so no installer was opened.
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            server().publishVersion(1, "1.0");
        }
    }

    @Test
    public void aGatewaysPageForTheVersionCheckIsPassedOverAtStart() throws Exception {
        // The stub answers with an HTML page in place of JSON while this is set, as a gateway
        // would during maintenance.
        server().maintenance("<html><body>系统维护中</body></html>");
        try {
            newProcess();
            // With debug logging on, the app's log line is the only sign the test can wait on that
            // the check's answer arrived.
            LogUtils.allowD = true; // the app's debug log tells the check's answer came
            launch(LauncherActivity.class, null);
            waitFor("the check answered", () -> ShadowLog.getLogs().stream()
                    .anyMatch(item -> item.msg.equals("request data success")));
            idleFor(2500);
        } finally {
            server().maintenance(null);
        }
        // Despite the unreadable answer the launcher still went on to Home, which stays open with
        // no offer shown.
        Activity home = launchNext();
        assertFalse(home.isFinishing());
        assertNull(dialog());
    }

    @Test
    public void noNewerVersionGoesOnAndQuitOnTheOfferEndsTheApp() throws Exception {
        Activity home = start(false);
        assertNull(dialog());
        assertFalse(home.isFinishing());

        server().publishVersion(2, "2.0");
        try {
            home = start(true);
            // In this second start the offer is shown, and its negative button closes Home as
            // well.
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleFor(0);
            assertTrue(home.isFinishing());
        } finally {
            server().publishVersion(1, "1.0");
        }
    }

    @Test
    public void aLostChatConnectionIsRetriedThenTheAlarmAndTheLoopLogInAgain() throws Exception {
        loggedInUser();
        home();
        // Opening Home scheduled a repeating wake-up alarm every 10 s that sends the connecting
        // action to ConnectReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(10 * 1000, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.sybetia.dalusi.alarm.connecting", fired.getAction());
        assertEquals(ConnectReceiver.class.getName(), fired.getComponent().getClassName());

        String port = cutTheChatCloud();
        try {
            // the first failure and five more logins, then the app gives up until the next try
            waitFor("the chat given up", () -> broadcast("com.sybetia.dalusi.disconnect") != null);
            assertFalse(chatConnected());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The alarm's pending intent is fired by hand, as the alarm manager would; the proxy port
        // is already back, so this login can succeed.
        alarm.operation.send();
        waitFor("logged in again by the alarm", BackgroundTest::chatConnected);

        port = cutTheChatCloud();
        try {
            waitFor("the chat given up", () -> broadcast("com.sybetia.dalusi.disconnect") != null);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Two minutes of looper time pass with no alarm fired, so only the app's own retry loop
        // can reconnect here.
        idleFor(2 * 60 * 1000);
        waitFor("logged in again by the loop", BackgroundTest::chatConnected);
    }

    @Test
    public void aLoggedInUsersStartKeepsTheLoginAndTheChat() throws Exception {
        loggedInUser();
        String token = token();
        newProcess();
        // The launcher runs with the app in front, as at a real start of a logged-in user.
        device(launch(LauncherActivity.class, null), ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        idleFor(2500);
        Activity home = launchNext();
        device(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        waitFor("chat login", BackgroundTest::chatConnected);
        String me = IUserDao.getInstance(app()).getCurrentUser().getUserVoIPAccount();
        // The stub's chat route sends a text from a lawyer's account to this user's chat account;
        // seeing it in the list proves the chat session works after the restart.
        imPost("send", new JSONObject().put("from", "lawyer0001").put("to", me).put("type", "TXT")
                .put("body", new JSONObject().put("message", "您好")));
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        waitFor("the lawyer's reply", () -> screenText(list).contains("您好"));

        // After the restart neither the kicked-off broadcast nor the login-elsewhere notice
        // appeared, and token and chat connection stayed as before.
        assertNull(broadcast("com.sybetia.dalusi.kicked.off"));
        assertTrue(dialog() == null || !"账号异地登录".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals(token, token());
        assertTrue(chatConnected());
    }

    @Test
    public void aLoginElsewhereLogsTheUserOutAndOffersToLogInAgain() throws Exception {
        loggedInUser();
        Activity home = home();
        device(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        IUser me = IUserDao.getInstance(app()).getCurrentUser();
        // A second chat login with the same account and password, as another device would make,
        // which the running session sees as a login elsewhere.
        imPost("login", new JSONObject().put("account", me.getUserVoIPAccount()).put("pwd", me.getUserVoIPPwd()));

        waitFor("the notice", () -> "账号异地登录".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        AlertDialog notice = dialog();
        assertEquals("账号异地登录，请重新登录", shadowOf(notice).getMessage().toString());
        assertFalse(shadowOf(notice).isCancelable());
        // The logout clears the stored token, stops push and cancels every scheduled alarm before
        // the chat manager goes away.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("key_user_token", null));
        assertTrue(JPushInterface.isPushStopped(app()));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        waitFor("chat logged out", () -> "断开与服务器的连接".equals(toast()));
        assertNull(ECDevice.getECChatManager());

        // The notice's positive button starts the login screen by its action.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("com.sybetia.dalusi.action.login", shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void aPushWhileHomeIsShownIsKeptThenShownWithViewOrder() {
        loggedInUser();
        home();
        // While Home is in front the push becomes a dialog and is not kept in the push store.
        push("订单提醒", "律师已接单", "{\"OrderId\":7}");
        AlertDialog shown = dialog();
        assertEquals("订单提醒", shadowOf(shown).getTitle().toString());
        assertEquals("律师已接单", shadowOf(shown).getMessage().toString());
        assertTrue(IPushDao.getInstance(app()).getAllPush().isEmpty());

        // The negative button opens the order detail with the id taken from the push's extra JSON.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        Intent order = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.sybetia.dalusi.action.order.detail", order.getAction());
        assertEquals(7, order.getIntExtra("orderId", -1));
    }

    @Test
    public void aPushInTheBackgroundIsANotificationOnlyWhilePushIsOn() {
        loggedInUser();
        Activity home = home();
        device(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        push("", "律师已接单", "{\"OrderId\":7}");
        // The notification is looked up under the id the app posts it with; its tap intent reopens
        // Home with the push text.
        Notification notice = shadowOf(notices).getNotification(0xff02);
        assertEquals(app().getString(R.string.app_name), shadowOf(notice).getContentTitle().toString());
        assertEquals("律师已接单", shadowOf(notice).getContentText().toString());
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(home.getComponentName(), opens.getComponent());
        assertEquals("律师已接单", opens.getStringExtra(JPushInterface.EXTRA_MESSAGE));
        // Cleared so the later empty check sees only what the next push does.
        notices.cancelAll();

        device(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Push is switched off through the options screen; the preference defaults to true, so the
        // wait ends only when false has been stored.
        launchIntent(new Intent("com.sybetia.dalusi.action.more.option")).findViewById(R.id.push_button).performClick();
        waitFor("push off", () -> !PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("key_user_is_push", true));
        device(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        push("", "律师已提交文书", "{\"OrderId\":8}");
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
        // Background pushes are stored whether or not a notification was shown: the earlier one
        // and this one.
        assertEquals(2, IPushDao.getInstance(app()).getAllPush().size());

        device(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Opening Home in front shows the last stored push as a dialog and empties the store.
        launchIntent(new Intent("com.sybetia.dalusi.home"));
        assertEquals("律师已提交文书", shadowOf(dialog()).getMessage().toString());
        assertTrue(IPushDao.getInstance(app()).getAllPush().isEmpty());
    }

    @Test
    public void aPlaceInTheRegionListIsTheProfilesDefaultRegion() {
        try {
            TextView region = profileRegionAt("北京市", "北京市");
            assertTrue(DLSApplication.isRegionEnable());
            assertEquals("北京市\t北京市", region.getText().toString());
        } finally {
            forgetThePlace();
        }
    }

    @Test
    public void aPlaceOutsideTheRegionListLeavesTheRegionToTheUser() {
        try {
            TextView region = profileRegionAt("河北省", "沧州市");
            assertEquals("沧州市", DLSApplication.getCurrentCity());
            assertFalse(DLSApplication.isRegionEnable());
            assertEquals("", region.getText().toString());
        } finally {
            forgetThePlace();
        }
    }

    /** The device is at the place; the registration's profile page opens, as after registering. */
    private static TextView profileRegionAt(String province, String city) {
        // The location the app reads comes from these system properties; a second of looper time
        // lets its lookup finish before registering.
        System.setProperty("baidu.location.province", province);
        System.setProperty("baidu.location.city", city);
        idleFor(1000);
        loggedInUser();
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("key_user_token", null);
        // The profile edit screen receives the token as the registration flow passes it.
        Activity edit = launchIntent(new Intent("com.sybetia.dalusi.action.edit.private.info").putExtra("token", token));
        return (TextView) edit.findViewById(R.id.edit_info_label_loc);
    }

    /** The place is a process's: the next tests start where no place was found. */
    private static void forgetThePlace() {
        System.clearProperty("baidu.location.province");
        System.clearProperty("baidu.location.city");
        // The found place lives in the application's statics, so it is reset along with the
        // properties.
        DLSApplication.setCurrentProvince(null);
        DLSApplication.setCurrentCity(null);
        DLSApplication.setIsRegionEnable(false);
    }

    @Test
    public void wechatsRefreshRegistersTheAppId() {
        // The app answers the refresh broadcast with a register broadcast addressed to that app's
        // package, carrying the app id in its content.
        app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        idleFor(0);
        Intent register = broadcast("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER");
        assertEquals("com.tencent.mm", register.getPackage());
        assertEquals("weixin://registerapp?appid=" + gallarel.Constants.APP_ID, register.getStringExtra("_mmessage_content"));
    }

    private static JSONObject imPost(String route, JSONObject body) throws Exception {
        // Bypasses the proxy and talks to the stub server's chat routes directly, since the URL is
        // the stub itself.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort()
                + "/im/" + route).openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Reads the whole body at once through the start-of-input delimiter; an empty body makes
        // next() throw, unlike post, which parses an empty string.
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
