/*
 * Robolectric tests that walk the home screen's consultation and business tabs, a service's detail
 * screen and the quick price picker, and follow each purchase to the payment screen. They check
 * the screens against what the server returns through post and api. Every test starts from home();
 * page() then picks a category title in a tab's left list and returns the list of the visible
 * child fragment. detail(), quickPurchase(), buy() and buyQuickly() each read the application's
 * queue of started activities, so each must follow the click that fills it, one screen at a time.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.activities.BusinessDetailActivity;
import com.sybetia.dalusi.activities.LauncherActivity;
import com.sybetia.dalusi.activities.PaymentConfirmActivity;
import com.sybetia.dalusi.dialogs.CitySelectorDialog;
import com.sybetia.dalusi.ui.consultation.idetail.PayImmediatelyActivityExt;
import com.sybetia.dalusi.view.TimeSelector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The legal-service catalogue on the consultation and business tabs, a service's detail and buying it. */
public class CatalogueTest extends AppTestBase {

    @Test
    public void consultationTabListsTheServersServicesOfEachCategory() {
        // Both tab lists hold six titles, while the loops check five pages: categories 5 down to 1
        // against positions 4 down to 0.
        Activity home = home();
        assertEquals("法律咨询\n律师函\n律师陪护\n文书审查\n文书起草\n私人律师\n", screenText(tabs(home, "tabtag_consultation")));
        // Last on the first page: a page beside the lawyers' page would leave that page to be built in the next test.
        for (int category = 5; category >= 1; category--) {
            // Category n sits at position n - 1 of the left list; for example, category 3 is
            // position 2. catalogue(n) builds the expected rows from the server's list for the
            // same category, so the assertion holds whatever services the server has.
            assertEquals(catalogue(category), screenText(page(home, "tabtag_consultation", category - 1)));
        }
    }

    @Test
    public void businessTabListsTheServersServicesOfEachCategory() {
        Activity home = home();
        assertEquals("律师护航\n律师函\n合同管理\n资金往来\n员工管理\n法律顾问\n", screenText(tabs(home, "tabtag_lawsuit")));
        // Business categories are numbered from 101, so category 105 is position 4 and 101 is
        // position 0. Counting down ends on the first page, as in the consultation test.
        for (int category = 105; category >= 101; category--) {
            assertEquals(catalogue(category), screenText(page(home, "tabtag_lawsuit", category - 101)));
        }
    }

    @Test
    public void aServiceIsBoughtFromItsDetailAndThePaymentScreenOpensWithTheOrder() {
        // The user logs in first because a logged-out purchase starts the login action instead, as
        // buyingWhileLoggedOutAsksToLogIn shows.
        loggedInUser();
        Activity detail = detail(page(home(), "tabtag_consultation", 1), 0);
        assertEquals("催款律师函", text(detail, R.id.action_title));
        assertEquals("律师以律所名义发出催款函，督促对方履行付款义务。", text(detail, R.id.buss_detail_remark));
        assertEquals("已有0人购买", text(detail, R.id.buss_details_buy_count));
        assertEquals("电子档\n纸质档\n", screenText(detail.findViewById(R.id.type_selector)));
        assertEquals("300元", text(detail, R.id.buss_details_price));
        ImageView picture = (ImageView) detail.findViewById(R.id.buss_detail_image);
        // The picture reaches the ImageView only after its load completes, so the test waits for a
        // drawable before going on.
        waitFor("picture", () -> picture.getDrawable() != null);

        // Plus raises the quantity from 1 to 2. Choosing type 1 (纸质档) then moves the unit price to
        // 400元, and the time selector lists just that type.
        detail.findViewById(R.id.plus).performClick();
        assertEquals("2", text(detail, R.id.number));
        click(detail.findViewById(R.id.type_selector), 1);
        assertEquals("纸质档\n", screenText(detail.findViewById(R.id.time_selector)));
        assertEquals("400元", text(detail, R.id.buss_details_price));

        Activity pay = buy(detail);
        assertTrue(pay instanceof PaymentConfirmActivity);
        // The order is read at index 0 of the server's type 1 list, so this check relies on it
        // being the newest order the user made.
        JSONObject order = api("U_GetOrderList", "type=1").optJSONArray("OrderList").optJSONObject(0);
        assertEquals("催款律师函 纸质档 待支付", order.optString("BussinessName") + " " + order.optString("PriceName")
                + " " + order.optString("OrderStatus"));
        assertEquals(order.optString("OrderNum"), text(pay, R.id.pay_confirm_order_number));
        // Quantity 2 at 400元 a unit gives 800.00 on the payment screen, while the detail screen
        // shows the unit price.
        assertEquals("800.00", text(pay, R.id.pay_confirm_price));
    }

    @Test
    public void aPurchasePaidByACouponAloneLeadsToMyOrders() {
        loggedInUser();
        ListView list = page(home(), "tabtag_consultation", 0);
        Activity detail = detail(list, 0);
        detail.findViewById(R.id.buss_detail_purchase).performClick();
        // The payment screen starts after a server call, so the test waits until an intent is
        // queued. getNextStartedActivity removes it from the queue, and payment keeps it for
        // receiveResult below.
        waitFor("payment screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent payment = shadowOf(app()).getNextStartedActivity();
        Activity pay = launchIntent(new Intent(payment));
        // The coupon screen is opened for a result; choice is kept because receiveResult matches a
        // result to the intent that started it.
        pay.findViewById(R.id.choice_coupon).performClick();
        Intent choice = shadowOf(app()).getNextStartedActivity();
        Activity coupons = launchIntent(new Intent(choice));
        ListView rows = ((PullToRefreshListView) coupons.findViewById(R.id.coupon_lv)).getRefreshableView();
        // More than two rows must be loaded because the row at position 2 is the coupon picked
        // next.
        waitFor("coupons", () -> rows.getAdapter().getCount() > 2);
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        // Robolectric does not carry a result between the activities it launches, so the coupon
        // screen's result code and intent are handed to the payment screen by hand. The chosen
        // coupon leaves 0.0元 to pay.
        shadowOf(pay).receiveResult(choice, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        assertEquals("0.0元", text(pay, R.id.pay_confirm_price));
        pay.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", pay::isFinishing);

        // The same hand-off happens one level up: the payment result goes to the detail screen,
        // which finishes within about a second and starts the orders list.
        shadowOf(detail).receiveResult(payment, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        idleFor(1000);
        assertTrue(detail.isFinishing());
        Activity orders = launchNext();
        waitFor("my orders", () -> screenText(orders.findViewById(R.id.contentList)).contains("婚姻家庭咨询"));
        assertTrue(screenText(orders.findViewById(R.id.contentList)).contains("待接单"));
        // Reopening the same service from the list shows one buyer, the paid order just placed.
        assertEquals("已有1人购买", text(detail(list, 0), R.id.buss_details_buy_count));
    }

    @Test
    public void anEscortIsBoughtForCustomHoursInAChosenRegion() {
        loggedInUser();
        Activity detail = detail(page(home(), "tabtag_lawsuit", 0), 0);
        // With no location found, opening the escort service shows the region toast.
        assertEquals("未定位到当前地区，请手动选择陪护区域!", ShadowToast.getTextOfLatestToast());
        assertEquals("半天(4小时)\n全天(8小时)\n自定义\n", screenText(detail.findViewById(R.id.time_selector)));
        assertEquals(View.GONE, detail.findViewById(R.id.custom_num_view).getVisibility());

        // Position 2 is 自定义, which shows a TimeSelector dialog. Confirming its starting value
        // gives 2小时陪护 at 398.0元.
        click(detail.findViewById(R.id.time_selector), 2);
        Dialog hours = shown(TimeSelector.class);
        hours.findViewById(R.id.confirm).performClick();
        // idleFor(0) runs the work the confirm posted to the main looper before the selector's
        // text is read.
        idleFor(0);
        assertTrue(screenText(detail.findViewById(R.id.time_selector)).contains("2小时陪护"));
        assertEquals("398.0元", text(detail, R.id.buss_details_price));

        detail.findViewById(R.id.item_custom_region_chooser).performClick();
        // Confirming the city dialog untouched picks 北京市 for both levels, shown tab-separated.
        shown(CitySelectorDialog.class).findViewById(R.id.tv_confirm).performClick();
        assertEquals("北京市\t北京市", text(detail, R.id.item_custom_region));

        Activity pay = buy(detail);
        assertEquals("398.00", text(pay, R.id.pay_confirm_price));
        JSONObject order = api("U_GetOrderList", "type=1").optJSONArray("OrderList").optJSONObject(0);
        assertEquals("商务谈判护航 2小时", order.optString("BussinessName") + " " + order.optString("PriceName"));
        // The order list does not carry the region, so the order's detail is fetched by its
        // OrderId and searched as text.
        JSONObject details = api("U_ViewOrderDetail", "orderId=" + order.optString("OrderId"));
        assertTrue(details.toString(), details.toString().contains("北京市"));
    }

    @Test
    public void theQuickPurchaseOfARowOrdersTheChosenPriceAndOpensThePayment() {
        loggedInUser();
        Activity quick = quickPurchase(page(home(), "tabtag_consultation", 1));
        ListView prices = ((PullToRefreshListView) quick.findViewById(R.id.contentList)).getRefreshableView();
        // The price list fills after a server call; the 纸质档 row at 400元 is shown first, with the
        // 纸质版 tab.
        waitFor("prices", () -> screenText(prices).contains("纸质档\n400元\n"));
        assertEquals("纸质版\n邮件版\n", screenText(quick.findViewById(R.id.tab_top_list_host)));
        quick.findViewById(R.id.action_more).performClick();
        idleFor(0);
        // With no price chosen, the buy button only toasts.
        assertEquals("请先选择要购买的服务", ShadowToast.getTextOfLatestToast());

        // tabRb_03 switches the list to the 电子档 price at 300元; the row at position 1 is then
        // chosen before buying.
        quick.findViewById(R.id.tabRb_03).performClick();
        idleFor(100);
        assertTrue(screenText(prices).contains("电子档\n300元\n"));
        click(prices, 1);
        // buyQuickly also checks that the picker finishes as the payment screen opens; the order
        // carries the chosen 电子档 type.
        Activity pay = buyQuickly(quick);
        assertEquals("300.00", text(pay, R.id.pay_confirm_price));
        JSONObject order = api("U_GetOrderList", "type=1").optJSONArray("OrderList").optJSONObject(0);
        assertEquals("催款律师函 电子档", order.optString("BussinessName") + " " + order.optString("PriceName"));
    }

    @Test
    public void theQuickPurchaseOfAnEscortOrdersTheHoursOnTheWheel() {
        loggedInUser();
        Activity quick = quickPurchase(page(home(), "tabtag_lawsuit", 0));
        View custom = quick.findViewById(R.id.tabRb_04);
        // The custom-hours option is shown only once the escort's options have loaded, so the test
        // waits for tabRb_04.
        waitFor("options", custom::isShown);
        custom.performClick();
        View wheel = quick.findViewById(R.id.selector);
        // The wheel has no size until it is laid out, and its height is needed to turn a row count
        // into pixels.
        waitFor("custom hours", () -> wheel.getHeight() > 0);
        // Each of the wheel's five visible rows is height / 5 pixels. The drag starts at the
        // centre and moves up three rows, which ends on 5小时 at ￥995.0; the payment screen and the
        // order then carry that price.
        float row = wheel.getHeight() / 5f, x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // The three events share one down time and are 500 ms apart, forming one continuous drag
        // that is released where it stopped.
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_MOVE, x, y - 3 * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y - 3 * row, 0));
        // A second of idle time lets the wheel settle on a row and the price update.
        idleFor(1000);
        assertEquals("￥995.0", text(quick, R.id.price));

        Activity pay = buyQuickly(quick);
        assertEquals("995.00", text(pay, R.id.pay_confirm_price));
        JSONObject order = api("U_GetOrderList", "type=1").optJSONArray("OrderList").optJSONObject(0);
        assertEquals("5小时", order.optString("PriceName"));
    }

    @Test
    public void buyingWhileLoggedOutAsksToLogIn() {
        Activity home = home();
        Activity detail = detail(page(home, "tabtag_consultation", 0), 0);
        // Logged out, the detail screen's buy button starts the login action instead of a payment
        // screen.
        detail.findViewById(R.id.buss_detail_purchase).performClick();
        assertEquals("com.sybetia.dalusi.action.login", shadowOf(app()).getNextStartedActivity().getAction());

        ListView list = page(home, "tabtag_consultation", 1);
        // The row's own purchase button still opens the price picker. The picker toasts 用户未登录 and
        // its list stays empty once headers and footers are subtracted.
        list.getChildAt(0).findViewById(R.id.purchase).performClick();
        Activity quick = launchNext();
        idleFor(100);
        assertEquals("用户未登录", ShadowToast.getTextOfLatestToast());
        ListView prices = ((PullToRefreshListView) quick.findViewById(R.id.contentList)).getRefreshableView();
        assertEquals(0, prices.getCount() - prices.getHeaderViewsCount() - prices.getFooterViewsCount());
    }

    @Test
    public void escortHoursMustBeChosenAndAStaleLoginIsRefused() {
        // The returned phone is the login name used to log in a second time below.
        String phone = loggedInUser();
        Activity detail = detail(page(home(), "tabtag_consultation", 2), 0);
        // Position 2 of the consultation tab is also an escort service. Cancelling its
        // custom-hours dialog leaves no time chosen, so buying only toasts 请先选择陪护时间.
        click(detail.findViewById(R.id.time_selector), 2);
        shown(TimeSelector.class).findViewById(R.id.cancel).performClick();
        detail.findViewById(R.id.buss_detail_purchase).performClick();
        idleFor(0);
        assertEquals("请先选择陪护时间", ShadowToast.getTextOfLatestToast());

        click(detail.findViewById(R.id.time_selector), 0);
        // Logging the same account in through the server issues a second token, elsewhere, after
        // which the app's own token is refused.
        String elsewhere = post("Login", "MemberType=U&LoginName=" + phone + "&Pwd=secret1").optString("Token");
        detail.findViewById(R.id.buss_detail_purchase).performClick();
        // The refusal arrives as the 未登录 toast: no screen starts, the detail stays open, and the
        // new token sees no orders.
        waitFor("refusal", () -> "未登录".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(detail.isFinishing());
        assertEquals(0, post("U_GetOrderList", "type=1&Token=" + elsewhere).optJSONArray("OrderList").length());
    }

    /** What a page of the catalogue should show for the category: each service the server holds, as its row. */
    private static String catalogue(int category) {
        // Each service becomes three lines: its name, its price description and the row's 立即购买
        // label. One service gives "name\nprice\n立即购买\n", and an empty list gives "".
        JSONArray list = post("U_GetBussinessList", "categoryId=" + category).optJSONArray("BussinessList");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            rows.append(list.optJSONObject(i).optString("BussinessName")).append('\n')
                    .append(list.optJSONObject(i).optString("PriceDescription")).append("\n立即购买\n");
        }
        return rows.toString();
    }

    private static Activity home() {
        // idleFor(2500) gives the launcher time to start the next screen, which launchNext brings
        // up as the home screen.
        launch(LauncherActivity.class, null);
        idleFor(2500);
        return launchNext();
    }

    /**
     * The tab's fragment carries the tab's own tag. The 100 ms idle lets the fragment build its
     * view before its left list is read.
     */
    private static ListView tabs(Activity home, String tab) {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        idleFor(100);
        return (ListView) piles(home, tab).getView().findViewById(R.id.consultation_tabs);
    }

    private static Fragment piles(Activity home, String tab) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag(tab);
    }

    /** Opens the home tab, taps the page's title on its left and returns the page's list once it has loaded. */
    private static ListView page(Activity home, String tab, int position) {
        // Of the tab fragment's child fragments, the last one whose user-visible hint is set is
        // taken; null entries in the manager's list are skipped.
        click(tabs(home, tab), position);
        Fragment shown = null;
        for (Fragment fragment : piles(home, tab).getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.getUserVisibleHint()) {
                shown = fragment;
            }
        }
        assertNotNull(shown);
        ListView list = ((ListFragment) shown).getListView();
        // The list fills after a server call, so it is awaited until it holds at least one row.
        waitFor("services", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the row and returns the detail screen it opens, once loaded. */
    private static Activity detail(ListView list, int row) {
        // Clearing the queue first makes launchNext return the screen this click starts, not one
        // left over from an earlier step.
        shadowOf(app()).clearNextStartedActivities();
        click(list, row);
        Activity detail = launchNext();
        assertTrue(detail instanceof BusinessDetailActivity);
        // The buyer-count text stays empty until the detail has loaded, so it marks the loaded
        // screen.
        waitFor("detail", () -> text(detail, R.id.buss_details_buy_count).length() > 0);
        return detail;
    }

    /** Taps the first row's 立即购买 and returns the price picker it opens. */
    private static Activity quickPurchase(ListView list) {
        shadowOf(app()).clearNextStartedActivities();
        // getChildAt(0) is the first visible row, which is row 0 only while the list is not
        // scrolled.
        list.getChildAt(0).findViewById(R.id.purchase).performClick();
        Activity quick = launchNext();
        assertTrue(quick instanceof PayImmediatelyActivityExt);
        return quick;
    }

    /** Taps the picker's buy button and returns the payment screen it opens in its place. */
    private static Activity buyQuickly(Activity quick) {
        quick.findViewById(R.id.action_more).performClick();
        waitFor("payment screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(quick.isFinishing());
        return launchNext();
    }

    /** Taps buy and returns the payment screen it opens. */
    private static Activity buy(Activity detail) {
        detail.findViewById(R.id.buss_detail_purchase).performClick();
        waitFor("payment screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return launchNext();
    }

    private static void click(View list, int position) {
        // The same number serves as child index and adapter position, and these agree only while
        // the list's first visible position is 0. The 100 ms idle lets the click's effects run.
        AdapterView<?> view = (AdapterView<?>) list;
        view.performItemClick(view.getChildAt(position), position, view.getAdapter().getItemId(position));
        idleFor(100);
    }

    /** The dialog of the type shown last; other screens' wait dialogs may have come after it. */
    private static Dialog shown(Class<? extends Dialog> type) {
        Dialog last = null;
        // Dialogs come back in the order they were shown, so the loop keeps the last one of the
        // type. The assertion names the type if none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                last = dialog;
            }
        }
        assertNotNull("no " + type.getSimpleName() + " shown", last);
        return last;
    }

}
