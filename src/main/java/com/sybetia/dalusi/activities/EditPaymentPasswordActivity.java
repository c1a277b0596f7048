/*
 * Lets a signed-in user set a new six-digit payment password, confirmed with their login password.
 * onCreate inflates the layout, takes the shared HTTP client from IMBaseManager and binds the
 * views. A click on submit runs requestSubmit, which checks the token and then the three fields in
 * order, stopping at the first problem with a toast. Only when every check passes is a POST sent
 * with the login password and the new payment password. The reply goes to handleRequestStat, and
 * only its success branch closes the screen.
 */
package com.sybetia.dalusi.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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

public class EditPaymentPasswordActivity extends GeneralActivity {

    private static final String TAG = EditPaymentPasswordActivity.class
            .getSimpleName();

    /**
     * Shared client from IMBaseManager, kept so requestSubmit can pass it to setToken and reuse it
     * for the POST.
     */
    private AsyncHttpClient client;

    @ViewInject(R.id.edit_pay_pwd_login_pwd)
    private EditText loginView;
    @ViewInject(R.id.edit_pay_pwd_payment_pwd)
    private EditText payView;
    @ViewInject(R.id.edit_pay_pwd_confrim_payment_pwd)
    private EditText confirmPayView;
    @ViewInject(R.id.edit_pay_pwd_submit)
    private View submitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_payment_password);
        setActionStates(R.string.title_edit_payment_pwd);

        // Must be assigned before any click reaches requestSubmit, which dereferences it.
        client = IMBaseManager.getClient();

        initView();
    }

    private void initView() {
        // ViewUtils.inject fills the @ViewInject fields from the layout set in onCreate, so it
        // must run after setContentView and before any field below is touched.
        ViewUtils.inject(this);

        submitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestSubmit();
            }
        });

        // Caps the login password at 16 typed characters; each setFilters call replaces whatever
        // filters the layout declared.
        loginView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                16) });

        // Both payment fields are capped at 6, so together with the length check in requestSubmit
        // the new password is exactly six characters.
        payView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });

        confirmPayView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                6) });
    }

    private void requestSubmit() {
        // Nothing is validated or sent unless setToken(client) returns true; any feedback for that
        // case comes from GeneralActivity.
        if (!setToken(client)) {
            return;
        }

        CharSequence loginPwd = loginView.getText();
        CharSequence payPwd = payView.getText();
        CharSequence confirmPwd = confirmPayView.getText();

        if (TextUtils.isEmpty(loginPwd)) {
            ToastUtil.showMessage("登录密码不能为空");
            return;
        }

        if (TextUtils.isEmpty(payPwd)) {
            ToastUtil.showMessage("支付密码不能为空");
            return;
        }

        // The filter already blocks more than six characters, so this only rejects shorter values,
        // e.g. "1234" with length 4.
        if (payPwd.length() != 6) {
            ToastUtil.showMessage("请输入六位支付密码");
            return;
        }

        if (TextUtils.isEmpty(confirmPwd)) {
            ToastUtil.showMessage("确认密码不能为空");
            return;
        }

        // Compared as Strings because the Editable objects are not equal by content.
        if (!payPwd.toString().equals(confirmPwd.toString())) {
            ToastUtil.showMessage("两次密码不一致");
            return;
        }

        // The confirmation is never sent; it only guards against a typing mistake on the device.
        RequestParams params = new RequestParams();
        params.add("LoginPwd", loginPwd.toString());
        params.add("NewPwd", payPwd.toString());

        // showWait is paired with dismissWait in both callbacks, so the indicator clears whether
        // the request fails or gets a reply.
        showWait();
        client.post(this, "https://203.0.113.10/Dlaws/api/ChangeWalletPwd", params,
                new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        dismissWait();
                        // Network or HTTP failures go to the shared handler, tagged with this
                        // class's TAG.
                        handleNetFailed(TAG, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        dismissWait();
                        // A reply is routed to the success or failure listener below; only success
                        // finishes the activity, so a rejection keeps the typed values for another
                        // try.
                        handleRequestStat(responseString, new RequestListener() {

                            @Override
                            public void onRequestSuccess(JSONObject json,
                                    String msg) throws JSONException {
                                ToastUtil.showMessage("修改成功");
                                finish();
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
}
