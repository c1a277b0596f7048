/*
 * Drives the home screen through Robolectric: switching its four tabs, opening search and the
 * "more" popup menu, counting unread chat messages on a badge, and leaving with two back presses.
 * Each test starts Home through AccountTest.start() or from the launcher, and checks the screens
 * Home starts by the intents it fires. One test runs the Home and search lifecycles by hand, in
 * the order Android calls them, and then checks that the closed search screen can be
 * garbage-collected. The badge test sends real chat messages through the test server, so it needs
 * a logged-in user with a desk account in preferences.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.jauker.widget.BadgeView;
import com.sybetia.dalusi.activities.HomeActivity;
import com.sybetia.dalusi.activities.LauncherActivity;
import com.sybetia.dalusi.activities.LawyersBookActivity;
import com.sybetia.dalusi.activities.PriceWarActivity;
import com.sybetia.dalusi.activities.SearchLawyersActivity;
import com.sybetia.dalusi.db.dao.IUserDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: its tabs, the search button, the "more" menu, the unread badge and leaving with back pressed twice. */
public class HomeTest extends AppTestBase {

    /**
     * Depth-first search of the view tree that returns the first BadgeView met, children in index
     * order, or null when the tree has none; the test asserts on the result directly, so a null
     * here fails as a NullPointerException.
     */
    private static BadgeView badge(View view) {
        if (view instanceof BadgeView) {
            return (BadgeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BadgeView found = badge(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Someone sends the account a text through the chat cloud, as the desk's own app would. */
    private static void chatCloudSend(String from, String to, String text) throws Exception {
        // Posts a TXT message as JSON to the test server's /im/send endpoint on its own port;
        // Proxy.NO_PROXY keeps the request off the http.proxyPort system property that other tests
        // point at a dead port.
        URL url = new URL("http://127.0.0.1:" + server().getPort() + "/im/send");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"type\":\"TXT\","
                + "\"body\":{\"message\":\"" + text + "\"}}").getBytes(StandardCharsets.UTF_8));
        // Anything but 200 fails the test here, before the badge is waited for.
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void tabsSearchAndMoreMenuOpenTheirScreens() {
        HomeActivity home = AccountTest.start();
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        // Every tag must both become the current tab and have its fragment visible; the short idle
        // lets the fragment transaction run before isVisible() is checked.
        for (String tag : new String[]{"tabtag_conversation", "tabtag_consultation", "tabtag_lawsuit", "tabtag_idetails"}) {
            tabs.setCurrentTabByTag(tag);
            idleFor(100);
            assertEquals(tag, tabs.getCurrentTabTag());
            assertTrue(tag, home.getSupportFragmentManager().findFragmentByTag(tag).isVisible());
        }

        home.findViewById(R.id.action_search).performClick();
        assertTrue(launchNext() instanceof SearchLawyersActivity);

        // The popup menu is found through the application shadow's latest popup; choosing an entry
        // must dismiss the menu before the next screen is checked.
        home.findViewById(R.id.action_more).performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.action_order_release).performClick();
        assertFalse(menu.isShowing());
        assertTrue(launchNext() instanceof PriceWarActivity);
        home.findViewById(R.id.action_more).performClick();
        menu.getContentView().findViewById(R.id.action_view_lawyers).performClick();
        assertTrue(launchNext() instanceof LawyersBookActivity);
    }

    @Test
    public void aScreenLeftBackToHomeIsReleased() throws Exception {
        // The launcher starts Home after the 2500 ms idle, and Home is built from that started
        // intent so it runs as the launcher left it.
        launch(LauncherActivity.class, null);
        idleFor(2500);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        home.get().findViewById(R.id.action_search).performClick();
        Intent toSearch = shadowOf(app()).getNextStartedActivity();
        // Home is paused before search is set up and stopped only after it, which is the order
        // Android uses when one screen opens another.
        home.pause();
        ActivityController<SearchLawyersActivity> search = Robolectric.buildActivity(SearchLawyersActivity.class,
                new Intent(toSearch)).setup();
        home.stop();
        // back to Home, as Android runs it
        search.get().onBackPressed();
        search.pause();
        home.restart().start().resume();
        search.stop().destroy();
        idleFor(100);
        // Dropping the controller leaves the weak reference as the only path to the search
        // activity, so it clears only when nothing else still holds the activity.
        WeakReference<Activity> closed = new WeakReference<Activity>(search.get());
        search = null;
        // Up to 20 rounds of a GC request and a 50 ms sleep, about one second at most, because
        // System.gc() does not promise a collection on any single call.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(closed.get());
    }

    @Test
    public void unreadBadgeCountsIncomingMessages() throws Exception {
        loggedInUser();
        HomeActivity home = AccountTest.start();
        // The badge must start hidden; the desk's account comes from default preferences and the
        // user's own from the user DAO, so the messages go from the desk to this user.
        BadgeView unread = badge(home.getWindow().getDecorView());
        assertEquals(View.GONE, unread.getVisibility());
        String desk = PreferenceManager.getDefaultSharedPreferences(app()).getString("key_user_desk_voip", null);
        String me = IUserDao.getInstance(app()).getCurrentUser().getUserVoIPAccount();
        chatCloudSend(desk, me, "您好，有什么可以帮您？");
        chatCloudSend(desk, me, "请问是合同问题吗？");
        // the desk's greeting, left unread since the login, and the two messages
        waitFor("badge shows 3", () -> "3".contentEquals(unread.getText()));
        assertEquals(View.VISIBLE, unread.getVisibility());
    }

    @Test
    public void backPressedTwiceLeaves() {
        HomeActivity home = AccountTest.start();
        // The first press only shows the toast and leaves Home running; the second must finish it.
        home.onBackPressed();
        idleFor(100);
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
