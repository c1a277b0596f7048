/*
 * Drives the wallet screens under Robolectric as a user would, by clicks, typed text and swipes,
 * and checks each step by the toast it raises, the text it shows and the balance or cards the
 * server reports through post(). Each test logs a user in, then builds the state it needs, such as
 * a wallet password or a bound card, before it opens the screen under test. The wallet is opened
 * by its intent action, and each row is opened by row(), which clears earlier started intents so
 * that launchNext() returns the screen that row started. A screen started for a result is launched
 * on a copy of its intent, and returnResult() later hands its answer back against the original.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.activities.AddCreditCardActivity;
import com.sybetia.dalusi.activities.LauncherActivity;
import com.sybetia.dalusi.activities.MyWalletActivity;
import com.sybetia.dalusi.activities.RechargeMainActivity;
import com.sybetia.dalusi.activities.SelectCreditCardActivity;
import com.sybetia.dalusi.activities.WithdrawCashActivity;
import com.sybetia.dalusi.ui.payment.CosumingRecordsActivity;
import com.sybetia.dalusi.ui.payment.CouponListActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet from the "me" tab: balance, recharge, records, drawing cash, bank cards and coupons. */
public class WalletTest extends AppTestBase {

    @Test
    public void walletShowsTheBalanceAndItsRowsOpenTheirScreens() {
        loggedInUser();
        launch(LauncherActivity.class, null);
        // The launcher is followed by launchNext(), so the clock is run on first; the next started
        // activity is the home screen with its tab host.
        idleFor(2500);
        Activity home = launchNext();
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabtag_idetails");
        idleFor(100);
        home.findViewById(R.id.private_info_my_wallet).performClick();
        Activity wallet = launchNext();
        assertTrue(wallet instanceof MyWalletActivity);
        TextView balance = (TextView) wallet.findViewById(R.id.my_wallet_balance);
        // The balance is filled in after the screen opens, so it is polled rather than read once.
        waitFor("balance", () -> balance.getText().toString().equals("￥300.0元"));

        // The rows array and the screens array are paired by index, so both must keep the same
        // length and order: the click on rows[2] must start screens[2], WithdrawCashActivity.
        int[] rows = {R.id.my_wallet_recharge, R.id.my_wallet_comsuming_records, R.id.my_wallet_withdraw_cash,
                R.id.my_wallet_credit_card_select, R.id.my_wallet_coupon};
        Class<?>[] screens = {RechargeMainActivity.class, CosumingRecordsActivity.class, WithdrawCashActivity.class,
                SelectCreditCardActivity.class, CouponListActivity.class};
        for (int i = 0; i < rows.length; i++) {
            wallet.findViewById(rows[i]).performClick();
            assertTrue(screens[i].isInstance(launchNext()));
        }
    }

    @Test
    public void rechargeAsksForWayAndAmountAndBillingLeavesTheBalance() {
        loggedInUser();
        Activity recharge = row(wallet(), R.id.my_wallet_recharge);
        View next = recharge.findViewById(R.id.recharge_main_next);
        // With no way chosen yet, next must refuse with a toast before it checks the amount.
        next.performClick();
        assertToast("请先选择充值方式!");

        recharge.findViewById(R.id.recharge_main_payment_type).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        // A copy is launched because launching sets the copy's component, and the original intent
        // must stay unchanged for returnResult to match it.
        Activity types = launchIntent(new Intent(started));
        // The way list is asked for with option "no_wallet", and in that mode it offers exactly
        // two ways.
        assertEquals("no_wallet", types.getIntent().getStringExtra("option"));
        ListView list = (ListView) types.findViewById(R.id.payment_type_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        returnResult(types, recharge, started);
        // Picking position 0 and returning puts that way's name in the recharge title.
        assertEquals("支付宝支付", text(recharge, R.id.recharge_main_title));

        next.performClick();
        assertToast("请输入金额");

        ((EditText) recharge.findViewById(R.id.recharge_main_payment_pee)).setText("100");
        next.performClick();
        // The billing answer is a failure, so the screen stays open and the server balance stays
        // at 300.
        waitFor("billing answer", () -> "支付失败".equals(toast()));
        assertFalse(recharge.isFinishing());
        assertEquals(300.0, balance(), 0);
    }

    @Test
    public void drawCashLowersTheBalanceAndShowsInTheRecords() {
        loggedInUser();
        // The password and the card must exist before the draw-cash screen opens: submit needs a
        // chosen card and a matching wallet password.
        walletPassword("123456");
        addCard("6222020200001234");
        Activity withdraw = row(wallet(), R.id.my_wallet_withdraw_cash);
        EditText amount = (EditText) withdraw.findViewById(R.id.withdraw_balance);
        // The amount field's hint reports the current balance once it has loaded.
        waitFor("balance", () -> "当前余额为300.0元".equals(String.valueOf(amount.getHint())));

        pickCard(withdraw, 0);
        // The label joins the bank name with the card's last four digits, so card 6222020200001234
        // shows as (1234).
        assertEquals("中国工商银行(1234)", text(withdraw, R.id.withdraw_bank_label));
        amount.setText("50");
        withdraw.findViewById(R.id.withdraw_submit).performClick();
        enterPassword("123456");
        waitFor("drawn", withdraw::isFinishing);
        assertEquals("提现申请已提交", toast());
        // 300 − 50 leaves 250 on the server.
        assertEquals(250.0, balance(), 0);

        // A fresh wallet is opened so that it loads the new balance.
        Activity wallet = wallet();
        waitFor("new balance", () -> text(wallet, R.id.my_wallet_balance).equals("￥250.0元"));
        Activity records = row(wallet, R.id.my_wallet_comsuming_records);
        ListView list = recordList(records);
        // The list wraps two records plus the two end rows that the pull-to-refresh list adds,
        // which puts the records at children 1 and 2.
        waitFor("records", () -> list.getAdapter().getCount() == 2 + 2);
        // Each record line ends in "\n", and the time line is a full date and time with seconds.
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n";
        // The newest record comes first: the 50 drawn at child 1, then the 300 gift at child 2.
        assertTrue(screenText(list), screenText(list.getChildAt(1)).matches("提现至中国工商银行\\(1234\\)\n" + time + "-50.00\n"));
        assertTrue(screenText(list), screenText(list.getChildAt(2)).matches("赠送\n" + time + "\\+300.00\n"));
    }

    @Test
    public void drawCashRefusesWhatIsMissingAndWhatTheServerRefuses() {
        loggedInUser();
        walletPassword("123456");
        addCard("6222020200001234");
        Activity withdraw = row(wallet(), R.id.my_wallet_withdraw_cash);
        View submit = withdraw.findViewById(R.id.withdraw_submit);
        EditText amount = (EditText) withdraw.findViewById(R.id.withdraw_balance);
        submit.performClick();
        assertToast("请先选择银行卡!");
        pickCard(withdraw, 0);
        submit.performClick();
        assertToast("请先输入提取金额!");
        // Both "." and "0" count as a zero amount: each is refused and the field is emptied.
        amount.setText(".");
        submit.performClick();
        assertToast("提取金额不能是0");
        assertEquals("", amount.getText().toString());
        amount.setText("0");
        submit.performClick();
        assertToast("提取金额不能是0");
        assertEquals("", amount.getText().toString());

        amount.setText("50");
        submit.performClick();
        // 654321 differs from the 123456 set above, so the server refuses the draw.
        enterPassword("654321");
        waitFor("refused", () -> "钱包密码错误".equals(toast()));
        // 500 is more than the 300 balance.
        amount.setText("500");
        submit.performClick();
        enterPassword("123456");
        waitFor("refused", () -> "余额不足".equals(toast()));
        assertFalse(withdraw.isFinishing());
        // Neither refused draw touched the balance.
        assertEquals(300.0, balance(), 0);
    }

    @Test
    public void cardsAreAddedCheckedListedAndDeletedBySwiping() {
        loggedInUser();
        Activity cards = row(wallet(), R.id.my_wallet_credit_card_select);
        ListView list = (ListView) cards.findViewById(R.id.credit_card_list);
        cards.findViewById(R.id.credit_card_add_card).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        Activity add = launchIntent(new Intent(started));
        assertTrue(add instanceof AddCreditCardActivity);
        View submit = add.findViewById(R.id.add_credit_card_submit);
        // The checks run in a fixed order (name, number, bank, card type, digit count), and each
        // click reports only the first check that fails.
        submit.performClick();
        assertToast("账户名不能为空");
        ((TextView) add.findViewById(R.id.add_credit_card_host_name)).setText("张三");
        submit.performClick();
        assertToast("卡号不能为空");
        TextView number = (TextView) add.findViewById(R.id.add_credit_card_card_number);
        // 17 digits pass the count check, which lets the earlier checks be shown first; the 14
        // digits at 183 are refused.
        number.setText("62220202000056789");
        submit.performClick();
        assertToast("请选择卡属银行");

        add.findViewById(R.id.add_credit_card_select_bank).performClick();
        waitFor("bank list", () -> dialogContent() instanceof ListView);
        ListView banks = (ListView) dialogContent();
        waitFor("banks shown", () -> banks.getChildCount() > 1);
        // The click is at position 1 with id 2, and the bank at position 1 fills the label.
        banks.performItemClick(banks.getChildAt(1), 1, 2);
        assertEquals("中国建设银行", text(add, R.id.add_credit_card_bank_label));
        submit.performClick();
        assertToast("请选择存储卡类型");
        add.findViewById(R.id.add_credit_card_type).performClick();
        // Item 1 of the type dialog is the type that the listed row later shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        number.setText("62220202000056");
        submit.performClick();
        assertToast("银行卡位数不正确");
        number.setText("62220202000056789");
        submit.performClick();
        waitFor("card added", add::isFinishing);
        assertEquals("添加成功", toast());
        // A second card, bound elsewhere, so that the one deleted below is not the last.
        addCard("6222020200001234");
        returnResult(add, cards, started);
        waitFor("card listed", () -> list.getChildCount() == 2);
        // The row's text starts with the back view's unbind label, and the number is masked down
        // to its last four digits.
        assertEquals("解除绑定\n中国建设银行\n信用卡\n张三\n****  ****  ****  \n6789\n", screenText(list.getChildAt(0)));

        // The delete button lies on the back view, so the row must be swiped open before it can be
        // clicked.
        swipeOpen(list, 0);
        list.getChildAt(0).findViewById(R.id.swipe_back).performClick();
        waitFor("card deleted", () -> list.getChildCount() == 1);
        assertEquals("已解除绑定", toast());
        assertTrue(screenText(list), screenText(list).contains("1234") && !screenText(list).contains("6789"));
        // The server confirms that only the card bound through addCard is left.
        assertEquals(1, post("ViewSelfBankCard", "Token=" + token()).optJSONArray("ListBankCard").length());
    }

    @Test
    public void couponsAreListedOrTheEmptyMessageShows() throws Exception {
        loggedInUser();
        Activity coupons = row(wallet(), R.id.my_wallet_coupon);
        ListView list = ((PullToRefreshListView) coupons.findViewById(R.id.coupon_lv)).getRefreshableView();
        // Two coupons, plus the two end rows of the pull-to-refresh list.
        waitFor("coupons", () -> list.getAdapter().getCount() == 2 + 2);
        String shown = screenText(list);
        assertTrue(shown, shown.contains("20.0") && shown.contains("50.0"));

        JSONArray owned = post("U_GetCoupons", "Token=" + token()).getJSONArray("CouponList");
        // Each coupon pays a free order priced at its own value, which uses it up, so none is left
        // when the list is opened again.
        for (int i = 0; i < owned.length(); i++) {
            String order = post("U_AddFreeOrder", "Token=" + token() + "&LawyerId=1&Price="
                    + owned.getJSONObject(i).getDouble("Value")).getString("OrderId");
            post("U_PayFromCouponOnly", "Token=" + token() + "&orderId=" + order
                    + "&couponId=" + owned.getJSONObject(i).getString("CouponId"));
        }
        Activity none = row(wallet(), R.id.my_wallet_coupon);
        // With no coupons, the list screen closes itself and shows the empty message.
        waitFor("empty", none::isFinishing);
        assertEquals("暂无可用的代金券", toast());
    }

    /** Drags the row from right to left across the list, as a finger does, and lets the row settle open. */
    private static void swipeOpen(ListView list, int position) {
        View row = list.getChildAt(position);
        // The drag runs along the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag goes from 90% to 10% of the list width, so it is long enough to cross the open
        // threshold from right to left.
        float[] xs = {list.getWidth() * 0.9f, list.getWidth() * 0.8f, list.getWidth() * 0.1f};
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, xs[2], y, 0));
        // The time lets the row's opening animation finish before its back view is clicked.
        idleFor(1000);
    }

    private static ListView recordList(Activity records) {
        return ((PullToRefreshListView) records.findViewById(R.id.records_lv)).getRefreshableView();
    }

    /** The wallet, opened by the action the "me" tab sends. */
    private static Activity wallet() {
        return launchIntent(new Intent("com.sybetia.dalusi.action.my.wallet"));
    }

    /** Clicks a row of the wallet and opens the screen it starts. */
    private static Activity row(Activity wallet, int id) {
        // Without this, launchNext could return an intent started earlier, such as one from
        // opening the wallet.
        shadowOf(app()).clearNextStartedActivities();
        wallet.findViewById(id).performClick();
        return launchNext();
    }

    /** Sets the wallet password as a user does: the wallet's bar button, its dialog, then the screen it opens. */
    private static void walletPassword(String password) {
        Activity wallet = wallet();
        assertEquals("钱包密码", text(wallet, R.id.action_more));
        wallet.findViewById(R.id.action_more).performClick();
        // The dialog that the bar button raises is answered first, and only then does the edit
        // screen start.
        enterPassword("000000");
        Activity edit = launchNext();
        ((EditText) edit.findViewById(R.id.edit_pay_pwd_login_pwd)).setText("secret1");
        ((EditText) edit.findViewById(R.id.edit_pay_pwd_payment_pwd)).setText(password);
        ((EditText) edit.findViewById(R.id.edit_pay_pwd_confrim_payment_pwd)).setText(password);
        edit.findViewById(R.id.edit_pay_pwd_submit).performClick();
        waitFor("wallet password set", edit::isFinishing);
    }

    private static void addCard(String number) {
        // Binds the card on the server directly, skipping the add-card screen; BankId=1 is the
        // bank that the draw-cash label shows.
        post("AddBankCard", "Token=" + token() + "&AccountName=Zhang&BankId=1&CardNumber=" + number + "&CardTypeId=1");
    }

    /** Opens the card list from the draw-cash screen, clicks the card at that row and hands the choice back. */
    private static void pickCard(Activity withdraw, int position) {
        withdraw.findViewById(R.id.withdraw_card_select).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        Activity select = launchIntent(new Intent(started));
        ListView list = (ListView) select.findViewById(R.id.credit_card_list);
        // Cards load after the screen opens, so the row must exist before it is clicked.
        waitFor("cards", () -> list.getChildCount() > position);
        // The click goes to the front view, which selects the card and finishes the list.
        list.getChildAt(position).findViewById(R.id.credit_card_front).performClick();
        returnResult(select, withdraw, started);
    }

    /** What the dialog shown last holds, or null. */
    private static View dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The content frame's first child is the view the dialog set; the null result lets waitFor
        // poll until a dialog exists.
        return dialog == null ? null : ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Hands the result a finished screen set back to the screen that started it, as Android does. The screen
     * was launched on a copy of the started intent, as launching sets the copy's component.
     */
    private static void returnResult(Activity from, Activity to, Intent started) {
        // A screen that has not finished has no result to hand back yet.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static double balance() {
        try {
            return post("CheckWalletBalance", "Token=" + token()).getDouble("Balance");
        } catch (org.json.JSONException e) {
            // Turns the checked JSON error into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static void assertToast(String expected) {
        // The toast is posted asynchronously, so the clock runs briefly before the toast is read.
        idleFor(10);
        assertEquals(expected, toast());
    }
}
