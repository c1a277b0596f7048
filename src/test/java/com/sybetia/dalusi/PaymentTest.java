/*
 * Drives the payment flow end to end through real screens started by intent actions, and checks
 * their text, toasts and finishing state along with the server's wallet balance and order status.
 * The helpers create orders through the server API and open the payment screen with the extras it
 * reads. They move between screens in a fixed order: click a view and catch the intent it starts
 * (clickToNext), launch that intent, then pass the callee's result back to the caller
 * (returnResult). Server state carries across steps within a test: the user's wallet shows 300, a
 * coupon used by one payment is gone for the next, and the chosen payment type is kept for later
 * payment screens.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.activities.HomeActivity;
import com.sybetia.dalusi.activities.PaymentConfirmActivity;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying for orders: the payment screen, the payment type, coupons, wallet, Alipay, WeChat and the earnest. */
public class PaymentTest extends AppTestBase {

    @Test
    public void confirmScreenShowsTheOrderItsPriceAndTheWalletByDefault() {
        loggedInUser();
        NewOrderBean order = newOrder(3, 301);
        Activity confirm = confirmScreen(order);
        assertEquals(order.getOrderNum(), text(confirm, R.id.pay_confirm_order_number));
        // Price id 301 makes a 60 order, and later balances follow from it: a wallet payment
        // leaves 300 − 60 = 240.
        assertEquals("60.00", text(confirm, R.id.pay_confirm_price));
        assertEquals("钱包支付", text(confirm, R.id.pay_confirm_payment_type));

        // Without the order the screen refuses and closes.
        Activity empty = launchIntent(new Intent("com.sybetia.dalusi.action.confirm.payment"));
        // The refusal appears as a toast, so the test polls for it instead of reading it at once.
        waitFor("refusal", () -> "订单异常,请重新提交".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(empty.isFinishing());
    }

    @Test
    public void paymentTypeListsTheWalletBalanceAndTheChoiceIsKept() {
        loggedInUser();
        Activity confirm = confirmScreen(newOrder(3, 301));
        Intent request = clickToNext(confirm, R.id.payment_confirm_type_select);
        Activity types = launchIntent(new Intent(request));
        ListView list = (ListView) types.findViewById(R.id.payment_type_list);
        // The balance text is filled in after the rows appear, so the test polls for both the row
        // count and the third row's text.
        waitFor("balance", () -> list.getChildCount() == 3
                && "(300.0元)".equals(text(list.getChildAt(2), R.id.textView_balance)));
        // Each row's text puts the balance on its own line. Turning "\n(" into "(" joins
        // "钱包支付\n(300.0元)" into one line, so the list reads as three lines.
        assertEquals("支付宝支付\n微信支付\n钱包支付(300.0元)\n", screenText(list).replace("\n(", "("));
        // Rows are in the order 0 Alipay, 1 WeChat, 2 wallet, and chooseType relies on the same
        // positions.
        list.performItemClick(list.getChildAt(1), 1, 0);
        // The type screen's result is delivered to the payment screen by hand.
        returnResult(confirm, request, types);
        assertEquals("微信支付", text(confirm, R.id.pay_confirm_payment_type));

        // The next payment screen starts with WeChat, and the type screen shows it checked.
        Activity next = confirmScreen(newOrder(3, 301));
        assertEquals("微信支付", text(next, R.id.pay_confirm_payment_type));
        Activity again = launchIntent(clickToNext(next, R.id.payment_confirm_type_select));
        ListView rows = (ListView) again.findViewById(R.id.payment_type_list);
        assertTrue(((RadioButton) rows.getChildAt(1).findViewById(R.id.payment_type_selecter)).isChecked());

        // Where the caller says so (a recharge), the wallet is not offered.
        Activity noWallet = launchIntent(new Intent("com.sybetia.dalusi.action.payment.type").putExtra("option", "no_wallet"));
        // Only the Alipay and WeChat rows remain, so the count is 2.
        assertEquals(2, ((ListView) noWallet.findViewById(R.id.payment_type_list)).getAdapter().getCount());
    }

    @Test
    public void aCouponLowersThePriceAndACoveringCouponPaysAlone() {
        loggedInUser();
        Activity confirm = confirmScreen(newOrder(3, 301));
        pickCoupon(confirm, 1);
        // The first coupon is worth 20: 60 − 20 = 40, and the wallet then pays 40, which leaves
        // 300 − 40 = 260.
        assertEquals("40.0元", text(confirm, R.id.pay_confirm_price));
        assertEquals("20.0元代金券", text(confirm, R.id.coupon_price_label));
        confirm.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", confirm::isFinishing);
        assertEquals(260.0, balance(), 0.001);

        // The 50 coupon, the only one left, covers a 50 order: it pays alone and the wallet is not touched.
        NewOrderBean order = newOrder(1, 101);
        // Price id 101 gives a 50 order, which exactly matches the remaining 50 coupon.
        Activity second = confirmScreen(order);
        pickCoupon(second, 1);
        // 50 − 50 = 0, so nothing is left for the wallet.
        assertEquals("0.0元", text(second, R.id.pay_confirm_price));
        second.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", second::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        assertEquals("待接单", status(order));
        // Still 260, because the coupon-only payment did not touch the wallet.
        assertEquals(260.0, balance(), 0.001);

        // With no coupon left the list says so and closes.
        Activity none = launchIntent(clickToNext(confirmScreen(newOrder(3, 301)), R.id.choice_coupon));
        // Both coupons have been used, so the list closes itself after the toast.
        waitFor("no coupons", none::isFinishing);
        assertEquals("暂无可用的代金券", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletPaysTheOrderAndGoesHomeWithThePendingOrderNotice() {
        loggedInUser();
        // Home is built and kept running before the payment, so the home intent can be delivered
        // to it with newIntent; the pending-order notice appears there.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        NewOrderBean order = newOrder(3, 301);
        Activity confirm = confirmScreen(order);
        confirm.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", confirm::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(240.0, balance(), 0.001);
        assertEquals("待接单", status(order));
        // The payment screen starts home by action, and this call also takes the intent off the
        // started-activity queue.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.sybetia.dalusi.home", next.getAction());
        // The dialog appears only once the intent reaches the running home screen.
        home.newIntent(next);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的订单已提交，律师会尽快与您联系。", shadowOf(notice).getMessage().toString());
    }

    @Test
    public void walletPayFromTheOrderDetailReturnsAndAShortBalanceIsRefused() {
        loggedInUser();
        // Price id 801 costs more than the 300 in the wallet, so the wallet payment is refused.
        NewOrderBean big = newOrder(8, 801);
        Activity detail = orderDetail(big);
        Activity confirm = launchIntent(clickToNext(detail, R.id.order_details_push));
        confirm.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("refusal", () -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the screen stays open, and neither the balance nor the status changes.
        assertFalse(confirm.isFinishing());
        assertEquals(300.0, balance(), 0.001);
        assertEquals("待支付", status(big));

        NewOrderBean order = newOrder(3, 301);
        Activity detail2 = orderDetail(order);
        Intent request = clickToNext(detail2, R.id.order_details_push);
        Activity confirm2 = launchIntent(new Intent(request));
        confirm2.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", confirm2::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm2).getResultCode());
        assertEquals(240.0, balance(), 0.001);
        assertEquals("待接单", status(order));
        returnResult(detail2, request, confirm2);
        // When the payment screen returns RESULT_OK, the detail screen closes as well.
        assertTrue(detail2.isFinishing());
    }

    @Test
    public void alipayAndWechatAnsweringUnpaidLeaveTheOrderUnpaid() {
        loggedInUser();
        NewOrderBean order = newOrder(3, 301);
        Activity confirm = confirmScreen(order);
        // Position 0 selects Alipay; the server's answer here is unpaid, so the screen shows
        // "支付失败" and stays open.
        chooseType(confirm, 0);
        confirm.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(confirm.isFinishing());

        Activity again = confirmScreen(order);
        chooseType(again, 1);
        again.findViewById(R.id.pay_confirm_submit).performClick();
        // A WeChat payment starts an activity that carries the pay response, and its prepay id
        // starts with "wx".
        waitFor("wechat answer", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent answer = shadowOf(app()).getNextStartedActivity();
        assertTrue(answer.getStringExtra("_wxapi_payresp_prepayid").startsWith("wx"));
        // Launching that intent delivers the unpaid answer, so the entry screen closes while the
        // payment screen stays open.
        Activity entry = launchIntent(answer);
        waitFor("wechat failure", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(entry.isFinishing());
        assertFalse(again.isFinishing());
        assertEquals("待支付", status(order));
        assertEquals(300.0, balance(), 0.001);
    }

    @Test
    public void aServerErrorOnTheAlipayRequestClosesTheWait() {
        loggedInUser();
        Activity confirm = confirmScreen(newOrder(3, 301));
        chooseType(confirm, 0);
        // The click and the wait both run inside whileTheServerFails, so the Alipay request fails
        // with the timeout toast.
        whileTheServerFails(() -> {
            confirm.findViewById(R.id.pay_confirm_submit).performClick();
            waitFor("failure", () -> "服务器连接超时...".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The waiting dialog must be dismissed once the request fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void aPaidWechatAnswerTakesThePaymentScreenHome() {
        loggedInUser();
        Activity confirm = confirmScreen(newOrder(3, 301));
        PayResp paid = new PayResp();
        // A PayResp with ERR_OK, written into a bundle, stands for a successful WeChat callback
        // into WXPayEntryActivity.
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        Bundle extras = new Bundle();
        paid.toBundle(extras);
        launch(WXPayEntryActivity.class, new Intent().putExtras(extras));
        waitFor("home", confirm::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals("com.sybetia.dalusi.home", shadowOf(app()).getNextStartedActivity().getAction());
        // pendingOrderCount is read with a default of 0 and must be exactly 1 after one paid
        // order.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("pendingOrderCount", 0));
    }

    @Test
    public void aPaymentScreenRebuiltForALargerFontTakesAPaidWechatAnswerOnce() {
        loggedInUser();
        ActivityController<PaymentConfirmActivity> confirm =
                Robolectric.buildActivity(PaymentConfirmActivity.class, confirmIntent(newOrder(3, 301))).setup();
        Configuration larger = new Configuration(confirm.get().getResources().getConfiguration());
        larger.fontScale = 1.3f;
        // configurationChange rebuilds the activity, so an old and a new instance have both
        // existed.
        confirm.configurationChange(larger);
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        Bundle extras = new Bundle();
        paid.toBundle(extras);
        launch(WXPayEntryActivity.class, new Intent().putExtras(extras));
        // After the change, confirm.get() returns the rebuilt screen.
        waitFor("home", confirm.get()::isFinishing);
        assertEquals("com.sybetia.dalusi.home", shadowOf(app()).getNextStartedActivity().getAction());
        // Home is started only once, and the count stays at 1 rather than 2, so the answer is
        // handled a single time.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("pendingOrderCount", 0));
    }

    @Test
    public void theEarnestOfALawsuitDemandIsPaidOnThePaymentScreen() {
        loggedInUser();
        // A lawsuit order for 400. The payment screen shows 200.00, and the wallet then goes from
        // 300 − 200 = 100.
        JSONObject answer = api("U_AddLawsuitOrder", "BussinessId=19&Title=借款纠纷&Amount=400&Province=北京&City=北京");
        NewOrderBean lawsuit = new Gson().fromJson(answer.toString(), NewOrderBean.class);
        Activity detail = orderDetail(lawsuit);
        Intent request = clickToNext(detail, R.id.order_details_push);
        // A lawsuit's detail screen starts the earnest action instead of the payment action, yet
        // the screen it opens is still PaymentConfirmActivity.
        assertEquals("com.sybetia.dalusi.action.earnest", request.getAction());
        Activity confirm = launchIntent(new Intent(request));
        assertTrue(confirm instanceof PaymentConfirmActivity);
        assertEquals("200.00", text(confirm, R.id.pay_confirm_price));
        confirm.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", confirm::isFinishing);
        assertEquals(100.0, balance(), 0.001);
        assertEquals("待接单", status(lawsuit));
    }

    private static NewOrderBean newOrder(int business, int price) {
        // The business and price ids go straight into the query string, and the JSON answer is
        // mapped onto NewOrderBean with Gson.
        JSONObject answer = api("U_AddOrder", "BussinessId=" + business + "&PriceId=" + price);
        return new Gson().fromJson(answer.toString(), NewOrderBean.class);
    }

    private static double balance() {
        // If the answer has no Balance field, optDouble returns NaN and the balance assertions
        // fail.
        return api("CheckWalletBalance", "").optDouble("Balance");
    }

    private static String status(NewOrderBean order) {
        // optString returns "" when OrderStatus is absent.
        return api("U_ViewOrderDetail", "orderId=" + order.getOrderId()).optString("OrderStatus");
    }

    /** The payment screen as a business's detail screen opens it for a new order. */
    private static Activity confirmScreen(NewOrderBean order) {
        return launchIntent(confirmIntent(order));
    }

    /**
     * "Result" carries the order, and the two request types pick the order variants of the WeChat
     * and Alipay info requests. Screens opened this way are expected to start home after payment
     * (requestGoHome).
     */
    private static Intent confirmIntent(NewOrderBean order) {
        Intent it = new Intent("com.sybetia.dalusi.action.confirm.payment");
        it.putExtra("Result", order);
        it.putExtra("requestType", "1");
        it.putExtra("requestType_wx", RequestConstant.TYPE_GET_WX_INFO_ORDER);
        it.putExtra("requestType_alipay", RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);
        it.putExtra("requestGoHome", true);
        return it;
    }

    /** The order's detail screen as the order list opens it, once loaded. */
    private static Activity orderDetail(NewOrderBean order) {
        // The id is parsed from the bean's string id; a non-numeric id throws
        // NumberFormatException.
        Activity detail = launchIntent(new Intent("com.sybetia.dalusi.action.order.detail")
                .putExtra("orderId", Integer.parseInt(order.getOrderId())));
        // The push button is enabled only once the order has loaded, and the callers click it
        // next.
        waitFor("order detail", () -> detail.findViewById(R.id.order_details_push).isEnabled());
        return detail;
    }

    /** Clicks the view and waits for the screen it starts; returns that screen's intent. */
    private static Intent clickToNext(Activity activity, int id) {
        // Clearing the queue first means an earlier started screen cannot be taken as the one this
        // click opened.
        shadowOf(app()).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        // peek waits without consuming the intent; the get below then takes it off the queue.
        waitFor("next screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Hands the result the callee set back to the caller that started it with the request. */
    private static void returnResult(Activity caller, Intent request, Activity callee) {
        // The callee must already be finishing, so its result code and intent are final before
        // they are handed over.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idleFor(0);
    }

    private static void chooseType(Activity confirm, int position) {
        Intent request = clickToNext(confirm, R.id.payment_confirm_type_select);
        Activity types = launchIntent(new Intent(request));
        ListView list = (ListView) types.findViewById(R.id.payment_type_list);
        // The click passes the row view and its position, and the position decides the payment
        // type.
        list.performItemClick(list.getChildAt(position), position, 0);
        returnResult(confirm, request, types);
    }

    /** Opens the coupon list from the payment screen and picks the row at the position (the first is 1). */
    private static Activity pickCoupon(Activity confirm, int position) {
        Intent request = clickToNext(confirm, R.id.choice_coupon);
        Activity coupons = launchIntent(new Intent(request));
        ListView list = ((PullToRefreshListView) coupons.findViewById(R.id.coupon_lv)).getRefreshableView();
        // The rows load asynchronously; the test treats more than two adapter items as loaded.
        waitFor("coupons", () -> list.getAdapter().getCount() > 2);
        list.performItemClick(list.getChildAt(position), position, 0);
        returnResult(confirm, request, coupons);
        return coupons;
    }

    private static String text(android.view.View view, int id) {
        // The view found by the id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
