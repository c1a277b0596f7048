package com.sybetia.dalusi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lawsuit demands ("price war"), releasing one, the user's orders and an order's detail. */
public class OrdersTest extends AppTestBase {

    @Test
    public void priceWarListsDemandsPagedByPullBothWaysAndOpensOne() throws Exception {
        loggedInUser();
        Activity war = openPriceWar();
        waitFor("publish screen opened on the empty first page", () -> startedAction() != null);
        assertEquals("com.sybetia.dalusi.action.release.order", shadowOf(app()).getNextStartedActivity().getAction());
        int[] ids = new int[9];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = addDemand("案件" + i, 100 + i);
        }
        PullToRefreshListView list = (PullToRefreshListView) war.findViewById(R.id.list_pricewar);
        ListView rows = list.getRefreshableView();
        pull(list, true);
        waitFor("first page", () -> count(rows) == 8);
        assertTrue(screenText(list).startsWith("案件8\n待付定金\n"));
        scrollToEnd(rows);
        pull(list, false);
        waitFor("next page", () -> count(rows) == 9);
        scrollToEnd(rows);
        assertTrue(screenText(list).contains("案件0\n待付定金\n\n北京 北京"));

        View oldest = rows.getChildAt(rows.getChildCount() - 2);
        assertTrue(screenText(oldest).startsWith("案件0\n"));
        oldest.performClick();
        Activity detail = launchNext();
        assertEquals(String.valueOf(ids[0]), text(detail, R.id.order_details_order_id_label));
        waitFor("detail", () -> text(detail, R.id.order_details_price_label).equals("100.00元"));
        assertEquals("民事诉讼", text(detail, R.id.order_details_profession_label));
    }

    @Test
    public void releasedDemandPaysItsEarnestAndIsListed() throws Exception {
        loggedInUser();
        Activity war = openPriceWar();
        waitFor("publish screen", () -> startedAction() != null);
        Activity release = launchNext();
        pickBusiness(release, "劳动仲裁");
        pickRegion(release);
        ((TextView) release.findViewById(R.id.release_partment)).setText("追讨欠薪");
        ((TextView) release.findViewById(R.id.release_price)).setText("500");
        ((TextView) release.findViewById(R.id.order_release_remark)).setText("公司拖欠三个月工资");
        release.findViewById(R.id.order_release_comfirm).performClick();
        waitFor("earnest payment", () -> "com.sybetia.dalusi.action.earnest".equals(startedAction()));
        Intent earnest = shadowOf(app()).getNextStartedActivity();
        assertEquals("500", earnest.getStringExtra("Amount"));
        assertEquals("1", earnest.getStringExtra("requestType"));
        assertEquals(2, earnest.getIntExtra("requestType_alipay", -1));
        Activity pay = launchIntent(new Intent(earnest));
        assertTrue(screenText(pay.getWindow().getDecorView()).contains("支付金额\n250.00\n支付方式\n钱包支付"));
        pay.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", pay::isFinishing);
        shadowOf(release).receiveResult(earnest, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals("订单支付成功!", toast());
        assertTrue(release.isFinishing());

        pull((PullToRefreshListView) war.findViewById(R.id.list_pricewar), true);
        waitFor("listed", () -> screenText(war.getWindow().getDecorView()).contains("追讨欠薪\n待接单\n公司拖欠三个月工资\n"));
        JSONObject order = demands().getJSONObject(0);
        assertEquals(2, order.getInt("OrderStatusId"));
        assertEquals("劳动仲裁", order.getString("BussinessName"));
        assertEquals("500.00", order.getString("Amount"));
    }

    @Test
    public void releaseRefusesEachMissingFieldAndTellsAnUnpaidEarnest() throws Exception {
        loggedInUser();
        openPriceWar();
        waitFor("publish screen", () -> startedAction() != null);
        Activity release = launchNext();
        View submit = release.findViewById(R.id.order_release_comfirm);
        submit.performClick();
        assertEquals("请先选择业务", toast());
        pickBusiness(release, "民事诉讼");
        submit.performClick();
        assertEquals("请先输入发布标题", toast());
        ((TextView) release.findViewById(R.id.release_partment)).setText("房屋租赁纠纷");
        submit.performClick();
        assertEquals("发布价格不能为空!", toast());
        ((TextView) release.findViewById(R.id.release_price)).setText("0.5");
        submit.performClick();
        assertEquals("发布价格不能低于1元!", toast());
        ((TextView) release.findViewById(R.id.release_price)).setText("1");
        submit.performClick();
        assertEquals("请选择所在地", toast());
        assertEquals(0, demands().length());

        pickRegion(release);
        submit.performClick();
        waitFor("earnest payment", () -> "com.sybetia.dalusi.action.earnest".equals(startedAction()));
        Intent earnest = shadowOf(app()).getNextStartedActivity();
        Activity pay = launchIntent(new Intent(earnest));
        pay.onBackPressed();
        shadowOf(release).receiveResult(earnest, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals("支付未完成", toast());
        assertTrue(release.isFinishing());
        assertEquals("待付定金", demands().getJSONObject(0).getString("OrderStatus"));
    }

    /** Home's menu, then its "release" item, as the user opens the price war. */
    private static Activity openPriceWar() {
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        shadowOf(app()).clearNextStartedActivities();
        home.findViewById(R.id.action_more).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.action_order_release).performClick();
        return launchNext();
    }

    private static void pickBusiness(Activity release, String name) {
        release.findViewById(R.id.release_profession).performClick();
        waitFor("business list", () -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (screenText(list.getChildAt(i)).startsWith(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        assertEquals(name, text(release, R.id.release_profession));
    }

    /** The region picker, confirmed on the province and city it opens on. */
    private static void pickRegion(Activity release) {
        release.findViewById(R.id.relese_region).performClick();
        idleFor(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    private static void scrollToEnd(ListView rows) {
        rows.setSelection(rows.getCount() - 1);
        for (int i = 0; i < 20 && rows.getLastVisiblePosition() < rows.getCount() - 1; i++) {
            idleFor(50);
        }
        System.out.println("SCROLL " + rows.getFirstVisiblePosition() + " " + rows.getLastVisiblePosition());
    }

    /** Drags the list down from its top, or up from its bottom, far enough to refresh. */
    private static void pull(View list, boolean down) {
        float x = list.getWidth() / 2f;
        float from = down ? 5 : list.getHeight() - 5;
        long time = SystemClock.uptimeMillis();
        touch(list, time, MotionEvent.ACTION_DOWN, x, from);
        for (int step = 1; step <= 10; step++) {
            touch(list, time, MotionEvent.ACTION_MOVE, x, from + (down ? 40 : -40) * step);
        }
        touch(list, time, MotionEvent.ACTION_UP, x, from + (down ? 400 : -400));
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The rows the list holds, without its loading rows. */
    private static int count(ListView rows) {
        return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount();
    }

    private static String toast() {
        idleFor(0);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String startedAction() {
        Intent next = shadowOf(app()).peekNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Asks the server as the app does, with the logged-in user's token. */
    private static JSONObject api(String name, String form) {
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("key_user_token", "");
        return post(name, form + "&Token=" + token);
    }

    private static int addDemand(String title, int amount) throws Exception {
        return api("U_AddLawsuitOrder", "BussinessId=19&Title=" + URLEncoder.encode(title, "UTF-8") + "&Amount=" + amount
                + "&Province=" + URLEncoder.encode("北京", "UTF-8") + "&City=" + URLEncoder.encode("北京", "UTF-8"))
                .getInt("OrderId");
    }

    private static JSONArray demands() throws Exception {
        return api("U_GetLawsuitOrderList", "").getJSONArray("OrderList");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
