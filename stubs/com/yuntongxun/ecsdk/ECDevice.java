// Stand-in for the Yuntongxun IM SDK's ECDevice: initialisation, login and logout of the chat account, and the
// delivery of incoming messages and group notices. The cloud is the stub server's /im/ routes (stubserver.ImCloud),
// reached at the device's proxy setting http.proxyHost:http.proxyPort (127.0.0.1:8080 when unset). After a login a
// background thread polls the cloud every second and hands what it gets to the app on the main thread.
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;
import com.yuntongxun.ecsdk.im.group.ECInviterMsg;
import com.yuntongxun.ecsdk.im.group.ECProposerMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ECDevice {

    public enum ECConnectState {
        CONNECT_SUCCESS, CONNECT_FAILED, CONNECTING
    }

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    /** This stand-in's code for a cloud that cannot be reached (or no login to act for). */
    static final int ERROR_NETWORK = 170001;
    /** The cloud's code for a login that a later login from this device replaced. */
    private static final int REPLACED = 175005;
    /** This device, which the cloud tells apart from the account's other devices. */
    private static final String DEVICE = UUID.randomUUID().toString();
    private static final int POLL_INTERVAL_MS = 1000;

    /** One worker runs the SDK's requests to the cloud in the order they are made. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ECDevice-worker");
        thread.setDaemon(true);
        return thread;
    });

    private static boolean initialized;
    private static volatile String account;
    private static volatile String session;
    private static ECChatManager chatManager;
    private static ECGroupManager groupManager;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initial(Context context, final InitListener listener) {
        if (context == null) {
            runOnMain(() -> listener.onError(new IllegalArgumentException("ECDevice.initial needs a context")));
            return;
        }
        initialized = true;
        runOnMain(listener::onInitialized);
    }

    public static void unInitial() {
        session = null;
        account = null;
        chatManager = null;
        groupManager = null;
        initialized = false;
    }

    /** The chat manager of the current login, null when no account is logged in. */
    public static ECChatManager getECChatManager() {
        return session == null ? null : chatManager;
    }

    public static ECGroupManager getECGroupManager() {
        return session == null ? null : groupManager;
    }

    /**
     * Logs the account in (the cloud ends any other login of it, which then hears 175004; this device's own earlier login
     * is replaced, silently). The connect listener hears CONNECTING, then CONNECT_SUCCESS or CONNECT_FAILED; after a
     * success, polling for incoming messages starts.
     */
    public static void login(final ECInitParams params) {
        final OnECDeviceConnectListener listener = params.connectListener;
        if (listener != null) {
            runOnMain(() -> listener.onConnectState(ECConnectState.CONNECTING, new ECError(200, "")));
        }
        JsonObject request = new JsonObject();
        request.addProperty("account", params.userid);
        request.addProperty("pwd", params.pwd);
        request.addProperty("device", DEVICE);
        request("login", request, (error, response) -> {
            if (error.errorCode == 200) {
                account = params.userid;
                session = response.get("session").getAsString();
                chatManager = new ECChatManager();
                groupManager = new ECGroupManager();
                if (listener != null) {
                    listener.onConnectState(ECConnectState.CONNECT_SUCCESS, error);
                }
                startPolling(session, params);
            } else {
                session = null;
                if (listener != null) {
                    listener.onConnectState(ECConnectState.CONNECT_FAILED, error);
                }
            }
        });
    }

    public static void logout(final OnLogoutListener listener) {
        JsonObject request = signed();
        session = null;
        request("logout", request, (error, response) -> listener.onLogout());
    }

    private static void startPolling(final String mine, final ECInitParams params) {
        Thread poller = new Thread(() -> {
            boolean first = true;
            while (mine.equals(session)) {
                JsonObject request = new JsonObject();
                request.addProperty("account", params.userid);
                request.addProperty("session", mine);
                ECError error;
                try {
                    JsonObject response = post("poll", request);
                    error = result(response);
                    if (error.errorCode == 200) {
                        final JsonArray items = response.getAsJsonArray("items");
                        final boolean offline = first;
                        runOnMain(() -> {
                            if (mine.equals(session)) {
                                deliver(items, offline, params.chatReceiveListener);
                            }
                        });
                        first = false;
                        Thread.sleep(POLL_INTERVAL_MS);
                        continue;
                    }
                } catch (IOException e) {
                    error = new ECError(ERROR_NETWORK, String.valueOf(e));
                } catch (InterruptedException e) {
                    return;
                }
                if (error.errorCode != REPLACED) {
                    lost(mine, error, params.connectListener);
                }
                return;
            }
        }, "ECDevice-poll");
        poller.setDaemon(true);
        poller.start();
    }

    /** The login `mine` was ended by the cloud (175004: the account logged in elsewhere) or the cloud is gone. */
    private static void lost(final String mine, final ECError error, final OnECDeviceConnectListener listener) {
        runOnMain(() -> {
            if (mine.equals(session)) {
                session = null;
                if (listener != null) {
                    listener.onConnectState(ECConnectState.CONNECT_FAILED, error);
                }
            }
        });
    }

    /**
     * Hands the polled items to the listener in their order. Messages of the first poll after a login were waiting
     * while the account was away: they go through the offline callbacks.
     */
    private static void deliver(JsonArray items, boolean offline, OnChatReceiveListener listener) {
        if (listener == null) {
            return;
        }
        List<ECMessage> waiting = new ArrayList<ECMessage>();
        for (JsonElement item : items) {
            JsonObject json = item.getAsJsonObject();
            if ("notice".equals(ECMessage.string(json, "kind"))) {
                listener.OnReceiveGroupNoticeMessage(notice(json));
                continue;
            }
            ECMessage message = ECMessage.fromJson(json);
            message.setDirection(ECMessage.Direction.RECEIVE);
            String to = message.getTo();
            message.setSessionId(to != null && to.startsWith("g") ? to : message.getForm());
            if (offline) {
                waiting.add(message);
            } else {
                listener.OnReceivedMessage(message);
            }
        }
        if (!waiting.isEmpty()) {
            listener.onOfflineMessageCount(waiting.size());
            int wanted = listener.onGetOfflineMessage();
            if (wanted >= 0 && wanted < waiting.size()) {
                waiting = waiting.subList(waiting.size() - wanted, waiting.size());
            }
            listener.onReceiveOfflineMessage(waiting);
            listener.onReceiveOfflineMessageCompletion();
        }
    }

    private static ECGroupNoticeMessage notice(JsonObject json) {
        ECGroupNoticeMessage.ECGroupMessageType type =
                ECGroupNoticeMessage.ECGroupMessageType.valueOf(json.get("type").getAsString());
        Class<? extends ECGroupNoticeMessage> cls = ECGroupNoticeMessage.class;
        if (type == ECGroupNoticeMessage.ECGroupMessageType.INVITE) {
            cls = ECInviterMsg.class;
        } else if (type == ECGroupNoticeMessage.ECGroupMessageType.PROPOSE) {
            cls = ECProposerMsg.class;
        }
        return ECMessage.GSON.fromJson(json, cls);
    }

    static String account() {
        return account;
    }

    /** A request body carrying the current login, which the cloud checks. */
    static JsonObject signed() {
        JsonObject json = new JsonObject();
        json.addProperty("account", account);
        json.addProperty("session", session);
        return json;
    }

    interface Reply {
        void onReply(ECError error, JsonObject response);
    }

    /** Posts the body to the cloud route on the worker, then gives the outcome to reply on the main thread. */
    static void request(final String route, final JsonObject body, final Reply reply) {
        WORKER.execute(() -> {
            JsonObject response = null;
            ECError error;
            try {
                response = post(route, body);
                error = result(response);
            } catch (IOException e) {
                error = new ECError(ERROR_NETWORK, String.valueOf(e));
            }
            final JsonObject answer = response;
            final ECError outcome = error;
            runOnMain(() -> reply.onReply(outcome, answer));
        });
    }

    static ECError result(JsonObject response) {
        String msg = ECMessage.string(response, "msg");
        return new ECError(response.get("status").getAsInt(), msg == null ? "" : msg);
    }

    static String cloudUrl(String route) {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1" : host) + ":"
                + (port == null || port.isEmpty() ? "8080" : port) + "/im/" + route;
    }

    /** Opens a connection to a cloud route; the cloud is the proxy host itself, so no proxy is used. */
    static HttpURLConnection open(String route) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(cloudUrl(route)).openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        return connection;
    }

    static JsonObject post(String route, JsonObject body) throws IOException {
        HttpURLConnection connection = open(route);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        return answer(connection);
    }

    static JsonObject answer(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != 200) {
            throw new IOException("cloud answered HTTP " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new JsonParser().parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("cloud answer is not JSON", e);
        } finally {
            in.close();
        }
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
