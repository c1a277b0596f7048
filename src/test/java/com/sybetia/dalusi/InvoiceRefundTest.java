/*
 * Covers invoices and refunds from the settings screen against the test server: the lists with
 * their states, asking for an invoice or a refund through a form and an order picker, paying
 * invoice postage from the wallet, and the toasts that refuse bad input. Orders are made and paid
 * straight through the server API with call(), which fails the test on any Status other than 1.
 * Screens are launched one by one from the intents the previous screen started, and because
 * Robolectric does not pass results between activities launched this way, each result is handed
 * back with receiveResult. pickOrders, rows and click work on the list with id R.id.list, minus
 * its header and footer rows.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sybetia.dalusi.activities.PaymentConfirmActivity;
import com.sybetia.dalusi.gson.bean.InvoiceResult;
import com.sybetia.dalusi.ui.user.invoice.InvoiceActivity;
import com.sybetia.dalusi.ui.user.invoice.InvoiceListActivity;
import com.sybetia.dalusi.ui.user.invoice.InvoiceOrderListActivity;
import com.sybetia.dalusi.ui.user.refund.RefundActivity;
import com.sybetia.dalusi.ui.user.refund.RefundListActivity;
import com.sybetia.dalusi.ui.user.refund.RefundOrderListActivity;

import org.json.JSONObject;
import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invoices and refunds, reached from the settings screen (MoreOptionActivity). */
public class InvoiceRefundTest extends AppTestBase {

    @Test
    public void invoiceListShowsStateAndPaysPostage() {
        loggedInUser();
        String order = paidOrder(102);
        // The receipt is created through the API before the list opens, so the list's single row
        // is that receipt, still without postage paid.
        JSONObject invoice = call("U_AddReciept", "ListOrderId=" + order
                + "&Organization=O&ServiceName=律师服务&Recipient=R&Phone=1&Address=A");
        Activity list = launchIntent(open(R.id.more_option_invoice));
        assertTrue(list instanceof InvoiceListActivity);
        waitFor("invoices", () -> rows(list) == 1);
        String screen = screenText(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains("律师服务\n150.00元") && screen.contains("未付邮费"));

        // Tapping an unpaid row starts the payment confirmation action, and the confirm screen
        // must show the receipt id as its order number.
        click(list, 0);
        Intent pay = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.sybetia.dalusi.action.confirm.payment", pay.getAction());
        Activity confirm = launchIntent(new Intent(pay));
        assertEquals(invoice.optString("RecieptId"), text(confirm, R.id.pay_confirm_order_number));
        confirm.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("postage paid", confirm::isFinishing);
        // The balance after paying postage shows the money left the wallet; it also depends on the
        // order paid above.
        assertEquals(138.0, call("CheckWalletBalance", "").optDouble("Balance"), 0.001);

        // The confirm screen's result is passed to the list by hand; the list then reloads and the
        // row shows the mailing state.
        shadowOf(list).receiveResult(pay, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        waitFor("list reloaded", () -> screenText(list.getWindow().getDecorView()).contains("正在邮寄"));
        // Once postage is paid, tapping the row only toasts and starts no screen, so the next
        // started intent is null.
        click(list, 0);
        assertEquals("邮费已支付", toast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void askForAnInvoiceOfPaidOrders() {
        loggedInUser();
        // Two orders at the same price give the picker two rows, and both are ticked so the form
        // shows their combined amount.
        paidOrder(101);
        paidOrder(101);
        Activity list = launchIntent(open(R.id.more_option_invoice));
        Intent requested = waitForStart(list);
        Activity invoice = launchIntent(requested);
        assertTrue(invoice instanceof InvoiceActivity);

        Activity orders = pickOrders(invoice, R.id.invoice_selector, 0, 1);
        assertTrue(orders instanceof InvoiceOrderListActivity);
        assertEquals("100.00元", text(invoice, R.id.invoice_price));
        setText(invoice, R.id.invoice_title, "某某公司");
        setText(invoice, R.id.invoice_name, "张三");
        setText(invoice, R.id.invoice_phone_number, "13900000000");
        setText(invoice, R.id.invoice_address, "北京市");
        invoice.findViewById(R.id.earnest_submit).performClick();

        Intent pay = waitForStart(invoice);
        assertEquals("com.sybetia.dalusi.action.confirm.payment", pay.getAction());
        Activity confirm = launchIntent(pay);
        assertTrue(confirm instanceof PaymentConfirmActivity);
        // The receipt travels as a Parcelable extra on the payment intent; its id must match the
        // first receipt the server lists, and the postage shown is 12.0.
        InvoiceResult sent = pay.getParcelableExtra("invoice");
        assertEquals("12.0", text(confirm, R.id.pay_confirm_price));
        JSONObject saved = call("U_GetRecieptList", "").optJSONArray("ListReciept").optJSONObject(0);
        assertEquals(sent.getRecieptId(), saved.optInt("RecieptId"));
        assertEquals(100.0, saved.optDouble("Amount"), 0.001);
        // Orders already on a receipt are no longer offered for invoicing, so the server's
        // eligible list is empty.
        assertEquals(0, call("U_GetOrderListForReciept", "").optJSONArray("OrderList").length());
    }

    @Test
    public void invoiceRefusals() {
        loggedInUser();
        Activity invoice = launchIntent(waitForStart(launchIntent(open(R.id.more_option_invoice))));
        // With no paid orders the picker closes by itself and toasts, so it finishes without any
        // row picked.
        invoice.findViewById(R.id.invoice_selector).performClick();
        Activity orders = launchNext();
        waitFor("no orders", orders::isFinishing);
        assertEquals("无可开具发票的订单", toast());

        // One paid order is below the invoicing threshold, so submitting only toasts the minimum
        // amount.
        paidOrder(101);
        pickOrders(invoice, R.id.invoice_selector, 0);
        invoice.findViewById(R.id.earnest_submit).performClick();
        assertEquals("开票金额必须超过100元", toast());

        paidOrder(101);
        // With no rows given, pickOrders selects all through the "全选" action; the amount reaches
        // 100.00 and is accepted, but the empty title, name, phone and address fields bring the
        // parameter toast instead.
        pickOrders(invoice, R.id.invoice_selector);
        assertEquals("100.00元", text(invoice, R.id.invoice_price));
        invoice.findViewById(R.id.earnest_submit).performClick();
        assertEquals("参数不正确，请重新填写", toast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // No screen started and no receipt saved: a refusal must leave no trace on the server.
        assertEquals(0, call("U_GetRecieptList", "").optJSONArray("ListReciept").length());
    }

    @Test
    public void refundListShowsRequestsAndTheirState() {
        loggedInUser();
        // The refund is filed through the API for a freshly paid order, so the list shows one row
        // in its review state.
        call("U_AddRefund", "OrderId=" + paidOrder(102) + "&RefundReason=不需要了");
        Activity list = launchIntent(open(R.id.more_option_refund));
        assertTrue(list instanceof RefundListActivity);
        waitFor("refunds", () -> rows(list) == 1);
        String screen = screenText(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains("婚姻家庭咨询") && screen.contains("审核中"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void askForARefund() {
        loggedInUser();
        paidOrder(102);
        Activity list = launchIntent(open(R.id.more_option_refund));
        Intent requested = waitForStart(list);
        Activity refund = launchIntent(requested);
        assertTrue(refund instanceof RefundActivity);
        // Picking the paid order fills the form's amount as 150元, written without decimals, unlike
        // the invoice form.
        Activity orders = pickOrders(refund, R.id.refund_selector, 0);
        assertTrue(orders instanceof RefundOrderListActivity);
        assertEquals("150元", text(refund, R.id.invoice_price));
        setText(refund, R.id.refund_note, "不需要了");
        refund.findViewById(R.id.earnest_submit).performClick();
        waitFor("refund sent", refund::isFinishing);
        assertEquals("退款申请已提交", toast());

        // The refund screen's result goes back to the list by hand, and the list then reloads with
        // the new request.
        shadowOf(list).receiveResult(requested, shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
        waitFor("refund listed", () -> rows(list) == 1);
        assertTrue(screenText(list.getWindow().getDecorView()).contains("审核中"));
        assertEquals(1, call("U_GetRefundList", "").optJSONArray("ListRefund").length());
    }

    @Test
    public void refundRefusals() {
        loggedInUser();
        Activity refund = launchIntent(waitForStart(launchIntent(open(R.id.more_option_refund))));
        // Submitting before any order is chosen is refused before the picker is ever opened.
        refund.findViewById(R.id.earnest_submit).performClick();
        assertEquals("请先选择订单", toast());
        refund.findViewById(R.id.refund_selector).performClick();
        Activity orders = launchNext();
        waitFor("no orders", orders::isFinishing);
        assertEquals("无可退款的订单", toast());

        paidOrder(102);
        // An order is picked but the note is left empty, so the form refuses and no refund reaches
        // the server.
        pickOrders(refund, R.id.refund_selector, 0);
        refund.findViewById(R.id.earnest_submit).performClick();
        assertEquals("参数不正确，请重新填写", toast());
        assertEquals(0, call("U_GetRefundList", "").optJSONArray("ListRefund").length());
    }

    /** Opens the settings screen as the "me" tab does, clicks the row; returns the intent it started. */
    private static Intent open(int row) {
        // The settings screen is started by its action name; the result is null if the clicked row
        // starts nothing.
        Activity more = launchIntent(new Intent("com.sybetia.dalusi.action.more.option"));
        more.findViewById(row).performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Opens the order picker from the form and picks the rows (several: ticks them, or all with "全选"
     * when none is given, and confirms); hands the choice back to the form.
     */
    private static Activity pickOrders(Activity form, int selector, int... rows) {
        // The intent that opened the picker is kept so the picker's result can be delivered
        // against it at the end.
        form.findViewById(selector).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        Activity orders = launchIntent(started);
        waitFor("orders", () -> rows(orders) > 0);
        for (int row : rows) {
            click(orders, row);
        }
        // With no rows, the picker's more action toggles select-all, and its label switching to
        // "反选" shows the toggle took.
        if (rows.length == 0) {
            orders.findViewById(R.id.action_more).performClick();
            assertEquals("反选", text(orders, R.id.action_more));
        }
        // Confirm is pressed only while the picker is still open, since it may already be
        // finishing by itself.
        if (!orders.isFinishing()) {
            orders.findViewById(R.id.pricewar_publish).performClick();
        }
        shadowOf(form).receiveResult(started, shadowOf(orders).getResultCode(), shadowOf(orders).getResultIntent());
        return orders;
    }

    private static Intent waitForStart(Activity from) {
        // A one-element array holds the intent because a lambda cannot assign a local variable;
        // each check takes the next started intent and stores what it took.
        Intent[] started = new Intent[1];
        waitFor("a screen started by " + from, () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static int rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Data rows only: an adapter count of 3 with one header and one footer gives 1.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void click(Activity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Row indices skip the header views: row 0 with one header is clicked at position 1, and
        // the position is also passed as the item id.
        int position = row + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Orders the price (business 1) and pays it from the wallet; returns the order's id. */
    private static String paidOrder(int priceId) {
        String id = call("U_AddOrder", "BussinessId=1&PriceId=" + priceId).optString("OrderId");
        call("U_PayOrderFromWallet", "OrderId=" + id);
        return id;
    }

    /** Sends a request to the app's server as the logged-in user, with the Token header the app sends. */
    private static JSONObject call(String api, String form) {
        // The whole answer is the assertion message, so a failed call shows what the server
        // replied.
        JSONObject answer = api(api, form);
        assertEquals(answer.toString(), 1, answer.optInt("Status"));
        return answer;
    }
}
