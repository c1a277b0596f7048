/*
 * Shows a loading screen and decides where the app goes next. checkBootState opens home at once if
 * the messaging connection is already up, quits after a delay if there is no network, or queues
 * work on the main-thread handler: updating message state, checking for an update and, two seconds
 * later, checking the stored login. A stored user id and token trigger a profile refresh into
 * shared preferences, set the push alias, start the messaging device and open home; without them,
 * home opens directly. Every path that opens home also finishes this activity.
 */
package com.sybetia.dalusi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.NetWorkUtil;
import com.melvivia.utility.ToastUtil;
import com.yuntongxun.ecsdk.ECDevice;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.common.VersionUpdateHelper;
import com.sybetia.dalusi.db.DSLBaseSQLHelper;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.support.IPushHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity {
    /**
     * Message codes dispatched by handler; they only need to be distinct from each other.
     */
    private static final int MESSAGE_LOGIN = 0x1;
    private static final int MESSAGE_QUIT = 0x4;
    private static final int MESSAGE_CHECK_VERSION = 0x5;
    private static final int MESSAGE_UPDATE_DB_STATE = 2;
    private static final int MESSAGE_UPDATE_USER_DATA = 3;
    /**
     * Delay in milliseconds before quitting without a network and before the login check.
     */
    private static final long DEFAULT_DELAY_TIME = 2000L;

    public static final String DEFAULT_SHARP = "default_sharp";

    private Context context;
    private ProgressDialog progressDialog;

    private RequestHandle request;
    private SharedPreferences sharp;

    /**
     * The Handler is created while the activity is constructed, so this callback runs on the main
     * looper; returning false lets the default handleMessage run too, which does nothing here.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_LOGIN:
                    checkLoginState();
                    break;
                case MESSAGE_QUIT:
                    DLSApplication.performQuitForeground();
                    break;
                case MESSAGE_UPDATE_DB_STATE:
                    // Runs first on the main thread, before the version check and the delayed
                    // login check queued after it.
                    IMessageDao.getInstance(LauncherActivity.this).updateAllMessageState();
                    break;
                case MESSAGE_UPDATE_USER_DATA:
                    updateUserData();
                    break;
                case MESSAGE_CHECK_VERSION:
                    requestCheckUpdate();
                    break;

            }
            return false;
        }
    });

    private static final int REQUEST_LOGIN = 0x20;
    private long SIZE_KB = 1024;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        sharp = PreferenceManager.getDefaultSharedPreferences(this);
        // Opening the writable database here creates or upgrades it before the DAO calls in the
        // queued messages use it.
        DSLBaseSQLHelper.getHelper(
                getApplicationContext()).getWritableDatabase();
        DLSApplication.setActivity(this);
        checkBootState();
        setContentView();
    }

    private void checkBootState() {
        // With no network, a hint is shown and the app quits after DEFAULT_DELAY_TIME without
        // finishing this activity; otherwise the three messages are queued in order, with the
        // login check delayed by 2000 ms.
        if (IMBaseManager.getInstance().getState() == ECDevice.ECConnectState.CONNECT_SUCCESS) {
            LogUtils.d("already login, go to home");
            startHome(false);
            finish();
        } else if (!NetWorkUtil.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.showMessage("无可用网络连接");
            handler.sendEmptyMessageDelayed(MESSAGE_QUIT, DEFAULT_DELAY_TIME);
        } else {
            handler.sendEmptyMessage(MESSAGE_UPDATE_DB_STATE);
            handler.sendEmptyMessage(MESSAGE_CHECK_VERSION);
            handler.sendEmptyMessageDelayed(MESSAGE_LOGIN, DEFAULT_DELAY_TIME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    private void setContentView() {
        setContentView(R.layout.activity_loading);
    }


    private void checkLoginState() {
        // Both the id and the token must be non-empty; if either is missing, home opens without
        // the profile refresh, the push alias or the messaging setup.
        String userId = sharp.getString("key_user_id", null);
        String userToken = sharp.getString("key_user_token", null);
        if (TextUtils.isEmpty(userToken) || TextUtils.isEmpty(userId)) {
            LogUtils.e("userId|token 为空");
            startHome(false);
            finish();
        } else {
            // 更新用户数据
            handler.sendEmptyMessage(MESSAGE_UPDATE_USER_DATA);
            // 设置推送别名
            IPushHandler.getInstance();
            // The push alias is set to the stored user id.
            IPushHandler.initAlias(this, userId);
            // 初始化云通信
            IMBaseManager.getInstance().initECDevice();
            // 保持连接
            keepingConnect();
            // 跳转到主界面
            startHome(true);
            finish();
        }
    }


    private void keepingConnect() {
        // This method only sends the broadcast, and any work on the connection is done by
        // whichever receiver handles this action.
        sendBroadcast(new Intent("com.sybetia.dalusi.connecting"));
    }

    private void startLogin() {
        startActivityForResult(new Intent("com.sybetia.dalusi.action.login"), REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK, including a cancelled login, finishes without
        // opening home.
        if (resultCode == Activity.RESULT_OK) {
            startHome(false);
        }
        finish();
    }

    /**
     * When performLogin is true, the messaging device is also started before home is opened
     * through its implicit action.
     */
    private void startHome(boolean performLogin) {
        if (performLogin) {
            IMBaseManager.getInstance().initECDevice();
        }
        startActivity(new Intent("com.sybetia.dalusi.home"));
    }

    /**
     * synchronized keeps two calls from adding the header and sending at the same time; the
     * request itself is asynchronous, so the lock is released before the response arrives.
     */
    private synchronized void updateUserData() {
        final String token = sharp.getString("key_user_token", null);
        if (!TextUtils.isEmpty(token)) {
            // The token header is added to the shared client returned by
            // IMBaseManager.getClient().
            IMBaseManager.getClient().addHeader("Token", token);
            IMBaseManager.getClient().get(LauncherActivity.this, "https://203.0.113.10/Dlaws/api/U_ViewSelfInfo", null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    LogUtils.e("读取用户信息失败，请检查网络");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        SharedPreferences.Editor editor = sharp.edit();
                        JSONObject result = new JSONObject(responseString);
                        // Status 1 copies the profile fields into preferences, including the
                        // server's user id over the stored one; 0 and 2 only log, and other values
                        // are ignored. A missing field throws JSONException before commit, so none
                        // of the fields is saved.
                        int err = result.getInt("Status");
                        switch (err) {
                            case 0:
                                LogUtils.e("未知错误?");
                                break;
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
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void requestCheckUpdate() {
        VersionUpdateHelper.getInstance().requestCheckUpdate();
    }


}
