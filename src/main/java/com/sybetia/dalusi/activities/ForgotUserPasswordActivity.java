/*
 * Resets a forgotten login password using a verification code requested for a phone number. The
 * get-code view POSTs the phone number, and on success the listener sends MSG_VAL_CODE_COUNTDOWN
 * to mHandler, which disables that view and counts down once per second before enabling it again.
 * Submit validates the phone, the new password, the code and the confirmation, then POSTs them and
 * finishes on success. The countdown field is shared by the two message cases and is changed only
 * inside mHandler, on the thread that created it.
 */
package com.sybetia.dalusi.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotUserPasswordActivity extends GeneralActivity {
    private static final String TAG = ForgotUserPasswordActivity.class
            .getSimpleName();

    private AsyncHttpClient client;

    @ViewInject(R.id.forgot_pwd)
    private EditText pwdView;

    @ViewInject(R.id.forgot_phone)
    private EditText phoneView;

    @ViewInject(R.id.forgot_valcode)
    private EditText valcodeView;

    @ViewInject(R.id.forgot_pwd_confirm)
    private EditText pwdconfirmView;

    @ViewInject(R.id.forgot_get_val_code)
    private TextView requestValCodeView;

    @ViewInject(R.id.forgot_submit)
    private View submitView;

    /**
     * The first message starts a countdown; the second is the per-second tick that posts itself
     * again until countdown reaches zero.
     */
    private static final int MSG_VAL_CODE_COUNTDOWN = 1;
    private static final int MSG_VAL_CODE_COUNTDOWN_PENDING = 2;

    /**
     * Seconds left before the view is enabled again; every start message resets it to 60.
     */
    private int countdown;

    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case MSG_VAL_CODE_COUNTDOWN:
                // Trace: start shows "(60)"; one second later the tick shows "(60)" and leaves 59,
                // then "(59)" and so on until "(1)" leaves 0, and the next tick restores the hint
                // and enables the view, about 61 seconds after start.
                countdown = 60;
                if (requestValCodeView != null) {
                    requestValCodeView.setText("("
                            + String.valueOf(countdown) + ")");
                    // Disabling the view is what blocks a second code request during the
                    // countdown; requestValCode itself does not look at countdown.
                    requestValCodeView.setEnabled(false);
                }
                mHandler.sendEmptyMessageDelayed(
                        MSG_VAL_CODE_COUNTDOWN_PENDING, 1000);
                break;
            case MSG_VAL_CODE_COUNTDOWN_PENDING:
                // When the view field is null, a tick posts no follow-up, so the chain of ticks
                // ends there.
                if (requestValCodeView != null) {
                    if (countdown <= 0) {
                        requestValCodeView.setText(getResources().getString(
                                R.string.validate_code_hint));
                        // The only place the view is enabled again after a countdown.
                        requestValCodeView.setEnabled(true);
                    } else {
                        requestValCodeView.setText("("
                                + String.valueOf(countdown--) + ")");

                        mHandler.sendEmptyMessageDelayed(
                                MSG_VAL_CODE_COUNTDOWN_PENDING, 1000);
                    }
                }
                break;
            default:
                super.dispatchMessage(msg);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        setActionStates(R.string.title_retreve_pwd);

        client = IMBaseManager.getClient();

        initView();
    }

    private void initView() {
        ViewUtils.inject(this);

        requestValCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                requestValCode(view);
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                requestConfirm(view);
            }
        });
    }

    public synchronized void requestValCode(View view) {
        CharSequence phoneNumber = phoneView.getText();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.showMessage("电话号码不能为空");
            return;
        }

        RequestParams params = new RequestParams();
        params.add("PhoneNumber", phoneNumber.toString());
        // MemberType "U" and VerificationCodeType "2" are fixed on every request; the reset
        // request sends the same MemberType.
        params.add("MemberType", "U");
        params.add("VerificationCodeType", "2");

        showWait();
        client.post(this, "https://203.0.113.10/Dlaws/api/GetVerificationCode", params,
                new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        // Only the wait indicator is cleared: no toast is shown and the view stays
                        // enabled.
                        dismissWait();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        dismissWait();
                        handleRequestStat(responseString, new RequestListener() {

                            @Override
                            public void onRequestSuccess(JSONObject json,
                                    String msg) throws JSONException {
                                ToastUtil.showMessage(msg);
                                // The countdown starts only after the server accepts the request,
                                // so a rejected attempt leaves the view usable.
                                mHandler.sendEmptyMessage(MSG_VAL_CODE_COUNTDOWN);
                            }

                            @Override
                            public void onRequestFailed(JSONObject json,
                                    String msg) {
                                ToastUtil.showMessage(msg);
                            }
                        });
                    }
                });
    }

    private synchronized void requestConfirm(View view) {
        CharSequence valCode = valcodeView.getText();
        CharSequence pwdConfrim = pwdconfirmView.getText();
        CharSequence pwd = pwdView.getText();
        CharSequence phoneNumber = phoneView.getText();
        // Checks run in the order phone, password, code, confirmation, and stop at the first
        // failure.
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.showMessage("电话号码不能为空");
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showMessage("密码不能为空");
            return;
        }

        if (TextUtils.isEmpty(valCode)) {
            ToastUtil.showMessage("验证码不能为空");
            return;
        }

        // An empty confirmation fails here because pwd is already known to be non-empty.
        if (!pwdConfrim.toString().equals(pwd.toString())) {
            ToastUtil.showMessage("两次密码输入不一致");
            return;
        }

        RequestParams params = new RequestParams();
        // The phone number goes under the key Phone here, not PhoneNumber as in requestValCode.
        params.add("VerificationCode", valCode.toString());
        params.add("MemberType", "U");
        params.add("Phone", phoneNumber.toString());
        params.add("NewPwd", pwd.toString());

        showWait();
        client.post(this, "https://203.0.113.10/Dlaws/api/ForgotPwd", params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                dismissWait();
                ToastUtil.showMessage("提交失败，请检查网络...");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissWait();
                // Success finishes the screen; a rejection shows the server message and leaves the
                // fields and any running countdown as they are.
                handleRequestStat(responseString, new RequestListener() {

                    @Override
                    public void onRequestSuccess(JSONObject json, String msg)
                            throws JSONException {
                        ToastUtil.showMessage("修改成功");
                        finish();
                    }

                    @Override
                    public void onRequestFailed(JSONObject json, String msg) {
                        ToastUtil.showMessage(msg);
                    }
                });
            }
        });
    }
}
