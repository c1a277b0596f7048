/*
 * Drives phone-number sign-up: it asks the server for an SMS verification code, submits the
 * registration form, then logs the new account in and seeds local state before opening the home
 * screen. A click on the code button runs requestValCode, and its success starts a countdown on
 * mHandler that keeps that button disabled. The submit button is enabled only while the announce
 * box is checked, and it runs requestReg. A successful registration chains loginAfterRegister,
 * performLogin and cacheLoginData, which stores the profile, puts the Token header on the shared
 * HTTP client, creates the local user record, starts the core service loop and fetches more
 * profile data. The core service is bound in onCreate and unbound in onDestroy, and binder can be
 * used only between its connect and disconnect callbacks.
 */
package com.sybetia.dalusi.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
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
import com.sybetia.dalusi.ui.user.ServiceAnnounceActivity;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends GeneralActivity {

    /**
     * Message codes read by mHandler: the first restarts the countdown from 60, and the second is
     * one tick that re-posts itself every second.
     */
    private static final int MSG_VAL_CODE_COUNTDOWN = 1;
    private static final int MSG_VAL_CODE_COUNTDOWN_PENDING = 2;
    /**
     * Request code matched in onActivityResult. A result arriving under it is forwarded to this
     * activity's caller before finishing.
     */
    private static final int REQUEST_CODE_REGIST_NEXT = 1;
    private static final String TAG = UserRegisterActivity.class
            .getSimpleName();

    @ViewInject(R.id.register_phone_number)
    private EditText phoneNumberView;

    private boolean isPrepared = false;
    private boolean isPwdPrepared = false;

    private View submitView;

    // 规则确认状态
    @ViewInject(R.id.confirm_announce)
    private RadioButton confirmView;

    @ViewInject(R.id.view_announce)
    private TextView announceView;

    // 邀请码
    @ViewInject(R.id.Invitation_code)
    private EditText InviteCodeView;

    @ViewInject(R.id.register_validate_code)
    private EditText valCodeView;

    @ViewInject(R.id.register_get_valcode)
    private Button getValCodeView;

    @ViewInject(R.id.register_pwd)
    private EditText pwdView;

    @ViewInject(R.id.register_pwd_confirm)
    private EditText pwdConfirmView;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until binding
     * completes; keepingConnect checks for that.
     */
    private DLSCoreService.IDLSCoreService binder;
    private ServiceConnection conn;
    /**
     * Shared client from IMBaseManager, so headers added to it here, such as Token, also apply to
     * its later requests elsewhere.
     */
    private AsyncHttpClient client;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById and before initView injects the annotated
        // fields; otherwise those lookups would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setActionStates(R.string.title_register);
        client = IMBaseManager.getClient();
        submitView = findViewById(R.id.register_next);
        submitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestReg(v);
            }
        });
        initView();
        // Binding starts here so the service binder is likely ready by the time a login completes
        // and keepingConnect needs it.
        initService();
    }

    /**
     *  打开服务
     */
    private void initService() {
        Intent it = new Intent(this, DLSCoreService.class);
        conn = new ServiceConnection() {
            
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                binder = null;
            }
            
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                binder = (DLSCoreService.IDLSCoreService) iBinder;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running; the matching unbindService
        // call is in onDestroy.
        bindService(it, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void initView() {
        // Fills every @ViewInject field from the layout; all listener setup below depends on these
        // fields being non-null.
        ViewUtils.inject(this);
        phoneNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmView
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // The submit button follows the agreement box, so registration can only be
                        // sent while the terms are checked.
                        submitView.setEnabled(isChecked);
                    }

                });
        confirmView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmView.setChecked(confirmView.isChecked());
            }
        });
        announceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onViewAnnounce(v);
            }
        });

        getValCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestValCode(v);
            }
        });
    }

    public void onViewAnnounce(View view) {
        startActivity(new Intent(this, ServiceAnnounceActivity.class));
    }

    /**
     * Checks the phone field, then posts a registration-type code request and starts the resend
     * countdown only when the server reports success.
     */
    public synchronized void requestValCode(View view) {
        String phoneNumber = phoneNumberView.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.showMessage("电话号码不能为空");
        } else {
            // find() accepts input that contains a 1 followed by ten digits anywhere in it; for
            // example, 13800000000 passes and 12345 fails.
            String re = "1\\d{10}";
            Pattern p = Pattern.compile(re);
            Matcher matcher = p.matcher(phoneNumber);
            if (!matcher.find()) {
                ToastUtil.showMessage("电话号格式错误");
            } else {
                // VerificationCodeType ＝ 1 表示注册
                final RequestParams params = new RequestParams();
                params.add("PhoneNumber", phoneNumber);
                params.add("MemberType", "U");
                params.add("VerificationCodeType", "1");
                // The wait dialog is dismissed in both onSuccess and onFailure, so each request
                // path closes it.
                showWait();
                client.post(this, "https://203.0.113.10/Dlaws/api/GetVerificationCode", params,
                        new TextHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                    String responseString) {
                                dismissWait();
                                // The response text goes to handleRequestStat with a listener: its
                                // success callback shows the server message and starts the
                                // countdown, and its failure callback only shows the error text.
                                handleRequestStat(responseString,
                                        new RequestListener() {

                                            @Override
                                            public void onRequestSuccess(
                                                    JSONObject result,
                                                    String msg)
                                                    throws JSONException {
                                                ToastUtil.showMessage(msg);
                                                // Sending the restart code, not the tick code,
                                                // resets countdown to 60 even when an earlier
                                                // countdown is still running.
                                                mHandler.sendEmptyMessage(UserRegisterActivity.MSG_VAL_CODE_COUNTDOWN);
                                            }

                                            @Override
                                            public void onRequestFailed(
                                                    JSONObject result,
                                                    String errMsg) {
                                                ToastUtil.showMessage(errMsg);
                                            }
                                        });
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                    String responseString, Throwable throwable) {
                                dismissWait();
                                ToastUtil.showMessage("远程服务器连接超时");
                            }
                        });
            }
        }
    }

    /**
     * Seconds left before the code button can be used again; only mHandler changes it.
     */
    private int countdown = 60;
    /**
     * Created during field initialisation, so it is tied to the thread that builds the activity.
     * It overrides dispatchMessage and passes unknown codes to the default handling.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case UserRegisterActivity.MSG_VAL_CODE_COUNTDOWN:
                // Trace: this shows (60) and posts a tick one second later. Because the tick uses
                // post-decrement, it shows (60) again and leaves 59, then (59) down to (1). The
                // tick after that finds 0, restores the hint and re-enables the button, about 61
                // seconds in all.
                countdown = 60;
                if (getValCodeView != null) {
                    getValCodeView
                            .setText("(" + String.valueOf(countdown) + ")");
                    getValCodeView.setEnabled(false);
                }

                // Only this branch and the tick itself post tick messages, so each countdown is
                // one chain of delayed messages.
                mHandler.sendEmptyMessageDelayed(
                        UserRegisterActivity.MSG_VAL_CODE_COUNTDOWN_PENDING,
                        1000);
                break;
            case UserRegisterActivity.MSG_VAL_CODE_COUNTDOWN_PENDING:
                if (getValCodeView != null) {
                    // At zero the chain stops, because no new message is posted in this branch.
                    if (countdown <= 0) {
                        getValCodeView
                                .setText(getResources().getString(
                                        R.string.validate_code_hint));
                        getValCodeView.setEnabled(true);
                    } else {
                        getValCodeView.setText("(" + String.valueOf(countdown--)
                                + ")");
                        mHandler.sendEmptyMessageDelayed(
                                UserRegisterActivity.MSG_VAL_CODE_COUNTDOWN_PENDING,
                                1000);
                    }
                }
                break;

            default:
                super.dispatchMessage(msg);
                break;
            }
        }

    };

    /**
     * Checks, in order, an empty phone, an empty code and mismatched passwords, and shows a toast
     * for the first that fails. The password check only compares the two fields, so two equal
     * entries pass whatever their length.
     */
    private synchronized void requestReg(View v) {
        String phone = phoneNumberView.getText().toString();
        String valCode = valCodeView.getText().toString();
        String pwdConfrim = pwdConfirmView.getText().toString();
        String inviteCode = InviteCodeView.getText().toString();
        String pwd = pwdView.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showMessage("电话号码不能为空");
        } else if (TextUtils.isEmpty(valCode)) {
            ToastUtil.showMessage("验证码不能为空");
        } else if (!pwdConfrim.equals(pwd)) {
            ToastUtil.showMessage("两次密码输入不一致");
        } else {
            final RequestParams params = new RequestParams();
            params.add("Phone", phone);
            params.add("VerificationCode", valCode);
            params.add("Password", pwd);
            // ShareCode is sent only when an invite code was typed; otherwise the parameter is
            // left out.
            if (!TextUtils.isEmpty(inviteCode)) {
                params.add("ShareCode", inviteCode);
            }
            showWait();
            client.post(this, "https://203.0.113.10/Dlaws/api/RegisterPhone", params,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                String responseString, Throwable throwable) {
                            dismissWait();
                            ToastUtil.showMessage("提交失败，请检查网络...");
                        }
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                String responseString) {
                            dismissWait();
                            try {
                                JSONObject result = new JSONObject(responseString);
                                // Token is read before Status, so a response without Token throws
                                // a JSONException; the status is then never read, and the catch
                                // below only prints it.
                                String token = result.getString("Token");
                                // 1.注册成功
                                // 2.注册失败
                                int errCode = result.getInt("Status");
                                if (errCode == 1) {
                                    Intent it = new Intent(
                                            "com.sybetia.dalusi.action.edit.private.info");
                                    it.putExtra("token", token);
                                    // The phone and password saved here are read back at once by
                                    // loginAfterRegister under the same keys to log in without
                                    // asking the user again.
                                    putString("key_user_token", token);
                                    putString("key_user_phone", phone);
                                    putString("key_user_pwd", pwd);
                                    // This result may later be replaced by cacheLoginData, which
                                    // sets RESULT_OK or RESULT_CANCELED depending on whether the
                                    // local user was created.
                                    setResult(RESULT_OK, getIntent());
                                    loginAfterRegister();
                                } else if (errCode == 2){
                                    String msg = result.getString("Msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        ToastUtil.showMessage(msg);
                                    }
                                }
                                Log.d(TAG, "register status: " + errCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }
    
    /**
     * Login runs only when both the stored phone and password are non-empty, so a missing value
     * skips it silently.
     */
    private void loginAfterRegister() {
        String userId = getString("key_user_phone");
        String pwd = getString("key_user_pwd");
        if (!TextUtils.isEmpty(userId) && (!TextUtils.isEmpty(pwd))) {
            performLogin(userId, pwd);
        }
    }
    
    /**
     * Posts a user-type login. Status 1 persists the account and runs cacheLoginData, status 2
     * shows a credentials error, and any other value is ignored.
     */
    private void performLogin(final String id, String pwd) {
        showWait();
        final RequestParams params = new RequestParams();
        params.add("MemberType", "U");//用户类型
        params.add("LoginName", id);//用户名
        params.add("Pwd", pwd);//密码
        showWait();
        client.post(this, "https://203.0.113.10/Dlaws/api/Login", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
                dismissWait();
                handleNetFailed(TAG, response);
            }

            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                dismissWait();
  
                // 1.成功, 2.失败
                try {
                    int mErr = new JSONObject(response).getInt("Status");
                    switch (mErr) {
                    case 1:
                        // The phone goes into the named preferences file as well, while
                        // cacheLoginData writes the same key through putString.
                        persistUserAccount(id);
                        cacheLoginData(response);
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

    /**
     * Writes the account to the private preferences file named default_sharp, separate from the
     * default preferences that updateUserData writes to.
     */
    private void persistUserAccount(String userAccount) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "default_sharp",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_user_phone", userAccount);
        // commit() writes synchronously on the calling thread and returns once the value is
        // stored, unlike apply().
        editor.commit();
    }

    private void cacheLoginData(String response) throws SQLException {
        // Gson maps the login response fields onto UserInfo by name, so every value stored below
        // comes from that one response body.
        UserInfo user = new Gson().fromJson(response, UserInfo.class);
        putString("key_user_token", user.getToken());
        putString("key_user_name", user.getMemberName());
        putString("key_user_id", user.getMemberId());
        putString("key_user_phone", user.getPhone());
        putString("key_user_invite_code", user.getShareCode());
        putString("key_user_desk_name", user.getCustomerStaffName());
        putString("key_user_desk_voip", user.getCustomerCloopenVoipAccount());
        putBoolean("key_user_is_push", user.isPush());
        
        // 为后续的所有连接头附上Token
        client.addHeader("Token", user.getToken());

        // initUserData only returns after createNewUser finishes without throwing, so the
        // cancelled branch is reached only if it returns false.
        if (initUserData(user)) {
            setResult(RESULT_OK);
        } else {
            ToastUtil.showMessage("添加User失败");
            LogUtils.e("添加User失败");
            setResult(RESULT_CANCELED);
        }
        // The messaging device setup, push alias and service loop all run after the local user
        // exists, so they see the newly stored account.
        IMBaseManager.getInstance().initECDevice();
        IPushHandler.getInstance();
        // 初始化推送别名
        IPushHandler.initAlias(this, user.getMemberId());
        //启动消息监听
        keepingConnect();
        // 跳转到home
        startActivity(new Intent("com.sybetia.dalusi.home"));
        sendBroadcast(new Intent("com.sybetia.dalusi.user.login"));
        // updateUserData sends its request asynchronously; its response arrives after finish() has
        // already been called below.
        updateUserData();
        createDefaultDesk(user);
        finish();
    }
    
    /**
     * Without a connected binder the loop is not started, but the connecting broadcast is still
     * sent.
     */
    private void keepingConnect() {
        if (null != binder) {
            binder.startLoop();
        }
        sendBroadcast(new Intent("com.sybetia.dalusi.connecting"));
    }
    
    private void createDefaultDesk(UserInfo user) {
        if (null != user) {
            String name = user.getCustomerStaffName();
            String voip = user.getCustomerCloopenVoipAccount();
            // The broadcast is sent only when composeDefaultDesk reports that the default desk
            // contact was made from the staff name and VoIP account.
            if (IFriendDao.getInstance(this).composeDefaultDesk(name, voip)) {
                sendBroadcast(new Intent("com.sybetia.dalusi.msg.handled"));
            }
        }
    }
    
    /**
     * Builds the local user row from the member id, VoIP and sub-account credentials and the
     * token. The null check is always true after construction, so a failed insert shows up only as
     * an SQLException.
     */
    private boolean initUserData(UserInfo userInfo) throws SQLException {
        IUser u = new IUser(userInfo.getMemberId(),
                userInfo.getCloopenVoipAccount(),
                userInfo.getCloopenVoipPassword(),
                userInfo.getCloopenSubAccount(),
                userInfo.getCloopenSubToken(),
                userInfo.getToken());
        IUserDao.getInstance(this).createNewUser(u);
        return null != u;
    }

    /**
     * Runs only when a token is stored. It sets the Token header again on the shared client and
     * then asks for the user's own profile.
     */
    private synchronized void updateUserData() {
        String token = getString("key_user_token");
        if (!TextUtils.isEmpty(token)) {
            IMBaseManager.getClient().addHeader("Token", token);
            IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/U_ViewSelfInfo", null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
                    LogUtils.e("读取用户信息失败，请检查网络");
                }

                @Override
                public void onSuccess(int status, Header[] headers, String response) {
                    try {
                        // Values are written to the default shared preferences, not to the
                        // default_sharp file used by persistUserAccount.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UserRegisterActivity.this).edit();
                        JSONObject result = new JSONObject(response);
                        int err = result.getInt("Status");
                        switch (err) {
                        case 0:
                            LogUtils.e("未知错误?");
                            break;
                        case 1:
                            // getString throws when a field is missing, so one absent field skips
                            // commit and none of these values is saved.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        // Only the registration-next request code is handled; its result is passed on to this
        // activity's caller and the activity finishes either way.
        switch (requestCode) {
        case REQUEST_CODE_REGIST_NEXT:
            if (RESULT_OK == resultCode) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        // conn is null only if initService never ran. The unbind pairs with the bindService in
        // onCreate so the service connection does not outlive the activity.
        if (null != conn) {
            unbindService(conn);
        }
        super.onDestroy();
    }
}
