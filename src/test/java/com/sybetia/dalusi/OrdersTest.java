/*
 * Robolectric tests that drive the app's lawsuit-demand and order screens from start to finish.
 * Each test logs a user in, seeds orders by calling the server directly through api, and clicks
 * through the screens as a user would. It then checks both the views and the order's state as the
 * server reports it. The app only fires intents, so the tests read each intent from the shadow
 * application, start it with launchIntent or launchNext, and pass a payment screen's result back
 * with receiveResult. Shared helpers drag the PullToRefreshListView with synthetic touches, count
 * rows without the list's loading rows, and move an order through states 2, 4 and 5.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.activities.HomeActivity;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.gson.bean.NewOrderBean;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lawsuit demands ("price war"), releasing one, the user's orders and an order's detail. */
public class OrdersTest extends AppTestBase {

    @Test
    public void priceWarListsDemandsPagedByPullBothWaysAndOpensOne() throws Exception {
        // With no demands yet, the first load is empty, and the price war responds by starting the
        // publish screen. The wait and the action check below depend on that.
        loggedInUser();
        Activity war = openPriceWar();
        waitFor("publish screen opened on the empty first page", () -> startedAction() != null);
        // getNextStartedActivity consumes the publish intent, so the later
        // assertNull(startedAction()) can show that the final, empty pull did not start it again.
        assertEquals("com.sybetia.dalusi.action.release.order", shadowOf(app()).getNextStartedActivity().getAction());
        // The amounts are 100 to 108 and the titles run in the same order. Demand 8 is the newest,
        // so it should head the list.
        int[] ids = new int[9];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = addDemand("案件" + i, 100 + i);
        }
        PullToRefreshListView list = (PullToRefreshListView) war.findViewById(R.id.list_pricewar);
        ListView rows = list.getRefreshableView();
        pull(list, true);
        // A page holds eight rows. The ninth demand, 案件0, only arrives on the next page.
        waitFor("first page", () -> count(rows) == 8);
        assertTrue(screenText(list).startsWith("案件8\n待付定金\n"));
        // A pull up only counts at the list's bottom, so the list is scrolled there first.
        scrollToEnd(rows);
        pull(list, false);
        waitFor("next page", () -> count(rows) == 9);
        scrollToEnd(rows);
        pull(list, false);
        idleFor(100);
        // Loading text contains 正在. Once no row shows it, the third pull has been answered. That
        // pull found no ninth-plus page, so the count stays 9.
        waitFor("last pull answered", () -> !screenText(list).contains("正在"));
        assertEquals(9, count(rows));
        assertNull(startedAction());
        View oldest = row(rows, "案件0\n");
        // A row reads title, status, note, then province and city, all from addDemand's fixed
        // fields. The amount 100 is shown with two decimals as 100.00元.
        assertTrue(screenText(oldest).startsWith("案件0\n待付定金\n对方拒不履行\n北京 北京\n"));
        assertTrue(screenText(oldest).endsWith("\n100.00元\n"));
        oldest.performClick();
        Activity detail = launchNext();
        // The detail shows the id at once from its intent. The price only appears after its own
        // load, hence the wait.
        assertEquals(String.valueOf(ids[0]), text(detail, R.id.order_details_order_id_label));
        waitFor("detail", () -> text(detail, R.id.order_details_price_label).equals("100.00元"));
        assertEquals("民事诉讼", text(detail, R.id.order_details_profession_label));
    }

    @Test
    public void releasedDemandPaysItsEarnestAndIsListed() throws Exception {
        loggedInUser();
        Activity war = openPriceWar();
        waitFor("publish screen", () -> startedAction() != null);
        // This launches the publish screen that the empty price war started.
        Activity release = launchNext();
        pickBusiness(release, "劳动仲裁");
        pickRegion(release);
        ((TextView) release.findViewById(R.id.release_partment)).setText("追讨欠薪");
        ((TextView) release.findViewById(R.id.release_price)).setText("500");
        ((TextView) release.findViewById(R.id.order_release_remark)).setText("公司拖欠三个月工资");
        // Clicking submit with every field valid creates the demand and then asks for its earnest.
        release.findViewById(R.id.order_release_comfirm).performClick();
        waitFor("earnest payment", () -> "com.sybetia.dalusi.action.earnest".equals(startedAction()));
        Intent earnest = shadowOf(app()).getNextStartedActivity();
        // The extras carry the full price 500. The payment screen then shows 250.00, so the
        // earnest due is half the price.
        assertEquals("500", earnest.getStringExtra("Amount"));
        assertEquals("1", earnest.getStringExtra("requestType"));
        assertEquals(2, earnest.getIntExtra("requestType_alipay", -1));
        Activity pay = launchIntent(new Intent(earnest));
        assertTrue(screenText(pay.getWindow().getDecorView()).contains("支付金额\n250.00\n支付方式\n钱包支付"));
        pay.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", pay::isFinishing);
        // Robolectric does not deliver results between activities by itself, so the payment
        // screen's code and data are handed to the publish screen here.
        shadowOf(release).receiveResult(earnest, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals("订单支付成功!", toast());
        assertTrue(release.isFinishing());

        // Only a fresh pull down makes the price war reload, so the new demand can appear.
        pull((PullToRefreshListView) war.findViewById(R.id.list_pricewar), true);
        waitFor("listed", () -> screenText(war.getWindow().getDecorView()).contains("追讨欠薪\n待接单\n公司拖欠三个月工资\n"));
        JSONObject order = demands().getJSONObject(0);
        // After the earnest is paid, the server holds the demand at status 2 and stores the amount
        // as 500.00.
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
        // Each click meets the first check that fails, and the order is fixed: business, title,
        // empty price, price below 1, region. Every toast below therefore names the one field just
        // left unfilled.
        submit.performClick();
        assertEquals("请先选择业务", toast());
        pickBusiness(release, "民事诉讼");
        submit.performClick();
        assertEquals("请先输入发布标题", toast());
        ((TextView) release.findViewById(R.id.release_partment)).setText("房屋租赁纠纷");
        submit.performClick();
        assertEquals("发布价格不能为空!", toast());
        ((TextView) release.findViewById(R.id.release_price)).setText(".");
        submit.performClick();
        assertEquals("发布价格不能低于1元!", toast());
        ((TextView) release.findViewById(R.id.release_price)).setText("0.5");
        submit.performClick();
        assertEquals("发布价格不能低于1元!", toast());
        ((TextView) release.findViewById(R.id.release_price)).setText("1");
        submit.performClick();
        assertEquals("请选择所在地", toast());
        // None of the refused clicks created a demand on the server.
        assertEquals(0, demands().length());

        pickRegion(release);
        submit.performClick();
        waitFor("earnest payment", () -> "com.sybetia.dalusi.action.earnest".equals(startedAction()));
        Intent earnest = shadowOf(app()).getNextStartedActivity();
        Activity pay = launchIntent(new Intent(earnest));
        // Going back from the payment screen leaves it with an unpaid result. The publish screen
        // reports this and closes anyway.
        pay.onBackPressed();
        shadowOf(release).receiveResult(earnest, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals("支付未完成", toast());
        assertTrue(release.isFinishing());
        // The demand exists from the moment it is submitted, not from payment. Unpaid, it keeps
        // the 待付定金 status.
        assertEquals("待付定金", demands().getJSONObject(0).getString("OrderStatus"));
    }

    @Test
    public void myOrdersShowPendingAndCompletedNewestFirstAndOpenOne() throws Exception {
        loggedInUser();
        // This is a service order, not a lawsuit demand. PriceId 101 belongs to 婚姻家庭咨询 and costs
        // 50.00.
        int service = api("U_AddOrder", "BussinessId=1&PriceId=101").getInt("OrderId");
        int waiting = addDemand("工伤赔偿", 100);
        api("U_PayOrderFromWallet", "OrderId=" + waiting);
        // The completed demand belongs on the second tab only, so the pending tab holds just the
        // two orders above.
        completedDemand();
        Activity orders = openMyOrders();
        ListView rows = ((PullToRefreshListView) orders.findViewById(R.id.contentList)).getRefreshableView();
        waitFor("pending orders", () -> count(rows) == 2);
        String pending = screenText(rows);
        // Newest comes first: the paid demand, created after the service order, tops the pending
        // tab.
        assertTrue(pending, pending.matches("民事诉讼\n待接单\n购买\n.+\n婚姻家庭咨询\n待支付\n购买标准律师\n.+\n"));

        orders.findViewById(R.id.tabRb_02).performClick();
        waitFor("completed orders", () -> count(rows) == 1);
        // A completed row also shows the lawyer's name, followed by a tab and 律师.
        assertTrue(screenText(rows), screenText(rows).matches("民事诉讼\n已完成\n\\S+\t律师\n购买\n.+\n"));
        orders.findViewById(R.id.tabRb_01).performClick();
        waitFor("pending orders", () -> count(rows) == 2);
        // Position 0 is the list's pull-to-refresh header. Position 2 is therefore the second row,
        // the service order.
        shadowOf(rows).performItemClick(2);
        Activity detail = launchNext();
        assertEquals(String.valueOf(service), text(detail, R.id.order_details_order_id_label));
        waitFor("detail", () -> text(detail, R.id.order_details_price_label).endsWith("元"));
        // An unpaid service order offers 立即支付, where an unpaid demand offers 支付定金.
        assertEquals("立即支付", text(detail, R.id.order_details_push));
        assertEquals("婚姻家庭咨询", text(detail, R.id.order_details_profession_label));
        assertEquals("50.00元", text(detail, R.id.order_details_price_label));
    }

    @Test
    public void orderDetailPaysTheEarnestRepushesAndPaysTheBalance() throws Exception {
        loggedInUser();
        int id = addDemand("合同违约", 200);
        Activity orders = openMyOrders();
        ListView rows = ((PullToRefreshListView) orders.findViewById(R.id.contentList)).getRefreshableView();

        Activity detail = openFirstOrder(rows);
        assertEquals(String.valueOf(id), text(detail, R.id.order_details_order_id_label));
        // An unpaid demand's detail offers the earnest. Its region shows as province, tab, city.
        waitFor("earnest button", () -> text(detail, R.id.order_details_push).equals("支付定金"));
        assertEquals("民事诉讼", text(detail, R.id.order_details_profession_label));
        assertEquals("200.00元", text(detail, R.id.order_details_price_label));
        assertEquals("北京\t北京", text(detail, R.id.order_details_region_label));
        assertEquals("对方拒不履行", text(detail, R.id.order_details_remark));
        assertEquals("撤销", text(detail, R.id.action_more));
        // The earnest is half of 200, 100.00. It is paid with requestType "1", requestType_wx "2"
        // and requestType_alipay 2, which moves the order to status 2.
        payFrom(detail, "com.sybetia.dalusi.action.earnest", "1", "2", 2, "100.00");
        assertEquals(2, orderState(id));

        Activity again = openFirstOrder(rows);
        waitFor("repush button", () -> text(again, R.id.order_details_push).equals("重新推送"));
        // Repushing also closes the detail. The server then holds the order at 4, with a lawyer
        // attached, so the next detail shows the lawyer block.
        again.findViewById(R.id.order_details_push).performClick();
        waitFor("repushed", again::isFinishing);
        assertEquals(4, orderState(id));

        // Each step finished the previous detail, so the order is reopened from the list to read
        // its new state.
        Activity taken = openFirstOrder(rows);
        waitFor("balance button", () -> text(taken, R.id.order_details_push).equals("支付尾款"));
        assertEquals(View.VISIBLE, taken.findViewById(R.id.lawyerInfo).getVisibility());
        assertTrue(text(taken, R.id.order_details_name).endsWith("\t律师"));
        // The balance is 200 minus the 100 earnest. It uses the confirm-payment screen with
        // requestType "3" and moves the order to 5.
        payFrom(taken, "com.sybetia.dalusi.action.confirm.payment", "3", "3", 3, "100.00");
        assertEquals(5, orderState(id));
    }

    @Test
    public void completedOrderTakesACommentAndOpensTheLawyerAndTheChat() throws Exception {
        loggedInUser();
        int id = completedDemand();
        // The server's record supplies the lawyer fields that the detail and the later intents
        // must match.
        JSONObject order = api("U_ViewOrderDetail", "orderId=" + id);
        Activity orders = openMyOrders();
        ListView rows = ((PullToRefreshListView) orders.findViewById(R.id.contentList)).getRefreshableView();
        // Tabs are switched only after the pending tab's progress dialog has closed, so that first
        // load has finished.
        waitFor("pending orders loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        orders.findViewById(R.id.tabRb_02).performClick();
        Activity detail = openFirstOrder(rows);
        waitFor("comment action", () -> text(detail, R.id.action_more).equals("评论"));
        assertEquals(order.getString("LawyerName") + "\t律师", text(detail, R.id.order_details_name));
        assertTrue(text(detail, R.id.order_details_partment_label).endsWith("律师事务所"));
        assertEquals("联系律师", text(detail, R.id.order_details_push));

        detail.findViewById(R.id.action_more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Submitting with an empty box is refused with a toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("评论不能为空", toast());
        detail.findViewById(R.id.action_more).performClick();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("律师很专业");
        // The failed post leaves the dialog closed. The typed text is kept, though, because the
        // same dialog is shown again below and submits without retyping.
        whileTheServerFails(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("failure", () -> "服务器连接超时...".equals(toast()));
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        detail.findViewById(R.id.action_more).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("comment shown", () -> detail.findViewById(R.id.commentView).getVisibility() == View.VISIBLE);
        assertEquals("律师很专业", text(detail, R.id.comment_content));
        assertEquals("评论成功", toast());
        // The comment is stored on the server, not just displayed in the detail.
        assertEquals("律师很专业", api("U_ViewOrderDetail", "orderId=" + id).getString("CommentBody"));

        // Earlier intents are cleared so that getNextStartedActivity returns the avatar's intent.
        shadowOf(app()).clearNextStartedActivities();
        detail.findViewById(R.id.order_details_avatar).performClick();
        Intent lawyer = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.sybetia.dalusi.action.lawyer.detail", lawyer.getAction());
        assertEquals(order.getString("LawyerId"), lawyer.getStringExtra("lawyerId"));
        // Once the order is completed, the push button no longer pays. It opens a chat with the
        // lawyer, passed as an IFriend under "entity".
        detail.findViewById(R.id.order_details_push).performClick();
        waitFor("chat", () -> startedAction() != null);
        Intent chat = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.sybetia.dalusi.action.group.chat", chat.getAction());
        IFriend friend = chat.getParcelableExtra("entity");
        assertEquals(order.getString("LawyerVoip"), friend.getFriendVoIPAccount());
        assertEquals(order.getString("LawyerName"), friend.getFriendName());
    }

    @Test
    public void cancelledOrderShowsCancelled() throws Exception {
        loggedInUser();
        // PriceId 201 is a service order under business 2, left unpaid so it can still be
        // cancelled.
        api("U_AddOrder", "BussinessId=2&PriceId=201");
        Activity orders = openMyOrders();
        ListView rows = ((PullToRefreshListView) orders.findViewById(R.id.contentList)).getRefreshableView();
        // The intent is kept because the list expects the detail's result for it.
        Intent opened = openFirstOrderIntent(rows);
        Activity detail = launchIntent(new Intent(opened));
        waitFor("cancel action", () -> text(detail, R.id.action_more).equals("撤销"));
        detail.findViewById(R.id.action_more).performClick();
        waitFor("cancelled", detail::isFinishing);
        assertEquals("订单已撤销", toast());
        // Passing the detail's result back makes the list reload, and the cancelled order then
        // leaves the pending tab.
        shadowOf(orders).receiveResult(opened, shadowOf(detail).getResultCode(), null);
        waitFor("pending emptied", () -> count(rows) == 0 && !ShadowDialog.getLatestDialog().isShowing());
        orders.findViewById(R.id.tabRb_02).performClick();
        waitFor("completed tab", () -> count(rows) == 1);
        // A cancelled order moves to the second tab as 已撤销.
        assertTrue(screenText(rows), screenText(rows).startsWith("劳动纠纷咨询\n已撤销\n"));
        Activity cancelled = openFirstOrder(rows);
        waitFor("cancelled detail", () -> !text(cancelled, R.id.order_details_price_label).isEmpty());
        assertEquals("联系律师", text(cancelled, R.id.order_details_push));
        // The button reads 联系律师 as on a completed order, but it is disabled because no lawyer took
        // the order.
        assertFalse(cancelled.findViewById(R.id.order_details_push).isEnabled());
    }

    @Test
    public void orderDetailShowsItsRefusals() throws Exception {
        loggedInUser();
        // A detail started with no order id refuses with a toast.
        launchIntent(new Intent("com.sybetia.dalusi.action.order.detail"));
        assertEquals("订单ID错误!", toast());

        int id = api("U_AddOrder", "BussinessId=3&PriceId=301").getInt("OrderId");
        Activity orders = openMyOrders();
        Activity detail = openFirstOrder(((PullToRefreshListView) orders.findViewById(R.id.contentList)).getRefreshableView());
        waitFor("detail", () -> text(detail, R.id.order_details_price_label).endsWith("元"));
        assertEquals("立即支付", text(detail, R.id.order_details_push));
        // The order is paid on the server behind the open detail's back. Its screen still shows
        // 立即支付.
        api("U_PayOrderFromWallet", "OrderId=" + id);
        detail.findViewById(R.id.action_more).performClick();
        // Both refusals show that the detail asks the server at click time, not relying on the
        // state it loaded.
        waitFor("refused", () -> "订单已支付，不能撤销".equals(toast()));
        detail.findViewById(R.id.order_details_push).performClick();
        waitFor("refused", () -> "该订单无需支付".equals(toast()));
        // Nothing was started, the detail stays open, and the order remains at 2.
        assertNull(startedAction());
        assertFalse(detail.isFinishing());
        assertEquals(2, orderState(id));
    }

    @Test
    public void theOrderIdReachesTheDetailFromHomesPushAndPaidNotices() throws Exception {
        loggedInUser();
        int pushed = addDemand("合同违约", 200);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent("com.sybetia.dalusi.home")).setup();
        // This is a push message in the form the push SDK broadcasts, with the app's package as
        // category. The order id travels in the JSON extra.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.sybetia.dalusi");
        push.putExtra(JPushInterface.EXTRA_TITLE, "订单消息");
        push.putExtra(JPushInterface.EXTRA_MESSAGE, "您的诉讼需求有了新进展");
        push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"OrderId\":" + pushed + "}");
        push.putExtra(JPushInterface.EXTRA_MSG_ID, "m" + pushed);
        app().sendBroadcast(push);
        idleFor(100);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的诉讼需求有了新进展", shadowOf(notice).getMessage().toString());
        shadowOf(app()).clearNextStartedActivities();
        // The notice's negative button is the one that opens the order. Older intents are cleared
        // first so launchNext takes that one.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        Activity detail = launchNext();
        waitFor("pushed order", () -> text(detail, R.id.order_details_push).equals("支付定金"));
        assertEquals(String.valueOf(pushed), text(detail, R.id.order_details_order_id_label));

        // The payment screen as a business's detail opens it for a new order, paid from the wallet: it goes Home.
        NewOrderBean bought = new Gson().fromJson(api("U_AddOrder", "BussinessId=1&PriceId=101").toString(), NewOrderBean.class);
        // requestGoHome makes the finished payment screen start Home instead of returning a
        // result.
        Activity pay = launchIntent(new Intent("com.sybetia.dalusi.action.confirm.payment").putExtra("Result", bought)
                .putExtra("requestType", "1").putExtra("requestGoHome", true));
        pay.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", pay::isFinishing);
        // Home is already running, so its intent arrives through newIntent. That is what raises
        // the paid dialog.
        home.newIntent(shadowOf(app()).getNextStartedActivity());
        AlertDialog paid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付成功", shadowOf(paid).getTitle().toString());
        paid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Activity boughtDetail = launchNext();
        // getOrderId is compared directly with the label text, so the bean holds the id as text.
        assertEquals(bought.getOrderId(), text(boughtDetail, R.id.order_details_order_id_label));
        waitFor("paid order", () -> text(boughtDetail, R.id.order_details_push).equals("重新推送"));
        assertEquals("婚姻家庭咨询", text(boughtDetail, R.id.order_details_profession_label));
    }

    /** Home's menu, then its "release" item, as the user opens the price war. */
    private static Activity openPriceWar() {
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        // Earlier starts are cleared so that launchNext takes the price war, not anything the home
        // screen started.
        shadowOf(app()).clearNextStartedActivities();
        home.findViewById(R.id.action_more).performClick();
        // The release item sits in a popup window, not in the activity's own view tree.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.action_order_release).performClick();
        return launchNext();
    }

    /** Home's "me" tab, then its "my orders" row. */
    private static Activity openMyOrders() {
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabtag_idetails");
        idleFor(100);
        shadowOf(app()).clearNextStartedActivities();
        home.findViewById(R.id.private_info_my_order).performClick();
        return launchNext();
    }

    /** Clicks the first row of the order list once it shows; returns the intent it sent. */
    private static Intent openFirstOrderIntent(ListView rows) {
        waitFor("orders listed", () -> count(rows) > 0);
        // Position 0 is the pull-to-refresh header, so position 1 is the first order.
        shadowOf(rows).performItemClick(1);
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Activity openFirstOrder(ListView rows) {
        // The intent is copied so that the launched activity does not share the recorded instance.
        return launchIntent(new Intent(openFirstOrderIntent(rows)));
    }

    /**
     * Clicks the detail's pay button, checks the payment screen it opens, pays from the wallet there, and hands the
     * payment screen's result back to the detail, which closes.
     */
    private static void payFrom(Activity detail, String action, String type, String wx, int alipay, String due) {
        detail.findViewById(R.id.order_details_push).performClick();
        // startedAction only peeks, so the intent is still there for getNextStartedActivity to
        // take.
        waitFor("payment screen", () -> action.equals(startedAction()));
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type, sent.getStringExtra("requestType"));
        assertEquals(wx, sent.getStringExtra("requestType_wx"));
        assertEquals(alipay, sent.getIntExtra("requestType_alipay", -1));
        Activity pay = launchIntent(new Intent(sent));
        assertEquals(due, text(pay, R.id.pay_confirm_price));
        pay.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", pay::isFinishing);
        // The detail closes once it gets the payment result, and each caller relies on that.
        shadowOf(detail).receiveResult(sent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertTrue(detail.isFinishing());
    }

    /** A demand taken by a lawyer and paid in full, through the server as the app would do it. */
    private static int completedDemand() throws Exception {
        // The states follow the detail test: earnest paid gives 2, repush gives 4, balance paid
        // gives 5. The second wallet payment pays the balance.
        int id = addDemand("合同违约", 200);
        api("U_PayOrderFromWallet", "OrderId=" + id);
        api("U_RePush", "orderId=" + id);
        api("U_PayOrderFromWallet", "OrderId=" + id);
        assertEquals(5, orderState(id));
        return id;
    }

    private static int orderState(int id) {
        // The JSON error is rethrown unchecked, so callers need no throws clause for it.
        try {
            return api("U_ViewOrderDetail", "orderId=" + id).getInt("OrderStatusId");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static void pickBusiness(Activity release, String name) {
        release.findViewById(R.id.release_profession).performClick();
        // The business list is a plain dialog. Excluding AlertDialog skips any earlier alert still
        // recorded as latest.
        waitFor("business list", () -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Matching is by prefix over the rows on screen. Every row that matches is clicked, and
        // the assertion checks that the last one won.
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
        // The picker opens on a default province and city, and the test confirms them unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    /** The row on screen whose text starts so. */
    private static View row(ListView rows, String start) {
        // Only rows on screen are searched, so a target beyond the visible area fails even if it
        // is in the adapter.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (screenText(rows.getChildAt(i)).startsWith(start)) {
                return rows.getChildAt(i);
            }
        }
        // The failure quotes the list's text to show what was there instead.
        throw new AssertionError("no row " + start + " in " + screenText(rows));
    }

    /** Scrolls the list to its end, as a swipe up does. */
    private static void scrollToEnd(ListView rows) {
        // The loop stops once the last position, header and footer included, is visible, or after
        // 20 half-height steps. On a 9-row list, a couple of steps usually reach the footer.
        for (int i = 0; i < 20 && rows.getLastVisiblePosition() < rows.getCount() - 1; i++) {
            // A half-height step keeps each move well inside the visible rows.
            rows.scrollListBy(rows.getHeight() / 2);
            idleFor(20);
        }
    }

    /** Drags the list down from its top, or up from its bottom, far enough to refresh. */
    private static void pull(View list, boolean down) {
        float x = list.getWidth() / 2f;
        // The drag starts 5 pixels inside the edge it pulls from. On an 800-pixel list, a pull up
        // starts at y 795.
        float from = down ? 5 : list.getHeight() - 5;
        // The one start time serves as every event's down time, which ties them into a single
        // gesture.
        long time = SystemClock.uptimeMillis();
        touch(list, time, MotionEvent.ACTION_DOWN, x, from);
        // Ten moves of 40 pixels cover 400 in all. The up event is sent at the same 400, so the
        // gesture ends where it last moved.
        for (int step = 1; step <= 10; step++) {
            touch(list, time, MotionEvent.ACTION_MOVE, x, from + (down ? 40 : -40) * step);
        }
        touch(list, time, MotionEvent.ACTION_UP, x, from + (down ? 400 : -400));
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // Each event gets the current uptime as its event time, and meta state 0. It is recycled
        // after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The rows the list holds, without its loading rows. */
    private static int count(ListView rows) {
        // The list's own adapter is the header wrapper, whose count includes the refresh header
        // and footer. The wrapped adapter counts only the orders.
        return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount();
    }

    private static String startedAction() {
        // Peeking leaves the intent queued, so a later getNextStartedActivity still returns it.
        // With nothing started, the result is null.
        Intent next = shadowOf(app()).peekNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    private static int addDemand(String title, int amount) throws Exception {
        // Business 19 is the lawsuit demand. Title, province, city and note are URL-encoded as
        // UTF-8 because they are Chinese. Province and city are both 北京, and the note is always
        // 对方拒不履行, which the detail and rows display.
        return api("U_AddLawsuitOrder", "BussinessId=19&Title=" + URLEncoder.encode(title, "UTF-8") + "&Amount=" + amount
                + "&Province=" + URLEncoder.encode("北京", "UTF-8") + "&City=" + URLEncoder.encode("北京", "UTF-8")
                + "&Note=" + URLEncoder.encode("对方拒不履行", "UTF-8"))
                .getInt("OrderId");
    }

    private static JSONArray demands() throws Exception {
        // The call takes no parameters. The tests read index 0 as the newest demand.
        return api("U_GetLawsuitOrderList", "").getJSONArray("OrderList");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth first and checks the view itself before its children. It returns the
        // first match, or null if no view in the tree has the type.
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
