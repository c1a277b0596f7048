/*
 * Drives the app's account screens end to end under Robolectric, checking both what the user sees
 * (toasts, screen text, enabled buttons) and what the server then holds, read back through post()
 * and the prefs. The static helpers model user steps: start() runs the launcher into Home, meTab()
 * switches to the profile tab, click() and open() follow a started intent to its screen, and
 * giveResult() hands a finished screen's result to its caller. Since the tests launch each screen
 * themselves, a caller only sees a callee's result once giveResult has run, so tests wait for the
 * callee to finish first.
 */
package com.sybetia.dalusi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.activities.EditUserPasswordActivity;
import com.sybetia.dalusi.activities.HomeActivity;
import com.sybetia.dalusi.activities.LauncherActivity;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.ui.user.ServiceAnnounceActivity;
import com.sybetia.dalusi.view.ValidatePwdDialog;
import com.yuntongxun.ecsdk.ECDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the user's account: the start of a known user, log in, register, passwords, profile, log out. */
public class AccountTest extends AppTestBase {

    /** The app's start, as the user opens it: the launcher, then Home after its delay. */
    static HomeActivity start() {
        launch(LauncherActivity.class, null);
        // The idle time lets the launcher's delayed step run; startWithoutNetworkSaysSoAndCloses
        // relies on the same wait for the launcher to finish instead.
        idleFor(2500);
        HomeActivity home = (HomeActivity) launchNext();
        // Emptying the started-activity queue means click() and later getNextStartedActivity
        // checks only see intents started after the app is up.
        shadowOf(app()).clearNextStartedActivities();
        return home;
    }

    /** The "me" tab of Home, as the user taps it (Robolectric's TabHost keeps no clickable tab bar). */
    private static View meTab(HomeActivity home) {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabtag_idetails");
        // Runs the main looper's pending work from the tab switch before the tab's views are read.
        idleFor(100);
        // The root of the view holding regLayout spans the whole me tab, so screenText on it reads
        // every label of the tab.
        return home.findViewById(R.id.regLayout).getRootView();
    }

    /** Clicks a view on a screen; returns the intent of the screen that the click started. */
    private static Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // getNextStartedActivity takes the oldest started intent not yet read; since start()
        // emptied the queue, this is the click's intent as long as no earlier intent was left
        // unread.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started", started);
        return started;
    }

    /** Opens the screen of a started intent (launching a copy: the request stays as sent, for its result). */
    private static Activity open(Intent started) {
        return launchIntent(new Intent(started));
    }

    /** Hands the result of a finished screen back to the screen that started it, as Android does. */
    private static void giveResult(Activity caller, Intent request, Activity callee) {
        // Reads the code and data as the callee set them, so it must run after the callee has set
        // its result, which is why callers first wait for the callee to finish.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /**
     * Sets the text directly, skipping the keyboard; the screen's text watchers still fire, which
     * is what enables the login button once an id is typed.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The text of the input dialog the screen just opened is set, and the dialog confirmed. */
    private static void answerInputDialog(String text) {
        // The latest alert dialog is the one the preceding click opened, as long as nothing opened
        // another dialog in between.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void startOfALoggedInUserRefreshesTheProfileSetsThePushAliasAndConnects() throws Exception {
        loggedInUser();
        String id = pref("key_user_id");
        // The new name is saved on the server before the restart, so it can only reach the prefs
        // afterwards through the profile refresh done at start.
        post("U_RegisterUser", "Token=" + pref("key_user_token") + "&UserName=王五&Gender=男&Email=w@example.com"
                + "&Province=北京&City=北京");
        newProcess();
        LogUtils.allowD = true; // the app's debug log tells the push alias set
        HomeActivity home = start();
        waitFor("profile refreshed", () -> "王五".equals(pref("key_user_name")));
        waitFor("chat connected", () -> IMBaseManager.getInstance().getState() == ECDevice.ECConnectState.CONNECT_SUCCESS);
        assertNotNull(ECDevice.getECChatManager());
        // The alias must equal the user id read before the restart; the app's debug log line,
        // enabled above, is where the test sees it.
        waitFor("push alias set", () -> ShadowLog.getLogs().stream()
                .anyMatch(item -> item.msg.equals("set alias success alias = " + id)));
        // A logged-in user lands on the conversation tab, not the me tab.
        assertEquals("tabtag_conversation", ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        waitFor("the name on the me tab", () -> screenText(meTab(home)).contains("王五"));
    }

    @Test
    public void startWithoutNetworkSaysSoAndCloses() throws Exception {
        newProcess();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info makes the launcher treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity launcher = launch(LauncherActivity.class, null);
        // The toast is already there right after launch, before any idle time.
        assertEquals("无可用网络连接", toast());
        idleFor(2500);
        // After the delay that would otherwise open Home, the launcher finishes and starts no
        // screen.
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void leavingHomeBeforeTheProfileArrivesKeepsTheAppRunning() throws Exception {
        loggedInUser();
        post("U_RegisterUser", "Token=" + pref("key_user_token") + "&UserName=王五&Gender=男&Email=w@example.com"
                + "&Province=北京&City=北京");
        launch(LauncherActivity.class, null);
        idleFor(2500);
        // Home is built by hand from the launcher's intent rather than through launchNext, so the
        // test holds its controller and can drive pause, stop and destroy.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        // the me tab asks for the profile; its answer comes in while the main thread has not yet run it
        ((TabHost) home.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabtag_idetails");
        Thread.sleep(1000);
        // Home is finished and destroyed before the queued answer runs; the answer must still be
        // handled with no live screen.
        home.get().finish();
        home.pause().stop().destroy();
        // The name reaching the prefs shows the answer was stored after Home was gone.
        waitFor("the profile stored", () -> "王五".equals(pref("key_user_name")));
    }

    @Test
    public void logInFromTheMeTab() {
        String phone = newPhone();
        // Creates the account the login below uses.
        register(phone, "secret1");
        HomeActivity home = start();
        Intent toLogin = click(home, R.id.login);
        Activity login = open(toLogin);
        type(login, R.id.login_userid, phone);
        type(login, R.id.login_userpwd, "secret1");
        login.findViewById(R.id.login_login).performClick();
        waitFor("login", login::isFinishing);

        // The stored id matches what the server returns for the stored token, so the prefs hold
        // the session of the account just logged in.
        assertEquals(pref("key_user_id"), post("U_ViewSelfInfo", "Token=" + pref("key_user_token")).optString("UserId"));
        assertNotNull(IUserDao.getInstance(app()).getCurrentUser());
        boolean desk = false;
        for (IFriend friend : IFriendDao.getInstance(app()).getAllFriends()) {
            // desk turns true if any friend carries the support-desk name "官方客服 " followed by the
            // desk name in the prefs.
            desk |= friend.getFriendName().equals("官方客服 " + pref("key_user_desk_name"));
        }
        assertTrue(desk);
        // The login also starts a screen with the home action.
        assertEquals("com.sybetia.dalusi.home", shadowOf(app()).getNextStartedActivity().getAction());
        // Home only refreshes its me tab once the login's result is handed back.
        giveResult(home, toLogin, login);
        waitFor("profile shown", () -> screenText(meTab(home)).contains(pref("key_user_id")));
        assertTrue(screenText(meTab(home)).contains(phone));
        assertEquals(View.GONE, home.findViewById(R.id.loginLayout).getVisibility());
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() {
        String phone = newPhone();
        register(phone, "secret1");
        Activity login = launchIntent(new Intent("com.sybetia.dalusi.action.login"));
        // With both fields empty the button starts disabled, and the done action on the password
        // field reports the empty id instead.
        assertFalse(login.findViewById(R.id.login_login).isEnabled());
        ((TextView) login.findViewById(R.id.login_userpwd)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("用户ID不能为空", toast());
        type(login, R.id.login_userid, phone);
        // An id alone enables the button, so the empty password is caught on click and toasted.
        assertTrue(login.findViewById(R.id.login_login).isEnabled());
        login.findViewById(R.id.login_login).performClick();
        assertEquals("用户密码不能为空", toast());
        type(login, R.id.login_userpwd, "wrong");
        assertEquals("登录失败，用户名或密码错误?", clickForToast(login, R.id.login_login));
        assertFalse(login.isFinishing());
        // A refused login stores no token.
        assertNull(pref("key_user_token"));
    }

    @Test
    public void registerWithAnSmsCodeAndBeLoggedIn() {
        String phone = newPhone();
        HomeActivity home = start();
        Intent toRegister = click(home, R.id.register);
        Activity register = open(toRegister);
        type(register, R.id.register_phone_number, phone);
        assertEquals("验证码已发送", clickForToast(register, R.id.register_get_valcode));
        TextView getCode = (TextView) register.findViewById(R.id.register_get_valcode);
        // The code button counts down from 60 and stays disabled: still disabled after 30 s,
        // enabled again after 62 s in all, which pins the countdown between those two marks.
        assertEquals("(60)", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        idleFor(30000);
        assertFalse(getCode.isEnabled());
        idleFor(32000);
        assertTrue(getCode.isEnabled());
        // Types the code the server sent to this number.
        type(register, R.id.register_validate_code, server().smsCode(phone));
        type(register, R.id.register_pwd, "secret1");
        type(register, R.id.register_pwd_confirm, "secret1");
        // Next stays disabled with every field filled until the agreement box is ticked.
        assertFalse(register.findViewById(R.id.register_next).isEnabled());
        register.findViewById(R.id.confirm_announce).performClick();
        assertTrue(register.findViewById(R.id.register_next).isEnabled());
        register.findViewById(R.id.register_next).performClick();
        waitFor("registered and logged in", register::isFinishing);

        assertNotNull(IUserDao.getInstance(app()).getCurrentUser());
        assertEquals("com.sybetia.dalusi.home", shadowOf(app()).getNextStartedActivity().getAction());
        giveResult(home, toRegister, register);
        waitFor("profile shown", () -> screenText(meTab(home)).contains(phone));
        // a new login (which ends the app's session) shows the account and its password
        assertEquals(1, post("Login", "LoginName=" + phone + "&Pwd=secret1").optInt("Status"));
    }

    @Test
    public void registerChecksPhonePasswordsAndCodeAndShowsTheAgreement() {
        String phone = newPhone();
        Activity register = launchIntent(new Intent("com.sybetia.dalusi.action.register"));
        register.findViewById(R.id.view_announce).performClick();
        Activity announce = launchNext();
        assertTrue(announce instanceof ServiceAnnounceActivity);
        // The agreement is read from the whole window of the announce screen.
        String agreement = screenText(announce.getWindow().getDecorView());
        assertTrue(agreement.contains("大律司服务协议"));
        assertTrue(agreement.contains("一、服务内容"));

        // A leading 2 makes the number fail the format check before any code is sent.
        type(register, R.id.register_phone_number, "2" + phone.substring(1));
        register.findViewById(R.id.register_get_valcode).performClick();
        assertEquals("电话号格式错误", toast());
        type(register, R.id.register_phone_number, phone);
        // The real number gets a code, so a later refusal can only come from the code itself.
        clickForToast(register, R.id.register_get_valcode);
        // The typed code always differs from the one sent: 000000, or 111111 when the sent code is
        // 000000.
        type(register, R.id.register_validate_code, "000000".equals(server().smsCode(phone)) ? "111111" : "000000");
        type(register, R.id.register_pwd, "secret1");
        type(register, R.id.register_pwd_confirm, "secret2");
        register.findViewById(R.id.confirm_announce).performClick();
        register.findViewById(R.id.register_next).performClick();
        // With both the passwords and the code wrong, the password mismatch is reported first.
        assertEquals("两次密码输入不一致", toast());
        type(register, R.id.register_pwd_confirm, "secret1");
        assertEquals("验证码错误或已过期", clickForToast(register, R.id.register_next));
        assertFalse(register.isFinishing());
        // The refused code leaves no account: logging in with it answers Status 2.
        assertEquals(2, post("Login", "LoginName=" + phone + "&Pwd=secret1").optInt("Status"));
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithTheNewOne() {
        String phone = newPhone();
        register(phone, "secret1");
        HomeActivity home = start();
        Activity login = open(click(home, R.id.login));
        Activity forgot = open(click(login, R.id.login_forgot_pwd));
        type(forgot, R.id.forgot_phone, phone);
        assertEquals("验证码已发送", clickForToast(forgot, R.id.forgot_get_val_code));
        // The reset screen starts the same 60 countdown as registration.
        assertEquals("(60)", ((TextView) forgot.findViewById(R.id.forgot_get_val_code)).getText().toString());
        type(forgot, R.id.forgot_valcode, server().smsCode(phone));
        type(forgot, R.id.forgot_pwd, "newpass");
        type(forgot, R.id.forgot_pwd_confirm, "other");
        forgot.findViewById(R.id.forgot_submit).performClick();
        assertEquals("两次密码输入不一致", toast());
        type(forgot, R.id.forgot_pwd_confirm, "newpass");
        assertEquals("修改成功", clickForToast(forgot, R.id.forgot_submit));
        // The reset closes only its own screen; the login screen under it stays open and is used
        // directly with the new password.
        assertTrue(forgot.isFinishing());

        type(login, R.id.login_userid, phone);
        type(login, R.id.login_userpwd, "newpass");
        login.findViewById(R.id.login_login).performClick();
        waitFor("login", login::isFinishing);
        assertNotNull(pref("key_user_token"));
    }

    @Test
    public void forgottenPasswordOfAnUnknownPhoneIsRefused() {
        Activity forgot = launchIntent(new Intent("com.sybetia.dalusi.action.forgot.user.password"));
        type(forgot, R.id.forgot_phone, newPhone());
        assertEquals("该手机号未注册", clickForToast(forgot, R.id.forgot_get_val_code));
        // An unknown number starts no countdown, so the code button stays enabled.
        assertTrue(forgot.findViewById(R.id.forgot_get_val_code).isEnabled());
    }

    @Test
    public void changeTheLoginPasswordFromTheMeTab() {
        // loggedInUser returns the phone; its login password is secret1, as the successful change
        // below shows.
        String phone = loggedInUser();
        HomeActivity home = start();
        meTab(home);
        Activity change = open(click(home, R.id.private_info_edit_payment_password));
        // Despite its id, this button opens the login-password screen.
        assertTrue(change instanceof EditUserPasswordActivity);
        type(change, R.id.change_pwd, "wrong");
        type(change, R.id.change_new_pwd, "newpass");
        type(change, R.id.change_new_pwd_confirm, "newpas");
        change.findViewById(R.id.change_submit).performClick();
        // The confirm mismatch is caught locally, before the old password is checked by the
        // server.
        assertEquals("两次密码输入不一致", toast());
        type(change, R.id.change_new_pwd_confirm, "newpass");
        assertEquals("原密码错误", clickForToast(change, R.id.change_submit));
        type(change, R.id.change_pwd, "secret1");
        assertEquals("修改密码成功", clickForToast(change, R.id.change_submit));
        assertTrue(change.isFinishing());
        // The server now accepts the new login password.
        assertEquals(1, post("Login", "LoginName=" + phone + "&Pwd=newpass").optInt("Status"));
    }

    @Test
    public void changingThePasswordNeedsALoggedInUser() {
        HomeActivity home = start();
        Activity change = open(click(home, R.id.private_info_edit_payment_password));
        assertEquals("用户未登录", toast());
        // Without a logged-in user the screen still opens, then toasts and finishes itself at
        // once.
        assertTrue(change.isFinishing());
    }

    @Test
    public void changeTheWalletPasswordFromTheWallet() {
        loggedInUser();
        HomeActivity home = start();
        meTab(home);
        Activity wallet = open(click(home, R.id.private_info_my_wallet));
        wallet.findViewById(R.id.action_more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ValidatePwdDialog);
        enterPassword("123456");
        // Entering six digits closes the check dialog, which then starts the wallet-password
        // screen read next.
        assertFalse(dialog.isShowing());
        Activity change = open(shadowOf(app()).getNextStartedActivity());
        type(change, R.id.edit_pay_pwd_login_pwd, "secret1");
        type(change, R.id.edit_pay_pwd_payment_pwd, "12345");
        change.findViewById(R.id.edit_pay_pwd_submit).performClick();
        // Five digits are refused with a request for six.
        assertEquals("请输入六位支付密码", toast());
        type(change, R.id.edit_pay_pwd_payment_pwd, "1234567");
        // Seven typed digits are cut to six, so the field holds at most six characters.
        assertEquals("123456", ((TextView) change.findViewById(R.id.edit_pay_pwd_payment_pwd)).getText().toString());
        type(change, R.id.edit_pay_pwd_confrim_payment_pwd, "654321");
        change.findViewById(R.id.edit_pay_pwd_submit).performClick();
        assertEquals("两次密码不一致", toast());
        type(change, R.id.edit_pay_pwd_confrim_payment_pwd, "123456");
        type(change, R.id.edit_pay_pwd_login_pwd, "wrong");
        // The login password is checked by the server, after the local length and match checks
        // pass.
        assertEquals("登录密码错误", clickForToast(change, R.id.edit_pay_pwd_submit));
        type(change, R.id.edit_pay_pwd_login_pwd, "secret1");
        assertEquals("修改成功", clickForToast(change, R.id.edit_pay_pwd_submit));
        assertTrue(change.isFinishing());

        String token = "Token=" + pref("key_user_token");
        post("AddBankCard", token + "&AccountName=张三&BankId=1&CardNumber=6222020200112233445&CardTypeId=1");
        String card = post("ViewSelfBankCard", token).optJSONArray("ListBankCard").optJSONObject(0).optString("MemberBankCardId");
        JSONObject draw = post("DrawCash", token + "&amount=1&bankCardId=" + card + "&WalletPwd=123456");
        // The new wallet password is proven on the server: a draw of 1 to a freshly added card
        // succeeds with it; the answer's text is the failure message.
        assertEquals(draw.toString(), 1, draw.optInt("Status"));
    }

    @Test
    public void seeAndEditTheProfileWithRegionAndAvatar() throws Exception {
        String phone = loggedInUser();
        HomeActivity home = start();
        // This label marks a profile not yet filled in; it reads 资料已完善 at the end.
        assertTrue(screenText(meTab(home)).contains("请先完善资料"));
        Intent toDetails = click(home, R.id.regLayout);
        Activity details = open(toDetails);
        Intent toEdit = click(details, R.id.private_details_name);
        Activity edit = open(toEdit);

        edit.findViewById(R.id.edit_info_name).performClick();
        answerInputDialog("李四");
        edit.findViewById(R.id.edit_info_sex).performClick();
        AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry of the sex list, which the saved profile shows as 女.
        shadowOf(sex).clickOnItem(1);
        edit.findViewById(R.id.edit_info_mail).performClick();
        answerInputDialog("lisi@example.com");
        edit.findViewById(R.id.edit_info_loc).performClick();
        Dialog city = ShadowDialog.getLatestDialog();
        // Confirming the city dialog untouched keeps its default region.
        city.findViewById(R.id.tv_confirm).performClick();
        String region = ((TextView) edit.findViewById(R.id.edit_info_label_loc)).getText().toString();
        // The region label holds province and city separated by a tab.
        assertTrue(region, region.contains("\t"));

        edit.findViewById(R.id.choice_avatar).performClick();
        edit.findViewById(R.id.album).performClick();
        Intent pick = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The album answers with a file URI of a small generated JPEG, which leads to a crop
        // request.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Clearing toasts makes sure the upload toast waited for below is a new one.
        ShadowToast.reset();
        // The crop result points at the same file.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor("uploaded", () -> "已上传".equals(toast()));

        edit.findViewById(R.id.edit_info_submit).performClick();
        waitFor("saved", edit::isFinishing);
        giveResult(details, toEdit, edit);
        waitFor("details shown", () -> screenText(details.getWindow().getDecorView()).contains("李四"));
        String shown = screenText(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains("女") && shown.contains("lisi@example.com"));

        JSONObject self = post("U_ViewSelfInfo", "Token=" + pref("key_user_token"));
        assertEquals("李四", self.getString("UserName"));
        assertEquals("女", self.getString("Gender"));
        assertTrue(self.getString("HeadPhotoUrl").contains("/upload/avatar/"));
        assertFalse(self.getString("HeadPhotoUrl").endsWith("default.png"));
        // The label's region begins with the first two characters of the saved province.
        assertTrue(region.startsWith(self.getString("Province").substring(0, 2)));

        // Details is finished by hand so its result can go back to Home.
        details.finish();
        giveResult(home, toDetails, details);
        waitFor("me tab shows the name", () -> screenText(meTab(home)).contains("李四"));
        assertTrue(screenText(meTab(home)).contains("资料已完善"));
        // Once a name is set, the me tab shows it in place of the phone number.
        assertFalse(screenText(meTab(home)).contains(phone));
    }

    @Test
    public void anAvatarFromTheCameraIsCroppedFromTheSavedPhoto() {
        loggedInUser();
        Activity edit = launchIntent(new Intent("com.sybetia.dalusi.action.edit.private.info")
                .putExtra("token", pref("key_user_token")).putExtra("show_type", "privateDetails"));
        edit.findViewById(R.id.choice_avatar).performClick();
        edit.findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(app()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        // the camera saved the photo where it was asked to, and answers with an intent without a data URI
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop reads the photo from the URI the camera was told to write to, since the
        // camera's answer carries no data URI.
        assertEquals(photo, crop.getData());
    }

    @Test
    public void profileEditRefusesMissingOrWrongValues() {
        loggedInUser();
        Intent intent = new Intent("com.sybetia.dalusi.action.edit.private.info");
        Activity edit = launchIntent(new Intent(intent).putExtra("token", pref("key_user_token"))
                .putExtra("show_type", "privateDetails"));
        edit.findViewById(R.id.edit_info_submit).performClick();
        assertEquals("姓名不能为空", toast());
        type(edit, R.id.edit_info_label_name, "李四");
        type(edit, R.id.edit_info_label_mail, "lisi.example.com");
        edit.findViewById(R.id.edit_info_submit).performClick();
        // With a bad mail and no region, the region toast comes first, so the region is checked
        // before the mail.
        assertEquals("请选择地区", toast());
        edit.findViewById(R.id.edit_info_loc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        edit.findViewById(R.id.edit_info_submit).performClick();
        assertEquals("邮箱格式错误", toast());
        assertFalse(edit.isFinishing());
        // "no limit" leaves no region to send, whatever was picked before
        type(edit, R.id.edit_info_label_mail, "li.si@example.info");
        edit.findViewById(R.id.edit_info_loc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no_limit).performClick();
        // The same region toast appeared before; clearing toasts keeps the check from passing on
        // the old one.
        ShadowToast.reset();
        edit.findViewById(R.id.edit_info_submit).performClick();
        assertEquals("请选择地区", toast());
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.edit_info_loc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        edit.findViewById(R.id.edit_info_submit).performClick();
        waitFor("saved", edit::isFinishing);
        // A dotted local part and a .info domain pass the mail check and reach the server.
        assertEquals("li.si@example.info", post("U_ViewSelfInfo", "Token=" + pref("key_user_token")).optString("Email"));

        // The bare intent has no token extra, so the screen reports the error and closes.
        Activity noToken = launchIntent(intent);
        assertEquals("未知错误 Error Token", toast());
        assertTrue(noToken.isFinishing());
    }

    @Test
    public void logOutFromTheSettings() {
        loggedInUser();
        HomeActivity home = start();
        // Waits for the chat connection so logging out has one to end.
        waitFor("chat connected", () -> ECDevice.getECChatManager() != null);
        meTab(home);
        Intent toMore = click(home, R.id.private_info_more_option);
        Activity more = open(toMore);
        more.findViewById(R.id.more_option_loginout).performClick();
        // The settings screen finishes, and token and id are cleared, right on the click.
        assertTrue(more.isFinishing());
        assertNull(pref("key_user_token"));
        assertNull(pref("key_user_id"));
        assertTrue(JPushInterface.isPushStopped(app()));
        // The end of the chat service is reported later, by toast.
        waitFor("chat service ended", () -> "断开与服务器的连接".equals(toast()));
        assertNull(ECDevice.getECChatManager());
        giveResult(home, toMore, more);
        View me = meTab(home);
        // After the result is handed back, Home shows the login layout and the not-logged-in text
        // again.
        assertEquals(View.VISIBLE, home.findViewById(R.id.loginLayout).getVisibility());
        assertTrue(screenText(me).contains("您还未登录"));
    }
}
