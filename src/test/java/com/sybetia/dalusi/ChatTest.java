/*
 * Robolectric tests of the messaging tab and chat screens, with the other party played over HTTP.
 * imPost sends JSON to /im/ routes on the test server's port with no proxy, so pointing
 * http.proxyPort at a dead port cuts off the app but not the test. Each test begins with
 * homeWithChat(); messages then arrive through lawyerSays or send. Tests read what the app stored
 * through the DAO singletons and what it shows through row() and messageRow(). Outgoing traffic is
 * checked by cloudMail, which logs the receiving account in and polls its mailbox until enough
 * items match.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IGroupDao;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IMessage;
import com.sybetia.dalusi.db.model.IOrder;
import com.sybetia.dalusi.dialogs.PictureSelectorDialog;
import com.sybetia.dalusi.util.ImagePreviewActivity;
import com.yuntongxun.ecsdk.ECDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat with lawyers and customer service, through the IM stand-in and the stub server's chat cloud. The lawyer's
 * side is played by posting to the cloud as the lawyer's account and polling its mailbox.
 */
public class ChatTest extends AppTestBase {

    /**
     * This is the chat account that plays the lawyer. Orders made with LawyerId=1 are the ones its
     * chat treats as this lawyer's, as the order and call tests rely on.
     */
    private static final String LAWYER = "lawyer0001";
    /**
     * This is the display name the conversation list shows for LAWYER; row() and openChat find the
     * lawyer's row by it.
     */
    private static final String LAWYER_NAME = "王建国";

    @Test
    public void conversationListShowsUpdatesAndDeletesAConversation() throws Exception {
        Activity home = homeWithChat();
        // homeWithChat leaves the home screen on its messages tab, so the conversation list is
        // already on screen.
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        lawyerSays(LAWYER, "您好，我是王律师");
        waitFor("the lawyer's row", () -> row(list, LAWYER_NAME) != null);
        // The row's time is read back from the row itself, so the expected text does not depend on
        // the clock.
        String time = ((TextView) row(list, LAWYER_NAME).findViewById(R.id.item_conversation_list_time)).getText().toString();
        // The row text reads, in order: unread count 1, name, time, last message, a status label
        // and the delete action's label.
        assertEquals("1\n" + LAWYER_NAME + "\n" + time + "\n您好，我是王律师\n已完成\n删除\n", screenText(row(list, LAWYER_NAME)));

        lawyerSays(LAWYER, "合同我看过了");
        waitFor("the row updated", () -> screenText(row(list, LAWYER_NAME)).contains("合同我看过了"));
        // A second message replaces the row's last text and raises the unread count to 2.
        assertTrue(screenText(row(list, LAWYER_NAME)).startsWith("2\n"));

        // slide the row left, then tap the delete action it uncovers
        View row = row(list, LAWYER_NAME);
        // Sliding half the row's width to the left uncovers the delete action. A positive scrollX
        // after the 500 ms idle shows the row has slid.
        swipe(list, row, -row.getWidth() / 2f);
        idleFor(500);
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.delete_action).performClick();
        idleFor(100);
        // Deleting removes both the row and the stored friend record.
        assertNull(row(list, LAWYER_NAME));
        assertNull(friend(LAWYER));
    }

    @Test
    public void textChatSendsAndReceives() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "请讲一下您的情况");
        Activity chat = openChat(home, LAWYER_NAME);
        View timeline = chat.findViewById(R.id.conversation_timeline_list);
        assertTrue(screenText(timeline).contains("请讲一下您的情况"));

        chat.findViewById(R.id.conversation_send_btn).performClick();
        // An empty input is refused with a toast before anything is sent.
        assertEquals("不可以发送空消息", toast());

        TextView input = (TextView) chat.findViewById(R.id.conversation_input);
        input.setText("房东不退押金");
        chat.findViewById(R.id.conversation_send_btn).performClick();
        // The input clears as soon as the message is handed over; lawyerReceives then waits for it
        // in the lawyer's mailbox.
        assertEquals("", input.getText().toString());
        JSONObject sent = lawyerReceives().get(0);
        assertEquals("房东不退押金", sent.getJSONObject("body").getString("message"));
        IMessage stored = latest(LAWYER);
        assertEquals("房东不退押金", stored.getMsg());
        // The message is reloaded by its id on each check, so the wait sees the state the database
        // holds now. State 0 marks a sent message and, as later tests show, state 2 a failed one.
        waitFor("stored as sent", () -> IMessageDao.getInstance(app()).queryForId(stored.get_id()).getState() == 0);

        lawyerSays(LAWYER, "请把租房合同发给我");
        waitFor("the reply shown", () -> screenText(timeline).contains("请把租房合同发给我"));
        String shown = screenText(timeline);
        // Both texts sit in one string, so comparing their indexes checks that the sent message
        // appears above the reply.
        assertTrue(shown, shown.indexOf("房东不退押金") < shown.indexOf("请把租房合同发给我"));
    }

    @Test
    public void aChatOpenedFromAnOrderBeforeAnyMessageShowsOnlyItsOwn() throws Exception {
        Activity home = homeWithChat();
        // The order is made and paid through the server so that the user has a paid service with
        // lawyer 1; Status 1 is the wallet payment succeeding.
        String orderId = post("U_AddFreeOrder", "LawyerId=1&Price=100&Token=" + token()).getString("OrderId");
        assertEquals(1, post("U_PayOrderFromWallet", "OrderId=" + orderId + "&Token=" + token()).getInt("Status"));
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabtag_idetails");
        // The idle lets the personal tab's my-orders entry exist before it is clicked.
        idleFor(100);
        home.findViewById(R.id.private_info_my_order).performClick();
        Activity orders = launchNext();
        ListView rows = ((PullToRefreshListView) orders.findViewById(R.id.contentList)).getRefreshableView();
        // The list's adapter wraps the real one with header views, so the count that matters is
        // the wrapped adapter's.
        waitFor("the order listed", () -> ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(1);
        Activity detail = launchNext();
        // The contact button reads 联系律师 only once the order detail has loaded.
        waitFor("the contact button", () -> "联系律师".equals(text(detail, R.id.order_details_push)));
        detail.findViewById(R.id.order_details_push).performClick();
        waitFor("the chat", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity chat = launchNext();
        ListView timeline = (ListView) chat.findViewById(R.id.conversation_timeline_list);
        waitFor("chat loaded", () -> timeline.getAdapter() != null);
        // The chat opens from the order with no message stored, so its timeline is empty.
        assertEquals(0, messagesShown(timeline));

        // another lawyer writes while this chat has no message yet
        lawyerSays("lawyer0002", "我是李律师");
        // The second lawyer's message is stored under its own friend record. After the idle, the
        // open chat still shows nothing, because it takes only this lawyer's messages.
        waitFor("the other lawyer's message stored", () -> friend("lawyer0002") != null && latest("lawyer0002") != null);
        idleFor(100);
        assertEquals(0, messagesShown(timeline));
        lawyerSays(LAWYER, "您的订单我已收到");
        waitFor("the lawyer's message shown", () -> screenText(timeline).contains("您的订单我已收到"));
        // Only this lawyer's message joins the empty timeline, which then shows exactly one.
        assertEquals(1, messagesShown(timeline));
    }

    @Test
    public void olderMessagesLoadOnPullAndAFailedMessageResendsOnTap() throws Exception {
        Activity home = homeWithChat();
        for (int i = 1; i <= 30; i++) {
            lawyerSays(LAWYER, "第" + i + "条");
        }
        // The wait is on the stored count for this friend; all 30 must arrive before the chat is
        // opened.
        waitFor("30 messages stored", () -> friend(LAWYER) != null
                && IMessageDao.getInstance(app()).getMessages(friend(LAWYER)).size() == 30);
        // all 30 are unread, so all show; once read, the chat opens with the latest 25
        Activity first = openChat(home, LAWYER_NAME);
        // The first opening shows all 30 unread messages. The second opening, with them read,
        // shows 25, the amount loaded at first.
        assertEquals(30, messagesShown((ListView) first.findViewById(R.id.conversation_timeline_list)));
        first.onBackPressed();
        Activity chat = openChat(home, LAWYER_NAME);
        ListView timeline = (ListView) chat.findViewById(R.id.conversation_timeline_list);
        assertEquals(25, messagesShown(timeline));

        // scroll to the top and pull the list down
        timeline.setSelection(0);
        // The gesture starts 10 px down the list, which is scrolled to the top. It moves down in
        // ten steps of 60 px, 30 ms apart, to 610 px, then lifts. The pull loads the other 5
        // stored messages: 25 + 5 = 30.
        idleFor(100);
        long t = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, 100, 10 + i * 60, 0));
        }
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 100, 610, 0));
        idleFor(300);
        assertEquals(30, messagesShown(timeline));

        // the chat cloud cannot be reached while the message goes out
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        ((TextView) chat.findViewById(R.id.conversation_input)).setText("您在吗");
        chat.findViewById(R.id.conversation_send_btn).performClick();
        Thread.sleep(300);
        System.setProperty("http.proxyPort", port);
        // State 2 marks the failed send, and the row shows its fail view.
        waitFor("the send failed", () -> latest(LAWYER).getState() == 2);
        assertEquals(View.VISIBLE, messageRow(timeline, m -> "您在吗".equals(m.getMsg())).findViewById(R.id.fail).getVisibility());

        // The wait is for ECDevice to have a chat manager again before the resend is tried.
        waitFor("chat login again", () -> ECDevice.getECChatManager() != null);
        // Tapping the failed message sends it again. The stored count is 31, the 30 received plus
        // this one, so the resend reuses the stored message rather than adding another.
        tapMessage(timeline, m -> "您在吗".equals(m.getMsg()));
        assertEquals("您在吗", lawyerReceives().get(0).getJSONObject("body").getString("message"));
        waitFor("sent", () -> latest(LAWYER).getState() == 0);
        assertEquals(31, IMessageDao.getInstance(app()).getMessages(friend(LAWYER)).size());
        assertEquals(31, messagesShown(timeline));
    }

    @Test
    public void holdToTalkSendsAVoiceMessage() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "可以发语音");
        Activity chat = openChat(home, LAWYER_NAME);
        // The voice button swaps the text input for the hold-to-talk button.
        chat.findViewById(R.id.conversation_voice_btn).performClick();
        TextView hold = (TextView) chat.findViewById(R.id.conversation_realtime_voice_hold_btn);
        assertEquals(View.VISIBLE, hold.getVisibility());

        // the recording is timed by the wall clock
        press(hold, MotionEvent.ACTION_DOWN, 0);
        // A hold of 500 ms is refused as too short.
        Thread.sleep(500);
        press(hold, MotionEvent.ACTION_UP, 0);
        assertEquals("录音时间过短", toast());

        press(hold, MotionEvent.ACTION_DOWN, 0);
        // After a 2100 ms hold, moving 300 px above the down point turns the button to the cancel
        // prompt. Lifting there cancels and restores the button's text.
        Thread.sleep(2100);
        press(hold, MotionEvent.ACTION_MOVE, -300);
        assertEquals("松开手指，取消发送", hold.getText().toString());
        press(hold, MotionEvent.ACTION_UP, -300);
        assertEquals("取消发送", toast());
        assertEquals("按住 说话", hold.getText().toString());

        press(hold, MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(2100);
        // A 20 px move stays in the send zone, so lifting sends the recording.
        press(hold, MotionEvent.ACTION_MOVE, -20);
        assertEquals("松开 发送", hold.getText().toString());
        press(hold, MotionEvent.ACTION_UP, -20);
        JSONObject voice = lawyerReceives().get(0);
        assertEquals("VOICE", voice.getString("type"));
        byte[] recording = download(voice.getJSONObject("body").getString("remoteUrl"));
        // An AMR file opens with the six-byte "#!AMR\n" header. AMR frames last 20 ms and take at
        // least one byte each, so 2100 ms needs 6 + 105 = 111 bytes or more.
        assertEquals("#!AMR\n", new String(recording, 0, 6, StandardCharsets.US_ASCII));
        assertTrue(recording.length >= 6 + 2100 / 20);
        View row = messageRow((ListView) chat.findViewById(R.id.conversation_timeline_list), m -> m.getType() == 2);
        // Type 2 is the voice message. Its row shows the length in whole seconds: 2' for about 2.1
        // s.
        assertEquals("2'", ((TextView) row.findViewById(R.id.item_conversation_timeline_msg)).getText().toString());
        waitFor("sent", () -> latest(LAWYER).getState() == 0);
    }

    @Test
    public void photoAndFileMessagesGoUpToTheLawyer() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "请发材料");
        Activity chat = openChat(home, LAWYER_NAME);
        ListView timeline = (ListView) chat.findViewById(R.id.conversation_timeline_list);

        // a photo from the album, through the picture selector
        chat.findViewById(R.id.conversation_extra_btn).performClick();
        // takePhoto opens a PictureSelectorDialog. Choosing the album closes the dialog and starts
        // an ACTION_PICK intent.
        chat.findViewById(R.id.takePhoto).performClick();
        Dialog selector = ShadowDialog.getLatestDialog();
        assertTrue(selector instanceof PictureSelectorDialog);
        selector.findViewById(R.id.album).performClick();
        assertFalse(selector.isShowing());
        Intent pick = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick's result is handed back by hand with the file URI of a fresh PNG. The app
        // uploads the image and a thumbnail, and both must download with content.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("receipt.png"))));
        JSONObject image = lawyerReceives().get(0);
        assertEquals("IMAGE", image.getString("type"));
        assertTrue(download(image.getJSONObject("body").getString("remoteUrl")).length > 0);
        assertTrue(download(image.getJSONObject("body").getString("thumbnailFileUrl")).length > 0);
        // messageRow fails the test if no type 4 row, the image message, is shown.
        messageRow(timeline, m -> m.getType() == 4);

        // a document, confirmed before it goes
        chat.findViewById(R.id.conversation_extra_btn).performClick();
        // uploadFile starts ACTION_GET_CONTENT. The chosen file is written to the cache directory
        // before its URI is returned.
        chat.findViewById(R.id.uploadFile).performClick();
        Intent get = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        File contract = new File(app().getCacheDir(), "租房合同.pdf");
        // The file holds the 14 bytes of its text, which the confirm dialog shows as 0.02KB.
        Files.write(contract.toPath(), "%PDF-1.4 lease".getBytes(StandardCharsets.US_ASCII));
        shadowOf(chat).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(contract)));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认发送", shadowOf(confirm).getTitle().toString());
        assertEquals("文件名:租房合同.pdf\n文件大小:0.02KB", shadowOf(confirm).getMessage().toString());
        // Only after the positive button is pressed does the file go out, arriving with its name
        // and content intact.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject file = lawyerReceives().get(0);
        assertEquals("FILE", file.getString("type"));
        assertEquals("租房合同.pdf", file.getJSONObject("body").getString("fileName"));
        assertEquals("%PDF-1.4 lease", new String(download(file.getJSONObject("body").getString("remoteUrl")),
                StandardCharsets.US_ASCII));
        // Type 1 is the file message, and its row shows the file name.
        View row = messageRow(timeline, m -> m.getType() == 1);
        assertEquals("租房合同.pdf", ((TextView) row.findViewById(R.id.item_conversation_timeline_msg)).getText().toString());
    }

    @Test
    public void receivedPhotoVoiceAndFileOpen() throws Exception {
        Activity home = homeWithChat();
        // Attachments must be in the chat cloud before the message that points to them; upload
        // returns the URL placed in the body.
        String photo = upload("现场.png", Files.readAllBytes(picture("scene.png").toPath()));
        send(message(LAWYER, me(), "IMAGE", new JSONObject().put("fileName", "现场.png").put("remoteUrl", photo)
                .put("thumbnailFileUrl", photo)));
        // The voice file is the six-byte AMR header followed by 150 filler bytes, 156 in all, and
        // its body's length is that count.
        byte[] amr = new byte[6 + 150];
        Arrays.fill(amr, (byte) 0x7C);
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
        send(message(LAWYER, me(), "VOICE", new JSONObject().put("fileName", "voice.amr").put("remoteUrl", upload("voice.amr", amr))
                .put("length", amr.length)));
        // The file's stated length, 9, is the byte count of its content and is checked on the
        // stored message later.
        send(message(LAWYER, me(), "FILE", new JSONObject().put("fileName", "庭审录像.mp4")
                .put("remoteUrl", upload("庭审录像.mp4", "mp4 video".getBytes(StandardCharsets.US_ASCII))).put("length", 9)));
        // All three arrive while no chat is open, so they are stored before the chat opens.
        waitFor("all three stored", () -> friend(LAWYER) != null
                && IMessageDao.getInstance(app()).getMessages(friend(LAWYER)).size() == 3);
        Activity chat = openChat(home, LAWYER_NAME);
        ListView timeline = (ListView) chat.findViewById(R.id.conversation_timeline_list);

        // Tapping the image starts ImagePreviewActivity with a non-empty local copy and the
        // uploaded URL as remotePath.
        tapMessage(timeline, m -> m.getType() == 4);
        waitFor("the preview", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent preview = shadowOf(app()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(new File(preview.getStringExtra("localUrl")).length() > 0);
        assertEquals(photo, preview.getStringExtra("remotePath"));

        View voice = messageRow(timeline, m -> m.getType() == 2);
        assertEquals("3'", ((TextView) voice.findViewById(R.id.item_conversation_timeline_msg)).getText().toString());
        // Tapping the voice row plays it, which shows as the row's running AnimationDrawable.
        tapMessage(timeline, m -> m.getType() == 2);
        idleFor(100);
        ImageView wave = (ImageView) messageRow(timeline, m -> m.getType() == 2)
                .findViewById(R.id.item_conversation_timeline_from_image);
        assertTrue(((AnimationDrawable) wave.getDrawable()).isRunning());

        // Tapping the file downloads it, toasts where it was saved and asks whether to open it.
        // The stored message keeps the length 9.
        tapMessage(timeline, m -> m.getType() == 1);
        waitFor("the file fetched", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "要打开文件吗？".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(toast().startsWith("文件保存在:"));
        assertEquals(9, IMessageDao.getInstance(app()).getMessages(friend(LAWYER)).stream()
                .filter(m -> m.getType() == 1).findFirst().get().getLength());
        // Opening the file starts ACTION_VIEW typed video/mp4, matching the .mp4 name. Its data is
        // the downloaded copy, whose bytes equal the upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("mp4 video", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
                StandardCharsets.US_ASCII));
    }

    @Test
    public void aMessagesTextIsCopied() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "案号（2016）京0105民初123号");
        Activity chat = openChat(home, LAWYER_NAME);
        messageRow((ListView) chat.findViewById(R.id.conversation_timeline_list), m -> m.getType() == 3)
                .findViewById(R.id.item_conversation_timeline_msg).performLongClick();
        // The long click shows a PopupMenu. Its listener is called directly with the copy item,
        // and the clipboard then holds the message's exact text.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.copy));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("案号（2016）京0105民初123号", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void payingTheLawyerInChatSendsThePaidOrder() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "咨询费请在这里支付");
        Activity chat = openChat(home, LAWYER_NAME);
        // The test waits until the friend record gains its id, the sign that the lawyer's profile
        // has loaded, before paying.
        waitFor("the lawyer's profile", () -> friend(LAWYER).getFriendId() != null);

        chat.findViewById(R.id.conversation_extra_btn).performClick();
        chat.findViewById(R.id.confirmPay).performClick();
        // With the wheels untouched, confirming the amount is refused with a toast that it must
        // exceed 1元.
        Dialog amount = ShadowDialog.getLatestDialog();
        amount.findViewById(R.id.tv_confirm).performClick();
        assertEquals("支付金额必须大于1元", toast());

        chat.findViewById(R.id.conversation_extra_btn).performClick();
        chat.findViewById(R.id.confirmPay).performClick();
        // After the refusal, the same dialog shows again when the pay button is used.
        assertTrue(amount.isShowing());
        // Two rows on scroller_hyaku and five on scroller_ten set the label to 200.5元.
        turnWheel(amount.findViewById(R.id.scroller_hyaku), 2);
        turnWheel(amount.findViewById(R.id.scroller_ten), 5);
        assertEquals("200.5元", ((TextView) amount.findViewById(R.id.label)).getText().toString());
        amount.findViewById(R.id.tv_confirm).performClick();
        waitFor("the payment screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // The intent is peeked rather than taken, so it can be kept for receiveResult before
        // launchNext takes it.
        Intent payIntent = shadowOf(app()).peekNextStartedActivity();
        Activity pay = launchNext();
        assertEquals("200.50", ((TextView) pay.findViewById(R.id.pay_confirm_price)).getText().toString());

        // paid from the wallet (300 yuan for a new user)
        pay.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // Handing the payment's RESULT_OK to the chat makes the chat send the lawyer a message
        // carrying the paid order.
        shadowOf(chat).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        JSONObject paid = lawyerReceives().get(0);
        assertEquals("已支付200.50元", paid.getJSONObject("body").getString("message"));
        // userData is a JSON string. Its PayOrderInfo carries the price 200.5 and the same OrderId
        // as the IOrder in the payment intent's entity extra.
        JSONObject order = new JSONObject(paid.getString("userData")).getJSONObject("PayOrderInfo");
        assertEquals(200.5, order.getDouble("Price"), 0);
        assertEquals(((IOrder) payIntent.getParcelableExtra("entity")).getOrderId(), order.getString("OrderId"));
        View row = messageRow((ListView) chat.findViewById(R.id.conversation_timeline_list), m -> m.getOrder() != null);
        // getOrder() is set on the order message, whose row shows the price to two decimals.
        assertEquals("￥200.50", ((TextView) row.findViewById(R.id.item_conversation_timeline_msg)).getText().toString());
    }

    @Test
    public void aPaidOrderThatCannotGoOutShowsItFailed() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "咨询费请在这里支付");
        Activity chat = openChat(home, LAWYER_NAME);
        waitFor("the lawyer's profile", () -> friend(LAWYER).getFriendId() != null);
        chat.findViewById(R.id.conversation_extra_btn).performClick();
        chat.findViewById(R.id.confirmPay).performClick();
        Dialog amount = ShadowDialog.getLatestDialog();
        // One row on the hundreds wheel asks for 100元, paid from the wallet as in the test above.
        turnWheel(amount.findViewById(R.id.scroller_hyaku), 1);
        amount.findViewById(R.id.tv_confirm).performClick();
        waitFor("the payment screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent payIntent = shadowOf(app()).peekNextStartedActivity();
        Activity pay = launchNext();
        pay.findViewById(R.id.pay_confirm_submit).performClick();
        waitFor("paid", pay::isFinishing);

        // the chat cloud cannot be reached while the paid order goes out
        String port = System.getProperty("http.proxyPort");
        // The finally block restores the port even if the wait fails, so later tests still reach
        // the network.
        System.setProperty("http.proxyPort", "1");
        try {
            shadowOf(chat).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
            waitFor("the send failed", () -> latest(LAWYER).getState() == 2);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        View row = messageRow((ListView) chat.findViewById(R.id.conversation_timeline_list), m -> m.getOrder() != null);
        // The order row's state view becomes visible once the send has failed.
        assertEquals(View.VISIBLE, row.findViewById(R.id.state).getVisibility());
    }

    @Test
    public void anOrderTheLawyerSendsInChatOpensItsPayment() throws Exception {
        Activity home = homeWithChat();
        // The order is made on the server first, so the lawyer's message can carry its real
        // OrderId and the payment screen can show its OrderNum.
        JSONObject order = post("U_AddPrivateLawyerOrder", "LawyerId=1&Type=1&Token=" + token());
        // user data that holds no order leaves a plain message
        send(message(LAWYER, me(), "TXT", new JSONObject().put("message", "服务费包含三次面谈"))
                .put("userData", new JSONObject().put("PayOrderType", 1).toString()));
        // With PayOrderInfo present, the message becomes an order, shown as ￥2000.00 from Price
        // 2000.
        send(message(LAWYER, me(), "TXT", new JSONObject().put("message", "请支付私人律师服务费"))
                .put("userData", new JSONObject().put("PayOrderType", 1).put("PayOrderInfo",
                        new JSONObject().put("Price", 2000).put("OrderId", order.getString("OrderId"))).toString()));
        // Both messages arrive before the chat opens, so openChat finds them stored.
        waitFor("both stored", () -> friend(LAWYER) != null
                && IMessageDao.getInstance(app()).getMessages(friend(LAWYER)).size() == 2);
        Activity chat = openChat(home, LAWYER_NAME);
        ListView timeline = (ListView) chat.findViewById(R.id.conversation_timeline_list);
        View row = messageRow(timeline, m -> m.getOrder() != null);
        assertEquals("￥2000.00", ((TextView) row.findViewById(R.id.item_conversation_timeline_msg)).getText().toString());
        // The plain row is matched by its text and by having no order, as the message without
        // PayOrderInfo must.
        View plain = messageRow(timeline, m -> "服务费包含三次面谈".equals(m.getMsg()) && m.getOrder() == null);
        assertEquals("服务费包含三次面谈", ((TextView) plain.findViewById(R.id.item_conversation_timeline_msg)).getText().toString());

        // Tapping the order row opens the payment screen for that order, with 2000.00 to pay.
        tapMessage(timeline, m -> m.getOrder() != null);
        waitFor("the payment screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity pay = launchNext();
        assertEquals(order.getString("OrderNum"), ((TextView) pay.findViewById(R.id.pay_confirm_order_number)).getText().toString());
        assertEquals("2000.00", ((TextView) pay.findViewById(R.id.pay_confirm_price)).getText().toString());
    }

    @Test
    public void callingTheLawyerNeedsAServiceInProgress() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "有事可以电话联系");
        Activity chat = openChat(home, LAWYER_NAME);
        waitFor("the lawyer's profile", () -> friend(LAWYER).getFriendId() != null);
        chat.findViewById(R.id.conversation_extra_btn).performClick();
        // Without a paid service with this lawyer, the call button only toasts and starts nothing.
        chat.findViewById(R.id.call).performClick();
        waitFor("refused", () -> "请购买更高级服务获取电话服务..".equals(toast()));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // the user pays for a service with this lawyer
        String orderId = post("U_AddFreeOrder", "LawyerId=1&Price=100&Token=" + token()).getString("OrderId");
        // Once the server holds a paid order of 100 with lawyer 1, the same button starts
        // ACTION_CALL with the lawyer's tel: URI.
        assertEquals(1, post("U_PayOrderFromWallet", "OrderId=" + orderId + "&Token=" + token()).getInt("Status"));
        chat.findViewById(R.id.conversation_extra_btn).performClick();
        chat.findViewById(R.id.call).performClick();
        waitFor("the call", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13910020001", call.getDataString());
    }

    @Test
    public void customerServiceJoinsAGroupAndTheUserLeavesIt() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "需要的话可以请客服协助");
        Activity chat = openChat(home, LAWYER_NAME);
        // In a one-to-one chat, action_more is the customer-service button. Tapping it creates a
        // group with the lawyer and the desk account and opens that group.
        TextView service = (TextView) chat.findViewById(R.id.action_more);
        assertEquals("客服", service.getText().toString());
        service.performClick();
        waitFor("the group chat", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity group = launchNext();
        // The only stored group is the new one, and its VoIP account is the group id the cloud's
        // items carry.
        String groupId = IGroupDao.getInstance(app()).getAllGroups().get(0).getGroupVoIPAccount();
        // The desk's account comes from the default shared preferences under key_user_desk_voip.
        String desk = PreferenceManager.getDefaultSharedPreferences(app()).getString("key_user_desk_voip", null);
        String name = ((TextView) group.findViewById(R.id.action_title)).getText().toString();
        // The group's title joins the members' names with 、 and ends with the lawyer's name.
        assertTrue(name, name.endsWith("、" + LAWYER_NAME));
        // The lawyer and the desk each get an INVITE first, then the user's message announcing the
        // group. The group id may appear in an item's groupId or in its to.
        for (String member : new String[]{LAWYER, desk}) {
            List<JSONObject> got = cloudMail(member, m -> groupId.equals(m.optString("groupId"))
                    || groupId.equals(m.optString("to")), 2);
            assertEquals("INVITE", got.get(0).getString("type"));
            assertEquals(me(), got.get(1).getString("from"));
            assertTrue(got.get(1).getJSONObject("body").getString("message").contains("创建客服讨论组"));
        }
        // The desk writes into the group the same way any account would, by sending to the group
        // id.
        send(message(desk, groupId, "TXT", new JSONObject().put("message", "客服已加入，请问有什么问题")));
        waitFor("the desk's message in the group", () -> screenText(group.findViewById(R.id.conversation_timeline_list))
                .contains("客服已加入，请问有什么问题"));
        group.findViewById(R.id.conversation_extra_btn).performClick();
        // In a group, the extras' confirmPay button only gives the 群组不可拨打电话 toast.
        group.findViewById(R.id.confirmPay).performClick();
        assertEquals("群组不可拨打电话", toast());

        TextView quit = (TextView) group.findViewById(R.id.action_more);
        assertEquals("退出", quit.getText().toString());
        // Quitting finishes the screen and sends the lawyer a QUIT notice. It also removes the
        // stored group, and the group's row leaves the list.
        quit.performClick();
        waitFor("left", group::isFinishing);
        assertEquals("QUIT", cloudMail(LAWYER, m -> groupId.equals(m.optString("groupId")), 1).get(0).getString("type"));
        assertTrue(IGroupDao.getInstance(app()).getAllGroups().isEmpty());
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        waitFor("the group gone from the list", () -> row(list, name) == null);
    }

    @Test
    public void theGroupOpensInTheChatScreenOnTopAndTakesAPhoto() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, "需要的话可以请客服协助");
        Activity chat = openChat(home, LAWYER_NAME);
        chat.findViewById(R.id.action_more).performClick();
        waitFor("the group chat", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // the chat screen is on top and opens single-top, so Android hands it the group's intent
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(chat, shadowOf(app()).getNextStartedActivity());
        // The button reading 退出 shows that the chat screen now holds the group.
        assertEquals("退出", ((TextView) chat.findViewById(R.id.action_more)).getText().toString());

        chat.findViewById(R.id.conversation_extra_btn).performClick();
        // The picture selector must still open, and stay shown, in a group reached this way.
        chat.findViewById(R.id.takePhoto).performClick();
        Dialog selector = ShadowDialog.getLatestDialog();
        assertTrue(selector instanceof PictureSelectorDialog);
        assertTrue(selector.isShowing());
    }

    @Test
    public void groupsTheLawyerOpensListTheOneWithTheNewestMessageFirst() throws Exception {
        Activity home = homeWithChat();
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        // The lawyer's session is required by the group routes.
        String session = lawyerSession();
        // The first group gets no message. The second gets one and is then deleted on the cloud
        // before the app asks for its details.
        lawyerOpensGroup(session, "合同审查");
        String hearing = lawyerOpensGroup(session, "庭前准备");
        send(message(LAWYER, hearing, "TXT", new JSONObject().put("message", "开庭时间已定")));
        // the lawyer dissolves the second group before the app asks for its details
        imPost("group/delete", new JSONObject().put("account", LAWYER).put("session", session).put("groupId", hearing));
        waitFor("both groups listed", () -> row(list, "合同审查") != null && row(list, "庭前准备") != null
                && screenText(row(list, "庭前准备")).contains("开庭时间已定"));
        // The sleep gives the app's background requests wall-clock time, and idleFor(0) then runs
        // what they posted.
        Thread.sleep(300);
        idleFor(0);
        // The group with no message shows 暂无消息 where the time would go.
        assertEquals("暂无消息", ((TextView) row(list, "合同审查").findViewById(R.id.item_conversation_list_time)).getText().toString());
        // The group with the newer message is listed above the other, at a lower position.
        assertTrue(list.getPositionForView(row(list, "庭前准备")) < list.getPositionForView(row(list, "合同审查")));
    }

    @Test
    public void aGroupChatOpenedFromItsNotificationIsAllRead() throws Exception {
        Activity home = homeWithChat();
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        String groupId = lawyerOpensGroup(lawyerSession(), "合同审查");
        waitFor("the group listed", () -> row(list, "合同审查") != null);

        // the app goes to the background, and the lawyer writes more than the chat screen first loads
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED for the app's own process makes it count as in the background, the
        // state in which these tests expect a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // 26 messages plus a final one make 27 unread, more than the 25 the chat screen loads
        // first.
        for (int i = 1; i <= 26; i++) {
            send(message(LAWYER, groupId, "TXT", new JSONObject().put("message", "第" + i + "条修改意见")));
        }
        send(message(LAWYER, groupId, "TXT", new JSONObject().put("message", "请确认修改")));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The unread count lives on the stored group, and the wait also needs the notification to
        // be posted.
        waitFor("a notification", () -> IGroupDao.getInstance(app()).getGroup(groupId).getUnreadNum() == 27
                && !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("请确认修改", shadowOf(notification).getContentText().toString());

        // The notification's content intent is launched as saved, the way tapping it would launch
        // it.
        Activity chat = launchIntent(shadowOf(notification.contentIntent).getSavedIntent());
        ListView timeline = (ListView) chat.findViewById(R.id.conversation_timeline_list);
        waitFor("the chat", () -> timeline.getAdapter() != null && messagesShown(timeline) > 0);
        messageRow(timeline, m -> "请确认修改".equals(m.getMsg()));
        // The last message must be reachable in the timeline, and opening the chat resets the
        // group's unread count to 0.
        assertEquals(0, IGroupDao.getInstance(app()).getGroup(groupId).getUnreadNum());
    }

    @Test
    public void messagesWhileTheChatIsClosedAreStoredCountedAndNotified() throws Exception {
        Activity home = homeWithChat();
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        // A message from an account that is not yet a friend creates the friend record, here with
        // id "2", one unread message and a conversation row.
        lawyerSays("lawyer0002", "我是李律师，您的案子我来跟进");
        waitFor("the new sender's conversation", () -> row(list, "李慧敏") != null);
        assertEquals("2", friend("lawyer0002").getFriendId());
        assertEquals(1, friend("lawyer0002").getUnreadNum());
        assertFalse(latest("lawyer0002").isRead());
        assertTrue(screenText(row(list, "李慧敏")).startsWith("1\n李慧敏\n"));
        // the messages tab counts the desk's greeting and the lawyer's message
        assertEquals("消息\n2\n", screenText((View) home.findViewById(R.id.home_tab_item_label).getParent().getParent()));
        // While the app is in the foreground, no notification is posted.
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // the app goes to the background
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // more messages than the chat screen first loads
        for (int i = 1; i <= 26; i++) {
            // 26 messages plus the final one make 27 more on top of the first: 28 unread.
            lawyerSays("lawyer0002", "材料清单第" + i + "项");
        }
        lawyerSays("lawyer0002", "明天上午来所里面谈");
        waitFor("a notification", () -> friend("lawyer0002").getUnreadNum() == 28
                && !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's title is the sender's name, and its text is the last message.
        assertEquals("李慧敏", shadowOf(notification).getContentTitle().toString());
        assertEquals("明天上午来所里面谈", shadowOf(notification).getContentText().toString());
        Activity chat = launchIntent(shadowOf(notification.contentIntent).getSavedIntent());
        ListView timeline = (ListView) chat.findViewById(R.id.conversation_timeline_list);
        waitFor("the chat", () -> timeline.getAdapter() != null && messagesShown(timeline) > 0);
        messageRow(timeline, m -> "明天上午来所里面谈".equals(m.getMsg()));
        // Opening from the notification marks every message read.
        assertEquals(0, friend("lawyer0002").getUnreadNum());
    }

    // ---- the user's side ----

    /** A new user logged in, on the home screen (messages tab) with the chat account connected. */
    private static Activity homeWithChat() {
        // loggedInUser makes a new user, and the home action opens the home screen. The wait is
        // for ECDevice's chat manager, the sign that the chat account is connected.
        loggedInUser();
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        waitFor("chat login", () -> ECDevice.getECChatManager() != null);
        return home;
    }

    private static String me() {
        // This is the user's chat account: the to of messages sent to the user and the from of
        // what the user sends.
        return IUserDao.getInstance(app()).getCurrentUser().getUserVoIPAccount();
    }

    private static IFriend friend(String account) {
        // isFriendExist returns the friend record or null, which several waits test.
        return IFriendDao.getInstance(app()).isFriendExist(account);
    }

    /** The last message stored with this account. */
    private static IMessage latest(String account) {
        // This is the latest stored message for this friend; callers make sure the friend exists
        // first.
        return IMessageDao.getInstance(app()).getLatestMessage(friend(account));
    }

    /** The conversation row (list child) showing this name, or null. */
    private static View row(ListView list, String name) {
        // Only rows on screen are searched, so a row scrolled out of view counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.item_conversation_list_name);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the conversation and follows to the chat screen it opens. */
    private static Activity openChat(Activity home, String name) {
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        // The row can appear some time after the message arrives, so it is awaited. The click
        // passes its adapter position and item id, as a real tap would.
        waitFor("the conversation " + name, () -> row(list, name) != null);
        View row = row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Activity chat = launchNext();
        ListView timeline = (ListView) chat.findViewById(R.id.conversation_timeline_list);
        // Waiting for at least one shown message means openChat needs a conversation that already
        // has a message.
        waitFor("chat loaded", () -> timeline.getAdapter() != null && messagesShown(timeline) > 0);
        return chat;
    }

    /** Messages in the chat list (without its refresh header and load-more footer). */
    private static int messagesShown(ListView timeline) {
        // The pull-to-refresh header and load-more footer count in the adapter but are not
        // messages.
        return timeline.getAdapter().getCount() - timeline.getHeaderViewsCount() - timeline.getFooterViewsCount();
    }

    /** The chat row of the first message that matches, scrolled into view. */
    private static View messageRow(ListView timeline, Predicate<IMessage> which) {
        // Only IMessage items are tested, so headers and footers are passed over. setSelection
        // scrolls the match into view; after the idle, its child index is its position minus the
        // first visible position.
        for (int p = 0; p < timeline.getAdapter().getCount(); p++) {
            Object item = timeline.getAdapter().getItem(p);
            if (item instanceof IMessage && which.test((IMessage) item)) {
                timeline.setSelection(p);
                idleFor(100);
                return timeline.getChildAt(p - timeline.getFirstVisiblePosition());
            }
        }
        // messageRow doubles as an assertion that the message is shown.
        throw new AssertionError("no such message shown");
    }

    private static void tapMessage(ListView timeline, Predicate<IMessage> which) {
        View row = messageRow(timeline, which);
        // The position is read back from the row, so header views before it are counted the way
        // the list counts them.
        int position = timeline.getPositionForView(row);
        timeline.performItemClick(row, position, timeline.getItemIdAtPosition(position));
    }

    /** A finger put down on the row, moved by dx to the side, and lifted. */
    private static void swipe(View list, View row, float dx) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at 80% of the row's width, halfway down, and moves dx in five equal
        // steps 20 ms apart. For example, dx -200 moves 40 px a step.
        float x = row.getLeft() + row.getWidth() * 0.8f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** A finger on the hold-to-talk button, dy above or below where it went down. */
    private static void press(View button, int action, float dy) {
        long t = SystemClock.uptimeMillis();
        // This sends a single event at the button's centre, dy pixels off vertically; a negative
        // dy is above, as with -300 in the cancel case.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, button.getWidth() / 2f, button.getHeight() / 2f + dy, 0));
    }

    /** Drags the number wheel up by the given rows and lets go. */
    private static void turnWheel(View wheel, int rows) {
        // The idle lets the dialog lay the wheel out. A row is a fifth of the wheel's height, and
        // the assertion fails if the wheel has no size.
        idleFor(100);
        float row = wheel.getHeight() / 5f;
        assertTrue(row > 0);
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - rows * row, 0));
        // The drag moves up by the given rows in one step and ends with ACTION_CANCEL at that
        // point; the 300 ms idle lets the wheel settle.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_CANCEL, x, y - rows * row, 0));
        idleFor(300);
    }

    /** A picture, saved as a PNG file. */
    private static File picture(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        // This makes a 640 by 480 picture of one colour; PNG is lossless, so the quality of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    // ---- the other side, through the chat cloud ----

    /** A message as another account's app makes it. */
    private static JSONObject message(String from, String to, String type, JSONObject body) throws Exception {
        // to is either an account or a group id. body holds the type's own fields, such as message
        // for TXT or remoteUrl for files.
        return new JSONObject().put("from", from).put("to", to).put("type", type).put("body", body);
    }

    /** Posts the message to the chat cloud, as the sender's app does. */
    private static void send(JSONObject message) throws Exception {
        imPost("send", message);
    }

    /** The lawyer (or any account) writes to the user. */
    private static void lawyerSays(String from, String text) throws Exception {
        // This sends a TXT message to me() from any account, not only LAWYER.
        send(message(from, me(), "TXT", new JSONObject().put("message", text)));
    }

    /** Logs lawyer0001 in to the chat cloud, as the lawyer's app does; returns the session. */
    private static String lawyerSession() throws Exception {
        // login returns the session that the group routes require.
        return imPost("login", new JSONObject().put("account", LAWYER).put("pwd", "lawyer-pwd")).getString("session");
    }

    /** lawyer0001 opens a group and brings the user in; returns the group's id. */
    private static String lawyerOpensGroup(String session, String name) throws Exception {
        // The group is created under the lawyer's session, and then the user is invited, so the
        // app learns of the group through the invitation.
        String groupId = imPost("group/create", new JSONObject().put("account", LAWYER).put("session", session)
                .put("group", new JSONObject().put("name", name))).getJSONObject("group").getString("groupId");
        imPost("group/invite", new JSONObject().put("account", LAWYER).put("session", session).put("groupId", groupId)
                .put("members", new JSONArray().put(me())));
        return groupId;
    }

    /** The messages lawyer0001 gets from this user (waits for at least one). */
    private static List<JSONObject> lawyerReceives() throws Exception {
        // Only messages from this user are kept. At least one must arrive, and the first in the
        // list is the earliest one matched.
        return cloudMail(LAWYER, m -> me().equals(m.optString("from")), 1);
    }

    /** The messages and notices the cloud holds for the account that match; waits until count have come. */
    private static List<JSONObject> cloudMail(String account, Predicate<JSONObject> which, int count) throws Exception {
        // The account logs in afresh on each call. The condition polls its mailbox and adds each
        // matching item to got, returning true once count items have gathered, so got can hold
        // more than count.
        String session = imPost("login", new JSONObject().put("account", account).put("pwd", "lawyer-pwd"))
                .getString("session");
        List<JSONObject> got = new ArrayList<JSONObject>();
        waitFor(account + " gets " + count, () -> {
            try {
                JSONArray items = imPost("poll", new JSONObject().put("account", account).put("session", session))
                        .getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (which.test(items.getJSONObject(i))) {
                        got.add(items.getJSONObject(i));
                    }
                }
            } catch (Exception e) {
                // A checked exception from the lambda is rethrown as an AssertionError.
                throw new AssertionError(e);
            }
            return got.size() >= count;
        });
        return got;
    }

    /** Puts a file in the chat cloud, as the lawyer's app does; returns its URL. */
    private static String upload(String name, byte[] bytes) throws Exception {
        // The name is URL-encoded because these names hold Chinese characters, and the raw bytes
        // form the request body. The answer's url is what messages carry.
        HttpURLConnection connection = cloud("upload?name=" + URLEncoder.encode(name, "UTF-8"));
        connection.getOutputStream().write(bytes);
        return new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8)).getString("url");
    }

    private static JSONObject imPost(String route, JSONObject body) throws Exception {
        HttpURLConnection connection = cloud(route);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8));
        // The answer's own status field must be 200; on failure, the whole answer becomes the
        // assertion's message.
        assertEquals(answer.toString(), 200, answer.getInt("status"));
        return answer;
    }

    private static HttpURLConnection cloud(String route) throws Exception {
        // Proxy.NO_PROXY on the loopback address keeps the test's calls working while a test
        // points http.proxyPort at port 1. setDoOutput makes writing the body send the request as
        // a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort() + "/im/"
                + route).openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        return connection;
    }

    /** The bytes of a file in the chat cloud. */
    private static byte[] download(String url) throws Exception {
        // Downloads also bypass the proxy, so the proxy port does not affect them either.
        return readAll(new URL(url).openConnection(Proxy.NO_PROXY).getInputStream());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop; the stream is then
        // closed.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
