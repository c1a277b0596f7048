/*
 * The activity collects an account and password, posts them to the login endpoint, and on a
 * status-1 reply stores the returned profile, registers the user locally and hands off to the home
 * screen before finishing. onCreate injects the views, wires the click and keyboard listeners,
 * prefills the last account from the "default_sharp" preferences file, and binds to the core
 * service, whose binder later starts its loop. A successful login runs cacheLoginData, which
 * writes keys through the inherited putString/putBoolean and adds a Token header to the shared
 * HTTP client. It then initializes IM and push, sends broadcasts and requests the full profile. An
 * about page can be loaded as HTML into a popup that the back key dismisses.
 */
package com.sybetia.dalusi.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.model.IUser;
import com.sybetia.dalusi.model.UserInfo;
import com.sybetia.dalusi.service.DLSCoreService;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.support.IPushHandler;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录activity. 需要填写用户帐号和密码, 上次登录的帐号会被自动填入.
 */
public class UserLoginActivity extends GeneralActivity {

    private static final String TAG = UserLoginActivity.class.getSimpleName();

    /**
     * Request code sent with the register intent so its result can be told apart in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_REG = 0x1;

    @ViewInject(R.id.login_layout)
    private View loginLayout;
    @ViewInject(R.id.login_userid)
    private EditText userIdView;
    @ViewInject(R.id.login_userpwd)
    private EditText userPwdView;

    @ViewInject(R.id.login_login)
    private Button loginView;

    @ViewInject(R.id.about)
    private View aboutView;

    private AsyncHttpClient client;

    private WebView mWebView;
    private PopupWindow aboutPopWindow;
    private String aboutData;

    private int switchCount;

    /**
     * Set asynchronously in onServiceConnected and cleared on disconnect, so it is null until the
     * bind completes; keepingConnect calls it directly.
     */
    private DLSCoreService.IDLSCoreService binder;
    private ServiceConnection conn;

    /**
     * These views share mOnClickListener; initView skips any id the layout does not contain.
     */
    private static final int[] ids = {
            R.id.login_forgot_pwd,
            R.id.login_register,
            R.id.login_login
    };


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_login:
                    // The result is set to OK before the request is even sent; cacheLoginData
                    // later overrides it with OK or CANCELED depending on initUserData.
                    UserLoginActivity.this.setResult(RESULT_OK);
                    performLogin();
                    break;
                case R.id.login_register:
                    // Both screens are resolved by action string; only registration is started for
                    // a result, tagged with REQUEST_CODE_REG.
                    startActivityForResult(new Intent("com.sybetia.dalusi.action.register"), REQUEST_CODE_REG);
                    break;
                case R.id.login_forgot_pwd:
                    startActivity(new Intent("com.sybetia.dalusi.action.forgot.user.password"));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionbarMode(Modes.NO_ACTIONBAR);

        setContentView(R.layout.activity_login);

        // The client comes from IMBaseManager, so headers added to it here, such as Token, apply
        // to every later request made through it.
        client = IMBaseManager.getClient();

        initView();
        // BIND_AUTO_CREATE creates the service if it is not running; the connection is kept in
        // conn so onDestroy can unbind it.
        initService();
    }

    private void initService() {
        Intent intent = new Intent(this, DLSCoreService.class);
        bindService(intent, conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = (DLSCoreService.IDLSCoreService) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                binder = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void initView() {
        // Fills the @ViewInject fields; it must run before any of those fields are used below, or
        // they are still null.
        ViewUtils.inject(this);

        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            if (view != null) {
                view.setOnClickListener(mOnClickListener);
            }
        }

        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserLoginActivity.this, AboutActivity.class));
            }
        });

        userIdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Login is enabled only while the account field has text; an empty password is
                // caught later in performLogin instead.
                if (s != null && s.length() > 0) {
                    loginView.setEnabled(true);
                } else {
                    loginView.setEnabled(false);
                }
            }
        });

        // Runs after the watcher is registered, so setText on a saved account fires
        // afterTextChanged and enables the login button.
        invokeDefaultUserId(userIdView);

        userPwdView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Done on the password keyboard takes the same path as tapping login;
                        // returning false leaves the default handling of the action in place.
                        loginView.performClick();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void requestAboutUrl() {
        showWait();

        // Only Status 1 with a non-empty Msg shows the Body; other statuses are only logged, and
        // malformed JSON is printed and ignored.
        client.get(this, "https://203.0.113.1/Dlaws/api/about", null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissWait();
                handleNetFailed(TAG, responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissWait();
                try {
                    JSONObject result = new JSONObject(responseString);
                    int err = result.getInt("Status");
                    String msg = result.getString("Msg");
                    switch (err) {
                        case 1:
                            if (!TextUtils.isEmpty(msg)) {
                                loadAbout(result);
                            }
                            break;
                        default:
                            break;
                    }
                    Log.d(TAG, responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initWebView() {
        View decor = getWindow().getDecorView();
        // The popup takes 80% of the window width and 65% of its height, e.g. 1080x1920 gives
        // 864x1248; sizes are taken only when the WebView and popup are first built, since both
        // are reused afterwards.
        int w = (int) (decor.getWidth() * 0.8);
        int h = (int) (decor.getHeight() * 0.65);
        if (mWebView == null) {
            mWebView = new WebView(this);
            WebViewClient mWebViewClient = new WebViewClient();
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(w, h));
            mWebView.setWebViewClient(mWebViewClient);
        }
        if (aboutPopWindow == null) {
            aboutPopWindow = new PopupWindow();
            aboutPopWindow.setAnimationStyle(R.style.style_popupwindow_anim);
            aboutPopWindow.setContentView(mWebView);
            aboutPopWindow.setWidth(w);
            aboutPopWindow.setHeight(h);
            aboutPopWindow.setOutsideTouchable(true);
            aboutPopWindow.setFocusable(false);
            aboutPopWindow.setTouchable(true);
            // A non-null background drawable is what lets setOutsideTouchable close the popup on
            // touches outside it.
            aboutPopWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        }
        // Shown centered on every call, including calls that reuse the existing popup.
        aboutPopWindow.showAtLocation(decor, Gravity.CENTER, 0, 0);
    }

    /**
     * Keeps the HTML in aboutData, builds the popup lazily, then loads the HTML with no base or
     * history URL.
     */
    private void loadAbout(JSONObject result) throws JSONException {
        String body = result.getString("Body");
        aboutData = body;
        if (aboutPopWindow == null || mWebView == null) {
            initWebView();
        }
        mWebView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
    }

    private void performLogin() {
        // Null arguments make the two-argument overload read both values from the input fields.
        performLogin(null, null);
    }

    private void persistUserAccount(String userAccount) {
        // Same private file that invokeDefaultUserId reads; commit writes synchronously so the
        // account is saved before the activity moves on.
        SharedPreferences sharedPreferences = getSharedPreferences("default_sharp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_user_phone", userAccount);
        editor.commit();
    }

    private void invokeDefaultUserId(TextView idView) {
        if (idView != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("default_sharp", Context.MODE_PRIVATE);
            String id = sharedPreferences.getString("key_user_phone", null);
            if (!TextUtils.isEmpty(id)) {
                idView.setText(id);
            }
        }
    }

    private void performLogin(String id, String pwd) {
        // Explicit values take precedence over the fields, as when loginAfterRegister passes the
        // stored phone and password; they are final because the response callback uses them.
        final CharSequence userid = id == null ? userIdView.getText() : id;
        final CharSequence userpwd = pwd == null ? userPwdView.getText() : pwd;
        if (TextUtils.isEmpty(userid)) {
            ToastUtil.showMessage("用户ID不能为空");
        } else if (TextUtils.isEmpty(userpwd)) {
            ToastUtil.showMessage("用户密码不能为空");
        } else {
            showWait();

            RequestParams params = new RequestParams();
            // Sent as form parameters; MemberType is always "U" for this screen.
            params.add("MemberType", "U");
            params.add("LoginName", userid.toString());
            params.add("Pwd", userpwd.toString());

            showWait();

            client.post(this, "https://203.0.113.1/Dlaws/api/Login", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dismissWait();
                    handleNetFailed(TAG, responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    dismissWait();
                    try {
                        JSONObject result = new JSONObject(responseString);
                        int err = result.getInt("Status");
                        // Status 1 is success and 2 means wrong credentials; any other status is
                        // ignored silently. An SQLException from cacheLoginData lands here after
                        // some preferences have already been written.
                        switch (err) {
                            case 1:
                                persistUserAccount(userid.toString());
                                cacheLoginData(responseString);
                                break;
                            case 2:
                                ToastUtil.showMessage("登录失败，用户名或密码错误?");
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void cacheLoginData(String result) throws SQLException {
        Gson gson = new Gson();
        // The whole login response is mapped onto UserInfo by Gson, so field names follow
        // UserInfo's mapping.
        UserInfo user = gson.fromJson(result, UserInfo.class);
        putString("key_user_token", user.getToken());
        putString("key_user_name", user.getMemberName());
        putString("key_user_id", user.getMemberId());
        putString("key_user_phone", user.getPhone());
        putString("key_user_invite_code", user.getShareCode());
        putString("key_user_desk_name", user.getCustomerStaffName());
        putString("key_user_desk_voip", user.getCustomerCloopenVoipAccount());
        putBoolean("key_user_is_push", user.isPush());

        // Later requests on the shared client carry this token.
        client.addHeader("Token", user.getToken());

        // The flow continues to the home screen whichever result is set here.
        if (initUserData(user)){
            setResult(RESULT_OK);
        }else{
            ToastUtil.showMessage("添加User失败");
            LogUtils.e("添加User失败");
            setResult(RESULT_CANCELED);
        }

        // The push manager instance is created before initAlias binds the member id as the alias;
        // keepingConnect then needs the service binder to be connected.
        IMBaseManager.getInstance().initECDevice();
        IPushHandler.getInstance();//初始化push管理器
        IPushHandler.initAlias(this, user.getMemberId());
        keepingConnect();

        // Home is started and the login broadcast sent before finish; updateUserData's response
        // arrives after the activity has finished and still uses it as context.
        startActivity(new Intent("com.sybetia.dalusi.home"));
        sendBroadcast(new Intent("com.sybetia.dalusi.user.login"));
        updateUserData();
        createDefaultDesk(user);
        finish();
    }

    private void keepingConnect() {
        sendBroadcast(new Intent("com.sybetia.dalusi.connecting"));
        binder.startLoop();
    }

    private void createDefaultDesk(UserInfo user) {
        if (user != null) {
            String name = user.getCustomerStaffName();
            String voip = user.getCustomerCloopenVoipAccount();
            IFriendDao friendDao = IFriendDao.getInstance(this);
            // The broadcast is sent only when composeDefaultDesk reports true.
            if (friendDao.composeDefaultDesk(name, voip)) {
                sendBroadcast(new Intent("com.sybetia.dalusi.msg.handled"));
            }
        }
    }

    private boolean initUserData(UserInfo userInfo) throws SQLException {
        // Combines the member id, VoIP account, sub-account credentials and token into the local
        // user record stored through IUserDao.
        IUser user = new IUser(userInfo.getMemberId(),
                userInfo.getCloopenVoipAccount(),
                userInfo.getCloopenVoipPassword(),
                userInfo.getCloopenSubAccount(),
                userInfo.getCloopenSubToken(),
                userInfo.getToken());

        IUserDao userDao = IUserDao.getInstance(this);
        userDao.createNewUser(user);
        return user!=null;
    }


    private synchronized void updateUserData() {
        // Reads back the token that cacheLoginData stored; with no token the profile request is
        // skipped.
        String token = getString("key_user_token");
        if (!TextUtils.isEmpty(token)) {

            IMBaseManager.getClient().addHeader("Token", token);
            IMBaseManager.getClient().get(this, "https://203.0.113.1/Dlaws/api/U_ViewSelfInfo", null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    LogUtils.e("读取用户信息失败，请检查网络");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        // Writes go to the default preferences file; getString throws on any
                        // missing JSON key before commit, so a partial reply saves nothing.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(UserLoginActivity.this);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        JSONObject result = new JSONObject(responseString);
                        int err = result.getInt("Status");
                        switch (err) {
                            case 1:
                                editor.putString("key_user_avatar_url", result.getString("HeadPhotoUrl"));
                                editor.putString("key_user_name", result.getString("UserName"));
                                editor.putString("key_user_gender", result.getString("Gender"));
                                editor.putString("key_user_email", result.getString("Email"));
                                editor.putString("key_user_region_pro", result.getString("Province"));
                                editor.putString("key_user_region_city", result.getString("City"));
                                editor.putString("key_user_id", result.getString("UserId"));
                                editor.putString("key_desk_phone_number", result.getString("CustomerContactPhone"));
                                editor.commit();
                                break;
                            case 2:
                                LogUtils.e("读取用户信息失败，是否未登录?");
                                break;
                            case 0:
                                LogUtils.e("未知错误?");
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loginAfterRegister() {
        // Logs in with the stored phone and password only when both are non-empty.
        String userId = getString("key_user_phone");
        String pwd = getString("key_user_pwd");
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pwd)) {
            performLogin(userId, pwd);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open about popup and only otherwise leaves the screen.
        if (aboutPopWindow != null && aboutPopWindow.isShowing()) {
            aboutPopWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in initService before the activity is torn down.
        unbindService(conn);
        super.onDestroy();
    }
}
