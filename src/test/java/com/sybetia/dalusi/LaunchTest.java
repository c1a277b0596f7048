/*
 * Launches the app from its launcher screen, as a new user with no login, and checks that it moves
 * on to Home with all four tabs present and the me tab selected. It also prints Home's text.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.widget.TabHost;

import com.sybetia.dalusi.activities.HomeActivity;
import com.sybetia.dalusi.activities.LauncherActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** The start: what a new user sees when the app is launched. Also the README's start command. */
public class LaunchTest extends AppTestBase {

    @Test
    public void launcherLandsOnHomeWithTheMeTabForANewUser() {
        Activity launcher = launch(LauncherActivity.class, null);
        // The test idles 2500 ms before it takes the screen the launcher started, and by then the
        // launcher must be finishing.
        idleFor(2500);
        Activity home = launchNext();
        waitFor("home shown", () -> !home.isFinishing());
        System.out.println("== " + home.getClass().getName() + " ==\n"
                + screenText(home.getWindow().getDecorView()));
        assertTrue(launcher.isFinishing());
        assertTrue(home instanceof HomeActivity);
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        for (String tag : new String[]{"tabtag_conversation", "tabtag_consultation", "tabtag_lawsuit", "tabtag_idetails"}) {
            assertNotNull(tag, shadowOf(tabs).getSpecByTag(tag));
        }
        // A new user lands on the idetails tab, not on the first tab.
        assertEquals("tabtag_idetails", tabs.getCurrentTabTag());
    }
}
