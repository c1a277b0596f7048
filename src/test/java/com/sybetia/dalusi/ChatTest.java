package com.sybetia.dalusi;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IMessage;
import com.yuntongxun.ecsdk.ECDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Chat with lawyers and customer service, through the IM stand-in and the stub server's cloud. */
public class ChatTest extends AppTestBase {

    private static final String LAWYER = "lawyer0001";
    private static final String LAWYER_NAME = "王建国";

    @Test
    public void conversationListShowsUpdatesAndDeletesAConversation() throws Exception {
        Activity home = homeWithChat();
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        lawyerSays(LAWYER, me(), "您好，我是王律师");
        waitFor("the lawyer's row", () -> row(list, LAWYER_NAME) != null);
        assertEquals("1\n" + LAWYER_NAME + "\n" + timeOf(list, LAWYER_NAME) + "\n您好，我是王律师\n已完成\n删除\n",
                screenText(row(list, LAWYER_NAME)));

        lawyerSays(LAWYER, me(), "合同我看过了");
        waitFor("the row updated", () -> screenText(row(list, LAWYER_NAME)).contains("合同我看过了"));
        assertTrue(screenText(row(list, LAWYER_NAME)).startsWith("2\n"));

        // slide the row left, then tap the delete action it uncovers
        View row = row(list, LAWYER_NAME);
        swipe(list, row, -row.getWidth() / 2f);
        idleFor(500);
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.delete_action).performClick();
        idleFor(100);
        assertNull(row(list, LAWYER_NAME));
        assertNull(IFriendDao.getInstance(app()).isFriendExist(LAWYER));
    }

    @Test
    public void textChatSendsAndReceives() throws Exception {
        Activity home = homeWithChat();
        lawyerSays(LAWYER, me(), "请讲一下您的情况");
        Activity chat = openChat(home, LAWYER_NAME);
        assertTrue(screenText(chat.findViewById(R.id.conversation_timeline_list)).contains("请讲一下您的情况"));

        chat.findViewById(R.id.conversation_send_btn).performClick();
        assertEquals("不可以发送空消息", ShadowToast.getTextOfLatestToast());

        ((TextView) chat.findViewById(R.id.conversation_input)).setText("房东不退押金");
        chat.findViewById(R.id.conversation_send_btn).performClick();
        JSONObject sent = lawyerReceives(LAWYER).get(0);
        assertEquals(me(), sent.getString("from"));
        assertEquals("房东不退押金", sent.getJSONObject("body").getString("message"));
        IMessage stored = IMessageDao.getInstance(app()).getLatestMessage(friend(LAWYER));
        assertEquals("房东不退押金", stored.getMsg());
        waitFor("sent state stored", () -> IMessageDao.getInstance(app()).queryForId(stored.get_id()).getState() == 0);
        assertEquals("", ((TextView) chat.findViewById(R.id.conversation_input)).getText().toString());

        lawyerSays(LAWYER, me(), "请把租房合同发给我");
        waitFor("the reply shown", () -> screenText(chat.findViewById(R.id.conversation_timeline_list))
                .contains("请把租房合同发给我"));
        String shown = screenText(chat.findViewById(R.id.conversation_timeline_list));
        assertTrue(shown, shown.indexOf("房东不退押金") < shown.indexOf("请把租房合同发给我"));
    }

    // ---- helpers ----

    /** A new user logged in, on the home screen (messages tab) with the chat account connected. */
    private static Activity homeWithChat() {
        loggedInUser();
        Activity home = launchIntent(new Intent("com.sybetia.dalusi.home"));
        waitFor("chat login", () -> ECDevice.getECChatManager() != null);
        return home;
    }

    private static String me() {
        return IUserDao.getInstance(app()).getCurrentUser().getUserVoIPAccount();
    }

    private static IFriend friend(String account) {
        return IFriendDao.getInstance(app()).isFriendExist(account);
    }

    /** The conversation row (list child) showing this name, or null. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.item_conversation_list_name);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String timeOf(ListView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.item_conversation_list_time)).getText().toString();
    }

    /** Taps the conversation and follows to the chat screen it opens. */
    private static Activity openChat(Activity home, String name) {
        ListView list = (ListView) home.findViewById(R.id.conversation_list);
        waitFor("the conversation " + name, () -> row(list, name) != null);
        View row = row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Activity chat = launchNext();
        waitFor("chat loaded", () -> ((ListView) chat.findViewById(R.id.conversation_timeline_list)).getAdapter() != null
                && ((ListView) chat.findViewById(R.id.conversation_timeline_list)).getAdapter().getCount() > 0);
        return chat;
    }

    /** A finger put down on the view, moved by dx to the side, and lifted. */
    private static void swipe(View list, View on, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = on.getLeft() + on.getWidth() * 0.8f;
        float y = on.getTop() + on.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Posts a text message to the chat cloud as the given account (a lawyer replying). */
    private static void lawyerSays(String from, String to, String text) throws Exception {
        imPost("send", new JSONObject().put("from", from).put("to", to).put("type", "TXT")
                .put("body", new JSONObject().put("message", text)));
    }

    /** What the lawyer's account gets from the cloud from this user (waits for at least one message). */
    private static List<JSONObject> lawyerReceives(String lawyer) throws Exception {
        String session = imPost("login", new JSONObject().put("account", lawyer).put("pwd", "lawyer-pwd"))
                .getString("session");
        List<JSONObject> mine = new ArrayList<JSONObject>();
        waitFor("the lawyer gets a message", () -> {
            try {
                JSONArray items = imPost("poll", new JSONObject().put("account", lawyer).put("session", session))
                        .getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (me().equals(items.getJSONObject(i).optString("from"))) {
                        mine.add(items.getJSONObject(i));
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !mine.isEmpty();
        });
        return mine;
    }

    private static JSONObject imPost(String route, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort()
                + "/im/" + route).openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        JSONObject answer = new JSONObject(in.next());
        assertEquals(answer.toString(), 200, answer.getInt("status"));
        return answer;
    }
}
