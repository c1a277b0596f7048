package com.sybetia.dalusi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONObject;

import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.db.DSLBaseSQLHelper;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IGroupDao;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.dao.IOrderDao;
import com.sybetia.dalusi.db.dao.IPushDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.service.DLSCoreService;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.support.IMessageHandlerExt;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;
import com.yuntongxun.ecsdk.ECDevice;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stub server: the device's proxy setting points every
 * request for the app's server at it, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static StubServer server;

    protected static StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /**
     * The app's process ends (its stored data stays): each test starts as a new process would, without the
     * singletons and tracked screens that the test before left in the app's statics.
     */
    @Before
    public void startAsNewProcess() throws Exception {
        newProcess();
    }

    protected static void newProcess() throws Exception {
        ECDevice.unInitial();
        for (Class<?> type : new Class<?>[]{IMBaseManager.class, DSLBaseSQLHelper.class, IMessageHandlerExt.class,
                IUserDao.class, IFriendDao.class, IGroupDao.class, IMessageDao.class, IOrderDao.class, IPushDao.class,
                Picasso.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field screens = DLSApplication.class.getDeclaredField("runningActivities");
        screens.setAccessible(true);
        ((List<?>) screens.get(null)).clear();
    }

    @Before
    public void pointAtStubServer() {
        server();
        // The device plays any sound the app gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The host's part of bindService: the app's core service is created and hands out its binder.
        DLSCoreService service = Robolectric.buildService(DLSCoreService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), DLSCoreService.class), service.onBind(null));
    }

    /** Ends the chat SDK's session, so that its poller does not run on into the next test. */
    @After
    public void endChatSession() {
        ECDevice.unInitial();
    }

    private static int phones = (int) (System.nanoTime() % 100000);

    /** A phone number no user has yet. */
    protected static String newPhone() {
        return String.format("139%08d", ++phones);
    }

    /** Sends a request to the app's server as the app would, through the proxy setting; returns the JSON answer. */
    protected static JSONObject post(String api, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://203.0.113.10/Dlaws/api/" + api).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(in.hasNext() ? in.next() : "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a request to the app's server as the logged-in user. */
    protected static JSONObject api(String api, String form) {
        return post(api, form + "&Token=" + token());
    }

    /**
     * Runs the action while the app's requests get a server error (503) for their answer, as when the server is
     * down behind its gateway; then the app reaches the server again.
     */
    protected static void whileTheServerFails(Runnable action) {
        HttpServer down;
        try {
            down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        HttpClient client = IMBaseManager.getClient().getHttpClient();
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", down.getAddress().getPort()));
        try {
            action.run();
        } finally {
            IMBaseManager.withProxy(client);
            down.stop(0);
        }
    }

    protected static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, null);
    }

    protected static String token() {
        return pref("key_user_token");
    }

    /** The latest toast, once the app has posted it. */
    protected static String toast() {
        idleFor(0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks and waits for the server's answer to be shown (the toast changes). */
    protected static String clickForToast(Activity screen, int id) {
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        waitFor("a message", () -> toast() != null);
        return toast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Registers a user on the server the way the register screen does, with the SMS code it sent. */
    protected static void register(String phone, String password) {
        post("GetVerificationCode", "PhoneNumber=" + phone + "&VerificationCodeType=1");
        post("RegisterPhone", "Phone=" + phone + "&Password=" + password
                + "&VerificationCode=" + server().smsCode(phone));
    }

    /** Logs in through the app's login screen, as a user does; returns the login screen. */
    protected static Activity login(String phone, String password) {
        Activity login = launchIntent(new Intent("com.sybetia.dalusi.action.login"));
        ((TextView) login.findViewById(R.id.login_userid)).setText(phone);
        ((TextView) login.findViewById(R.id.login_userpwd)).setText(password);
        login.findViewById(R.id.login_login).performClick();
        waitFor("login", login::isFinishing);
        return login;
    }

    /** A new user, registered and logged in; returns the phone (the password is "secret1"). */
    protected static String loggedInUser() {
        String phone = newPhone();
        register(phone, "secret1");
        login(phone, "secret1");
        shadowOf(app()).clearNextStartedActivities();
        return phone;
    }

    /** Types the password into the password dialog shown last and completes it, as the keyboard's done key does. */
    protected static void enterPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText field = (EditText) dialog.findViewById(R.id.number1);
        field.setText(password);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with time passing, until the condition holds (30 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idleFor(20);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the app started last, resolved through the manifest as Android would, and launched. */
    protected static Activity launchNext() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        // a copy: launching sets the component, and the started intent must still match for receiveResult
        return launchIntent(new Intent(intent));
    }

    @SuppressWarnings("unchecked")
    protected static Activity launchIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no activity handles " + intent, info);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            return launch((Class<? extends Activity>) Class.forName(component.getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the screen shows, top to bottom. */
    protected static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
