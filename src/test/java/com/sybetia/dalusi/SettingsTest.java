/*
 * Exercises the settings screen against the test server: the push switch, the update check,
 * sharing, clearing chat history, the hotline, the about page and the login guards. Helpers open
 * the screen by its action and read the push flag from default preferences. Dialogs are confirmed
 * by polling until the latest alert carries the expected message and then pressing its positive
 * button. imPost writes straight to the server's /im/ routes, which lets a test inject a chat
 * message from a lawyer account.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.sybetia.dalusi.activities.AboutActivity;
import com.sybetia.dalusi.activities.MoreOptionActivity;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.yuntongxun.ecsdk.ECDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: push on and off, the update check, share, clearing the chat history, the hotline, about. */
public class SettingsTest extends AppTestBase {

    /** The settings screen, as the "me" tab opens it. */
    private static Activity settings() {
        return launchIntent(new Intent("com.sybetia.dalusi.action.more.option"));
    }

    private static boolean pushOn() {
        // The flag defaults to false, so a missing key reads as off.
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("key_user_is_push", false);
    }

    /** Waits for the confirmation asking this, and confirms. */
    private static void confirm(String message) {
        // getMessage returns a CharSequence, so it is turned into a String before comparing. The
        // poll also waits past any older dialog until the one asking this message is the latest.
        waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    @Test
    public void pushSwitchIsKeptByTheServerForTheNextLogin() {
        String phone = loggedInUser();
        Activity more = settings();
        // Push starts on for a freshly logged-in user.
        assertTrue(pushOn());
        more.findViewById(R.id.push_button).performClick();
        waitFor("push off", () -> !pushOn());

        // A new login reloads the flag, so the check reads the server's stored value, not only the
        // local one.
        login(phone, "secret1");
        assertFalse(pushOn());
        settings().findViewById(R.id.push_button).performClick();
        waitFor("push on", SettingsTest::pushOn);
        login(phone, "secret1");
        assertTrue(pushOn());
    }

    @Test
    public void checkForUpdateTellsTheServersMessageOrOffersTheDownload() {
        loggedInUser();
        Activity more = settings();
        assertEquals("当前已是最新版本", clickForToast(more, R.id.more_option_check_update));

        // Publishing a newer version makes the check offer a download; the finally block sets it
        // back to 1 so other tests still see "latest".
        server().publishVersion(2, "2.0");
        try {
            more.findViewById(R.id.more_option_check_update).performClick();
            // The toast is cleared before confirming, so the toast awaited next comes from the
            // download.
            ShadowToast.reset();
            confirm("检查到新版本，确定下载吗？");
            // the package served is the app's own, unsigned: the signature check refuses it
            waitFor("the download checked", () -> toast() != null);
            assertEquals("下载失败", toast());
            // No installer screen is started after the failed download.
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            server().publishVersion(1, "1.0");
        }
    }

    @Test
    public void shareOffersTheInviteCode() {
        loggedInUser();
        settings().findViewById(R.id.more_option_share).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must contain the invite code stored in preferences.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("邀请码 " + pref("key_user_invite_code")));
    }

    @Test
    public void clearingTheChatHistoryEmptiesTheConversations() throws Exception {
        loggedInUser();
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        // The chat manager must exist before a message can arrive.
        waitFor("chat login", () -> ECDevice.getECChatManager() != null);
        String me = IUserDao.getInstance(app()).getCurrentUser().getUserVoIPAccount();
        // The message goes to the current user's VoIP account, so it shows up as a conversation on
        // the home screen.
        imPost("send", new JSONObject().put("from", "lawyer0001").put("to", me).put("type", "TXT")
                .put("body", new JSONObject().put("message", "您好")));
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        waitFor("the lawyer's conversation", () -> IFriendDao.getInstance(app()).isFriendExist("lawyer0001") != null);
        idleFor(100);
        assertEquals(2, list.getCount());

        Activity more = settings();
        more.findViewById(R.id.clear_data).performClick();
        confirm("确定删除聊天记录吗?");
        assertEquals("聊天记录已清除", toast());
        // It is the same list view, which has emptied without reopening the home screen.
        assertEquals(0, list.getCount());
    }

    @Test
    public void hotlineCallsTheDeskAndAboutShowsTheServersText() throws Exception {
        loggedInUser();
        // The desk number is saved once the profile loads, and the hotline needs it.
        waitFor("profile loaded", () -> pref("key_desk_phone_number") != null);
        Activity more = settings();
        more.findViewById(R.id.more_option_contact).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The expected number is fetched from the server directly and compared with the dial
        // intent's tel: URI.
        String desk = post("U_ViewSelfInfo", "Token=" + pref("key_user_token")).getString("CustomerContactPhone");
        assertEquals("tel:" + desk, call.getDataString());

        more.findViewById(R.id.more_option_about).performClick();
        Activity about = launchNext();
        assertTrue(about instanceof AboutActivity);
        WebView browser = (WebView) about.findViewById(R.id.browser);
        waitFor("about loaded", () -> shadowOf(browser).getLastLoadDataWithBaseURL() != null);
        // The about page puts the server's Body text into the WebView through loadDataWithBaseURL.
        assertEquals(post("about", "").getString("Body"), shadowOf(browser).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void settingsNeedALoginAndAStaleLoginIsRefused() {
        // Android goes straight to onDestroy after a finish in onCreate
        Intent open = new Intent("com.sybetia.dalusi.action.more.option");
        // Without a login, onCreate finishes the screen, so only create() is run.
        assertTrue(Robolectric.buildActivity(MoreOptionActivity.class, open).create().get().isFinishing());
        assertEquals("用户未登录", toast());

        String phone = loggedInUser();
        Activity more = settings();
        // Logging in again on the server behind the app leaves the app's token stale, so the push
        // request is refused with "未登录" and the flag stays on.
        post("Login", "LoginName=" + phone + "&Pwd=secret1");
        assertEquals("未登录", clickForToast(more, R.id.push_button));
        assertTrue(pushOn());
    }

    private static JSONObject imPost(String route, JSONObject body) throws Exception {
        // Proxy.NO_PROXY sends the request straight to the local server.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort()
                + "/im/" + route).openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // A Scanner delimited by "\A" returns the whole response body as one token, which is then
        // parsed as JSON.
        return new JSONObject(new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
