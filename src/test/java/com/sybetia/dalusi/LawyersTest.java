/*
 * Checks the lawyer-finding screens against the test server: lawyer lists filtered by field and
 * region, lawyer details, following, hiring, comment pages, the photo album, search, and the
 * pinyin-grouped lawyer book. Data comes from the server through post(), and the screens are read
 * back through their adapters with the rows, names and bookRows helpers. Network failures are made
 * by pointing the http.proxyPort system property at port 1 with proxyPort and putting the old
 * value back in a finally block, so later tests reach the server again. Paged lists are scrolled
 * and dragged with synthetic touch events from pullUp and pullDown, and every test waits on what
 * the screen shows before it checks anything.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.activities.CommentActivity;
import com.sybetia.dalusi.activities.LauncherActivity;
import com.sybetia.dalusi.activities.LawyersBookActivity;
import com.sybetia.dalusi.activities.PaymentConfirmActivity;
import com.sybetia.dalusi.activities.SearchLawyersActivity;
import com.sybetia.dalusi.activities.SearchResultActivity;
import com.sybetia.dalusi.activities.UserFollowActivity;
import com.sybetia.dalusi.fragments.PrivateLawyerFragment;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.ui.consultation.business.BusinessAdviserFragment;
import com.sybetia.dalusi.ui.lawyer.AlbumBrowser;
import com.sybetia.dalusi.util.ImagePreviewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding lawyers: the lists, a lawyer's details, follows, hiring, comments, album, search, the lawyer book. */
public class LawyersTest extends AppTestBase {

    @Test
    public void privateLawyersNarrowByFieldAndRegionAndARowOpensTheLawyer() throws Exception {
        Activity home = home();
        ListView list = lawyerList(home, "tabtag_consultation", PrivateLawyerFragment.class);
        waitFor("lawyers", () -> list.getAdapter().getCount() > 2);
        assertEquals(Arrays.asList("王建国", "李慧敏", "刘芳", "陈志强", "孙丽", "周明"), names(list));

        home.findViewById(R.id.item_spinner_location).performClick();
        // Confirming the location dialog without changing it applies its default region, which
        // leaves two lawyers.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor("Beijing lawyers", () -> names(list).size() == 2);
        assertEquals(Arrays.asList("王建国", "陈志强"), names(list));

        home.findViewById(R.id.item_spinner_category).performClick();
        waitFor("fields", () -> dialogList() != null);
        pick(dialogList(), "刑事辩护");
        waitFor("criminal lawyers", () -> names(list).size() == 1);
        assertEquals("刑事辩护", ((TextView) home.findViewById(R.id.item_spinner_category)).getText().toString());

        // Position 1 is expected to open the one lawyer left after both filters.
        list.performItemClick(null, 1, 1);
        Activity details = launchNext();
        waitFor("details", () -> text(details, R.id.laywer_detail_license).length() > 0);
        assertEquals("陈志强 律师", text(details, R.id.laywer_detail_name));
    }

    @Test
    public void advisersInTheBusinessTab() throws Exception {
        Activity home = home();
        // The lawsuit tab holds business advisers; the row at position 2 must open lawyer id 3
        // with lawyerType 2, the adviser type, and the test checks the intent alone.
        ListView list = lawyerList(home, "tabtag_lawsuit", BusinessAdviserFragment.class);
        waitFor("advisers", () -> list.getAdapter().getCount() > 2);
        assertEquals(Arrays.asList("王建国", "张伟", "刘芳", "赵晓东", "周明"), names(list));
        list.performItemClick(null, 2, 2);
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("3", open.getStringExtra("lawyerId"));
        assertEquals(2, open.getIntExtra("lawyerType", 0));
    }

    @Test
    public void lawyerDetailsShowTheProfileAndTheFirstComments() throws Exception {
        Activity details = details("1", "王建国", 1);
        waitFor("profile", () -> text(details, R.id.laywer_detail_license).length() > 0);
        // The profile and first comment page are fetched straight from the server, so the counts
        // shown can be compared with the server's numbers.
        JSONObject lawyer = post("U_ViewLawyer", "lawyerId=1");
        JSONObject comments = post("GetLawyerComment", "LawyerId=1&Skip=0&Take=10");
        // The comment title starts out as "用户评价" and changes only when the comments arrive, so the
        // wait ends once the page has loaded.
        waitFor("comments", () -> !"用户评价".equals(text(details, R.id.lawyer_details_comment_title)));
        String screen = screenText(details.getWindow().getDecorView());
        for (String shown : new String[]{"王建国 律师", "合同纠纷、债权债务、公司法务", "11101200810245871", "北京\t北京",
                "合同与公司事务，讲清楚每一条风险。", "2000.00元", "关注"}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }
        assertEquals(lawyer.getString("ConsultedTimes") + "人", text(details, R.id.laywer_detail_consulted_time));
        assertEquals(lawyer.getString("GoodComment") + "人", text(details, R.id.laywer_detail_iine_time));
        int count = comments.getInt("CommentCount");
        // Zero comments show the no-comment text; otherwise the count is shown, e.g. 3 gives
        // "评论(3条)".
        assertEquals(count == 0 ? "暂无评论" : "评论(" + count + "条)", text(details, R.id.lawyer_details_comment_title));
    }

    @Test
    public void followAndUnfollowChangeTheButtonAndTheFollowedList() throws Exception {
        loggedInUser();
        Activity details = details("2", "李慧敏", 1);
        // One TextView does both jobs: its label says follow or unfollow, and clicking it flips
        // the state on the server.
        TextView follow = (TextView) details.findViewById(R.id.action_more);
        waitFor("follow state", () -> "关注".contentEquals(follow.getText()));
        follow.performClick();
        waitFor("followed", () -> "取消关注".contentEquals(follow.getText()));
        // After following, the server's follow list holds just lawyer 2; after unfollowing it is
        // empty.
        assertEquals(Arrays.asList("2"), followedIds());
        follow.performClick();
        waitFor("unfollowed", () -> "关注".contentEquals(follow.getText()));
        assertEquals(new ArrayList<String>(), followedIds());
    }

    @Test
    public void hiringAPrivateLawyerOpensThePaymentScreenWithTheNewOrder() throws Exception {
        // Hiring without a login starts the login action and nothing else.
        Activity loggedOut = details("4", "刘芳", 1);
        loggedOut.findViewById(R.id.purchase).performClick();
        assertEquals("com.sybetia.dalusi.action.login", shadowOf(app()).getNextStartedActivity().getAction());

        loggedInUser();
        Activity details = details("4", "刘芳", 1);
        details.findViewById(R.id.purchase).performClick();
        waitFor("payment screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity payment = launchNext();
        assertTrue(payment instanceof PaymentConfirmActivity);
        // The newest type-1 order is taken from the top of the list; the payment screen must show
        // its number and the private-lawyer price.
        JSONObject order = post("U_GetOrderList", "type=1&Token=" + token()).getJSONArray("OrderList").getJSONObject(0);
        assertEquals("私人律师 刘芳", order.getString("PriceName"));
        String screen = screenText(payment.getWindow().getDecorView());
        assertTrue(screen, screen.contains(order.getString("OrderNum")) && screen.contains("1800.00"));
    }

    @Test
    public void allCommentsComeInPagesOfTwenty() throws Exception {
        String token = loggedInUserToken();
        // 21 comments made, newest first, fill one page of 20 and spill one row onto the second
        // page.
        for (int i = 1; i <= 21; i++) {
            commentOnLawyerFive(token, "第" + i + "次咨询，满意");
        }
        // Take=1 is enough to read CommentCount, which counts comments already on the server as
        // well as the 21 new ones.
        int count = post("GetLawyerComment", "LawyerId=5&Skip=0&Take=1").getInt("CommentCount");
        Activity details = details("5", "陈志强", 1);
        waitFor("comments", () -> text(details, R.id.lawyer_details_comment_title).startsWith("评论"));
        assertEquals("评论(" + count + "条)", text(details, R.id.lawyer_details_comment_title));
        details.findViewById(R.id.lawyer_details_comment_rl).performClick();
        Activity all = launchNext();
        assertTrue(all instanceof CommentActivity);
        PullToRefreshListView pull = (PullToRefreshListView) all.findViewById(R.id.comment_lv);
        ListView list = pull.getRefreshableView();
        waitFor("first page", () -> rows(list).size() == 20);
        assertTrue(rows(list).get(0), rows(list).get(0).contains("第21次咨询，满意"));
        // With the proxy port at 1 the pull for more fails with the timeout toast; the port is
        // restored in finally so the next pull reaches the server.
        String port = proxyPort("1");
        try {
            pullUp(pull);
            waitFor("the failure", () -> "服务器连接超时...".equals(toast()));
        } finally {
            proxyPort(port);
        }
        pullUp(pull);
        // The second page brings the list to the count, capped at 40: with 21 comments it stops at
        // 21.
        waitFor("second page", () -> rows(list).size() == Math.min(count, 40));
        String twentyFirst = post("GetLawyerComment", "LawyerId=5&Skip=20&Take=1").getJSONArray("CommentList")
                .getJSONObject(0).getString("CommentText");
        // Row 20, the 21st, must match what the server returns for Skip=20, so the pages join
        // without a gap or an overlap.
        assertTrue(rows(list).get(20), rows(list).get(20).contains(twentyFirst));
    }

    @Test
    public void theAlbumShowsThePhotosAndATapShowsThePicture() throws Exception {
        Activity details = details("1", "王建国", 1);
        details.findViewById(R.id.laywer_detail_album).performClick();
        Activity album = launchNext();
        assertTrue(album instanceof AlbumBrowser);
        ListView list = ((PullToRefreshListView) album.findViewById(android.R.id.list)).getRefreshableView();
        // Lawyer 1 has two photos; the first row starts with the photo title and its date.
        waitFor("photos", () -> rows(list).size() == 2);
        assertTrue(rows(list).get(0).startsWith("执业证书\n2015-03-12"));
        // Position 2 is expected to open the second photo, whose remote path is passed to the
        // preview screen.
        list.performItemClick(null, 2, 2);
        Activity preview = launchNext();
        assertTrue(preview instanceof ImagePreviewActivity);
        assertEquals("https://203.0.113.10/upload/album/1_2.png", preview.getIntent().getStringExtra("remotePath"));
        ImageView picture = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        waitFor("picture", () -> picture.getDrawable() != null);

        // Lawyer 3 has no photos, so the album only toasts that none were uploaded.
        Intent empty = new Intent(app(), AlbumBrowser.class).putExtra("LawyerId", "3");
        launchIntent(empty);
        waitFor("no photos", () -> "该律师暂未上传照片".equals(toast()));
    }

    @Test
    public void aPullForMorePhotosThatFailsEndsItsLoadingRow() throws Exception {
        Activity details = details("1", "王建国", 1);
        details.findViewById(R.id.laywer_detail_album).performClick();
        PullToRefreshListView pull = (PullToRefreshListView) launchNext().findViewById(android.R.id.list);
        ListView list = pull.getRefreshableView();
        waitFor("photos", () -> rows(list).size() == 2);
        // The failing pull shows a loading row at once; after the timeout toast that row must be
        // empty again rather than stay loading.
        String port = proxyPort("1");
        try {
            pullUp(pull);
            assertEquals("正在加载…", screenText(lastRow(list)).trim());
            waitFor("the failure", () -> "服务器连接超时...".equals(toast()));
        } finally {
            proxyPort(port);
        }
        assertEquals("", screenText(lastRow(list)));
    }

    @Test
    public void searchFindsLawyersByTheCriteriaGivenAndARowOpensTheLawyer() throws Exception {
        loggedInUser();
        Activity home = home();
        home.findViewById(R.id.action_search).performClick();
        Activity search = launchNext();
        assertTrue(search instanceof SearchLawyersActivity);
        // Field and rate are the search criteria; the result list must hold exactly the lawyers
        // matching both.
        search.findViewById(R.id.search_lawyer_buss).performClick();
        waitFor("fields", () -> dialogList() != null);
        pick(dialogList(), "合同纠纷");
        ((TextView) search.findViewById(R.id.search_lawyer_rate)).setText("86");
        search.findViewById(R.id.search_lawyer_comfirm).performClick();
        Activity result = launchNext();
        assertTrue(result instanceof SearchResultActivity);
        ListView list = ((PullToRefreshListView) result.findViewById(android.R.id.list)).getRefreshableView();
        waitFor("results", () -> rows(list).size() > 0);
        assertEquals(Arrays.asList("王建国", "周明"), names(list));
        // Position 2 is expected to open lawyer 8 through the lawyer-detail action.
        list.performItemClick(null, 2, 2);
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.sybetia.dalusi.action.lawyer.detail", open.getAction());
        assertEquals("8", open.getStringExtra("lawyerId"));
    }

    @Test
    public void searchResultsComeByAPullOnceTheServerIsBack() throws Exception {
        loggedInUser();
        Activity search = launchIntent(new Intent("com.sybetia.dalusi.action.search"));
        ((TextView) search.findViewById(R.id.search_lawyer_name)).setText("张伟");
        // The toast counter is reset so that each failure below raises it by exactly one: 1, then
        // 2, then 3.
        ShadowToast.reset();

        // the first load fails; a pull up brings the results
        String port = proxyPort("1");
        PullToRefreshListView up;
        try {
            search.findViewById(R.id.search_lawyer_comfirm).performClick();
            up = (PullToRefreshListView) launchNext().findViewById(android.R.id.list);
            waitFor("the first load failed", () -> ShadowToast.shownToastCount() == 1);
        } finally {
            proxyPort(port);
        }
        // The first search page failed, so the list is empty; a pull up after the port is restored
        // loads the single result.
        pullUp(up);
        waitFor("results", () -> names(up.getRefreshableView()).equals(Arrays.asList("张伟")));

        // the first load and a pull down fail; the next pull down brings the results
        port = proxyPort("1");
        PullToRefreshListView down;
        try {
            search.findViewById(R.id.search_lawyer_comfirm).performClick();
            down = (PullToRefreshListView) launchNext().findViewById(android.R.id.list);
            waitFor("the first load failed", () -> ShadowToast.shownToastCount() == 2);
            // Here both the first load and a pull down fail before the port is restored; only the
            // next pull down succeeds.
            pullDown(down);
            waitFor("the pull failed", () -> ShadowToast.shownToastCount() == 3);
        } finally {
            proxyPort(port);
        }
        pullDown(down);
        waitFor("results", () -> names(down.getRefreshableView()).equals(Arrays.asList("张伟")));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theLawyerBookGroupsByPinyinInitialAndTheIndexJumpsToALetter() throws Exception {
        String token = loggedInUserToken();
        // Following lawyers 1 to 8 fills the book with every lawyer, grouped under pinyin
        // initials.
        for (int id = 1; id <= 8; id++) {
            post("U_UserFocusLawyer", "lawyerId=" + id + "&Type=1&Token=" + token);
        }
        Activity home = home();
        home.findViewById(R.id.action_more).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.action_view_lawyers).performClick();
        Activity book = launchNext();
        assertTrue(book instanceof LawyersBookActivity);
        ExpandableListView list = (ExpandableListView) book.findViewById(R.id.elist);
        waitFor("book", () -> list.getExpandableListAdapter() != null);
        assertEquals(Arrays.asList("C", "陈志强", "L", "李慧敏", "刘芳", "S", "孙丽", "W", "王建国", "Z", "张伟", "赵晓东", "周明"),
                bookRows(list));
        View index = book.findViewById(R.id.assort);
        // A touch at 18.5/27 of the index height, e.g. y = 370 on a 540-pixel index, must land on
        // the letter S.
        touch(index, 18.5f / 27);
        idleFor(100);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertEquals("S", screenText(popup.getContentView()).trim());
        // the letter takes a quarter of the popup's width
        assertEquals(popup.getWidth() / 4f, ((TextView) popup.getContentView().findViewById(R.id.content)).getTextSize(), 1f);
        // S is group 2, after C and L, so the list must scroll so that group's header is the first
        // visible row.
        assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), list.getFirstVisiblePosition());
    }

    @Test
    public void followedLawyersOpenTheLawyerAndReloadOnReturn() throws Exception {
        String token = loggedInUserToken();
        post("U_UserFocusLawyer", "lawyerId=7&Type=1&Token=" + token);
        Activity home = home();
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabtag_idetails");
        idleFor(100);
        home.findViewById(R.id.private_info_follow).performClick();
        Activity follows = launchNext();
        assertTrue(follows instanceof UserFollowActivity);
        ExpandableListView list = (ExpandableListView) follows.findViewById(R.id.elist);
        waitFor("follows", () -> list.getExpandableListAdapter() != null);
        assertEquals(Arrays.asList("S", "孙丽"), bookRows(list));
        // Flat position 1 is the one child under group S, the lawyer followed above.
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(app()).getNextStartedActivity();
        Activity details = launchIntent(new Intent(open));
        assertEquals("7", open.getStringExtra("lawyerId"));
        TextView follow = (TextView) details.findViewById(R.id.action_more);
        waitFor("followed", () -> "取消关注".contentEquals(follow.getText()));
        follow.performClick();
        waitFor("unfollowed", () -> "关注".contentEquals(follow.getText()));
        details.finish();
        // The detail screen's result goes back as canceled; the follow list reloads anyway and,
        // with the one lawyer unfollowed, shows nothing.
        shadowOf(follows).receiveResult(open, Activity.RESULT_CANCELED, null);
        waitFor("reloaded", () -> screenText(list).isEmpty());
    }

    @Test
    public void noLimitChoicesWidenTheLawyerListAgain() throws Exception {
        Activity home = home();
        ListView list = lawyerList(home, "tabtag_consultation", PrivateLawyerFragment.class);
        waitFor("lawyers", () -> names(list).size() == 6);
        home.findViewById(R.id.item_spinner_category).performClick();
        waitFor("fields", () -> dialogList() != null);
        pick(dialogList(), "婚姻家庭");
        waitFor("family lawyers", () -> names(list).equals(Arrays.asList("李慧敏", "刘芳")));
        home.findViewById(R.id.item_spinner_category).performClick();
        // Picking "不限" clears the field filter and brings all six lawyers back.
        pick(dialogList(), "不限");
        waitFor("any field", () -> names(list).size() == 6);

        home.findViewById(R.id.item_spinner_location).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor("Beijing lawyers", () -> names(list).size() == 2);
        home.findViewById(R.id.item_spinner_location).performClick();
        // The no-limit button clears the region filter, and the location spinner then shows "不限".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no_limit).performClick();
        waitFor("any region", () -> names(list).size() == 6);
        assertEquals("不限", ((TextView) home.findViewById(R.id.item_spinner_location)).getText().toString());
    }

    @Test
    public void loadingMoreLawyersEndsWhenItFailsAndWhenTheListIsLeft() throws Exception {
        Activity home = home();
        ListView list;
        // All loading in this block runs with the proxy port at 1, so the first page and the
        // load-more both fail.
        String port = proxyPort("1");
        try {
            list = lawyerList(home, "tabtag_consultation", PrivateLawyerFragment.class);
            ((ViewGroup) lastRow(list)).getChildAt(0).performClick();
            assertEquals("正在加载...", screenText(lastRow(list)).trim());
            waitFor("the load failed", () -> "加载更多".equals(screenText(lastRow(list)).trim()));
        } finally {
            proxyPort(port);
        }
        assertEquals(new ArrayList<String>(), names(list));

        ListView tabs = (ListView) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("tabtag_consultation")
                .getView().findViewById(R.id.consultation_tabs);
        ((ViewGroup) lastRow(list)).getChildAt(0).performClick();
        tabs.performItemClick(null, 0, 0);
        // the page arrives for the list that was left
        waitFor("the page", () -> list.getAdapter().getCount() == 6 + 2);
        tabs.performItemClick(null, 5, 5);
        waitFor("lawyers", () -> names(list).size() == 6);
    }

    @Test
    public void lawyerDetailsRefuseAWrongIdAndFollowingNeedsLogin() throws Exception {
        // With no lawyerId extra the screen refuses and finishes at once; id 99 is refused only
        // after the server answers.
        Activity noId = launchIntent(new Intent("com.sybetia.dalusi.action.lawyer.detail"));
        assertEquals("错误律师ID", toast());
        assertTrue(noId.isFinishing());
        Activity wrongId = details("99", "某某", 1);
        waitFor("refusal", wrongId::isFinishing);
        assertEquals("错误律师ID", toast());

        Activity details = details("6", "赵晓东", 2);
        waitFor("profile", () -> text(details, R.id.laywer_detail_license).length() > 0);
        waitFor("comments", () -> "暂无评论".equals(text(details, R.id.lawyer_details_comment_title)));
        // With no comments, the comment row starts no screen.
        details.findViewById(R.id.lawyer_details_comment_rl).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        TextView follow = (TextView) details.findViewById(R.id.action_more);
        // Following without a login only toasts, and the label stays on follow.
        follow.performClick();
        assertEquals("用户未登录", toast());
        assertEquals("关注", follow.getText().toString());
    }

    @Test
    public void searchNeedsLoginAndACriterionAndHiringAnAdviserAsPrivateIsRefused() throws Exception {
        // A logged-out search is refused before any screen starts.
        Activity loggedOut = launchIntent(new Intent("com.sybetia.dalusi.action.search"));
        ((TextView) loggedOut.findViewById(R.id.search_lawyer_name)).setText("张伟");
        loggedOut.findViewById(R.id.search_lawyer_comfirm).performClick();
        assertEquals("用户未登录", toast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        loggedInUser();
        Activity search = launchIntent(new Intent("com.sybetia.dalusi.action.search"));
        // Confirming with every criterion empty is refused too.
        search.findViewById(R.id.search_lawyer_comfirm).performClick();
        assertEquals("参数不正确，请至少填写一项!", toast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        ((TextView) search.findViewById(R.id.search_lawyer_name)).setText("张伟");
        search.findViewById(R.id.search_lawyer_comfirm).performClick();
        ListView list = ((PullToRefreshListView) launchNext().findViewById(android.R.id.list)).getRefreshableView();
        waitFor("results", () -> rows(list).size() == 1);
        list.performItemClick(null, 1, 1);
        Activity details = launchNext();
        waitFor("profile", () -> text(details, R.id.laywer_detail_license).length() > 0);
        // The one result is an adviser, and hiring an adviser as a private lawyer is refused with
        // a toast and no new screen.
        details.findViewById(R.id.purchase).performClick();
        waitFor("refusal", () -> "该律师不接受私人律师服务".equals(toast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void albumOfAWrongLawyerAndListsThatNeedLoginClose() throws Exception {
        // A wrong id closes the album after the server's refusal; with no id at all it closes at
        // once.
        Activity album = launchIntent(new Intent(app(), AlbumBrowser.class).putExtra("LawyerId", "99"));
        waitFor("refusal", album::isFinishing);
        assertEquals("错误律师ID", toast());
        assertTrue(launchIntent(new Intent(app(), AlbumBrowser.class)).isFinishing());

        // The lawyer book without a login stays open but gets no adapter, while the follow list
        // closes at once.
        Activity book = launchIntent(new Intent("com.sybetia.dalusi.action.view.lawyers"));
        assertEquals("用户未登录", toast());
        assertNull(((ExpandableListView) book.findViewById(R.id.elist)).getExpandableListAdapter());
        assertTrue(launchIntent(new Intent("com.sybetia.dalusi.action.view.follower")).isFinishing());
    }

    // ---- helpers

    private static Activity home() {
        // The 2500 ms idle comes before the next started screen is taken as Home.
        launch(LauncherActivity.class, null);
        idleFor(2500);
        return launchNext();
    }

    private static ListView lawyerList(Activity home, String tab, Class<? extends Fragment> type) {
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        // The tab is chosen and its tab list is clicked at position 5, which puts the child
        // fragment of the wanted type into place.
        tabs.setCurrentTabByTag(tab);
        idleFor(100);
        Fragment piles = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag(tab);
        ListView tabList = (ListView) piles.getView().findViewById(R.id.consultation_tabs);
        tabList.performItemClick(null, 5, 5);
        idleFor(100);
        // The wanted fragment is found among the tab fragment's child fragments by class, and its
        // list is returned.
        for (Fragment f : piles.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((ListFragment) f).getListView();
            }
        }
        // Reached only when no child fragment has the wanted type.
        throw new AssertionError("no " + type);
    }

    /** The lawyer's details, opened as a list row opens them. */
    private static Activity details(String id, String name, int type) {
        Intent intent = new Intent("com.sybetia.dalusi.action.lawyer.detail");
        intent.putExtra("lawyerId", id);
        intent.putExtra("lawyerName", name);
        intent.putExtra("lawyerType", type);
        return launchIntent(intent);
    }

    private static String loggedInUserToken() {
        // Logs in first, so the token returned belongs to that user.
        loggedInUser();
        return token();
    }

    private static List<String> followedIds() throws JSONException {
        List<String> ids = new ArrayList<String>();
        // Only the ids are kept, in the order the server lists them.
        JSONArray list = post("U_UserFocusList", "Token=" + token()).getJSONArray("LawyerList");
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("LawyerId"));
        }
        return ids;
    }

    /** A lawsuit order in Beijing criminal defence, taken by lawyer 5, paid in full from the wallet and commented on. */
    private static void commentOnLawyerFive(String token, String text) throws JSONException {
        // The order is paid, re-pushed and paid again before the comment; only the comment's
        // Status is asserted.
        String id = post("U_AddLawsuitOrder", "BussinessId=21&Title=t&Amount=2&Province=北京&City=北京&Token=" + token)
                .getString("OrderId");
        post("U_PayOrderFromWallet", "OrderId=" + id + "&Token=" + token);
        post("U_RePush", "orderId=" + id + "&Token=" + token);
        post("U_PayOrderFromWallet", "OrderId=" + id + "&Token=" + token);
        JSONObject answer = post("U_Comment", "OrderId=" + id + "&LawyerId=5&CommentText=" + text + "&Token=" + token);
        assertEquals(answer.toString(), 1, answer.getInt("Status"));
    }

    /** Rows of a grouped list as shown: each group's letter, then its lawyers' names. */
    private static List<String> bookRows(ExpandableListView list) {
        List<String> rows = new ArrayList<String>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Group views are trimmed to their letter; children keep only their first line, the
            // name.
            rows.add(screenText(adapter.getGroupView(g, true, null, list)).trim());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add(screenText(adapter.getChildView(g, c, false, null, list)).split("\n")[0]);
            }
        }
        return rows;
    }

    /** A finger put down on a view at a fraction of its height. */
    private static void touch(View view, float fraction) {
        // Only ACTION_DOWN is sent, halfway across the view and at the given fraction of its
        // height.
        float y = view.getHeight() * fraction;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
    }

    /** Points the device's proxy setting, as the app's client reads it, at a port; returns the port it had. */
    private static String proxyPort(String port) {
        // The old value is returned so the caller can put it back; the proxy is then re-applied to
        // the client's HTTP client so the new port takes effect.
        String had = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", port);
        IMBaseManager.withProxy(IMBaseManager.getClient().getHttpClient());
        return had;
    }

    /** A list's last row: its loading or "load more" row. */
    private static View lastRow(ListView list) {
        // The row at count - 1 is built fresh from the adapter, so it shows the footer's state
        // right now.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Scrolls a pull list to its start and drags it down far enough to refresh. */
    private static void pullDown(PullToRefreshListView pull) {
        // The list is scrolled to its top first, since a pull down refreshes only from the start
        // of the list.
        pull.getRefreshableView().setSelection(0);
        idleFor(100);
        float x = pull.getWidth() / 2f;
        // Down at y = 10, then ten moves of 40 pixels each to y = 410, then up: a 400-pixel drag.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 40 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x, 410, 0));
    }

    /** Scrolls a pull list to its end and drags it up far enough to load more. */
    private static void pullUp(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        // The last data row is selected, skipping footers, so the list sits at its end before the
        // drag.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        idleFor(100);
        float x = pull.getWidth() / 2f;
        float y = pull.getHeight() - 10;
        // Starts 10 pixels above the bottom and drags 400 pixels upward in ten steps of 40, so the
        // pull for more begins at the list's end.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    /** The text of each data row of a list (header and footer rows left out). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // The loop runs from the header count to count minus the footer count, so only data rows
        // are read.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(screenText(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The first line of each data row: the lawyer's name. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(list)) {
            // A row's text splits on line breaks, and the first line is the name.
            names.add(row.split("\n")[0]);
        }
        return names;
    }

    /** The list that the latest dialog shows as its content, or null. */
    private static ListView dialogList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view is its first child; null means no dialog is showing or its
        // content is not a list.
        View content = dialog == null ? null : ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof ListView ? (ListView) content : null;
    }

    /** Taps the row of a dialog's list that shows the text. */
    private static void pick(ListView list, String text) {
        // Taps the first row whose text contains the given text, passing the adapter's item id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (screenText(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no row contains the text.
        throw new AssertionError("no row " + text);
    }
}
