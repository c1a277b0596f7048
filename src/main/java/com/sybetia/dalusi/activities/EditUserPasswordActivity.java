/*
 * Changes the login password of a signed-in user. onCreate finishes the screen at once if
 * setToken() returns false; otherwise it fetches the shared client and binds the views. Submit
 * runs requestConfirm, which checks login state, requires the current and new passwords and a
 * matching confirmation, then POSTs the current password, the new one and the token. It reads the
 * Status field of the JSON reply itself instead of going through handleRequestStat.
 */
package com.sybetia.dalusi.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

public class EditUserPasswordActivity extends GeneralActivity {

    private static final String TAG = EditUserPasswordActivity.class
            .getSimpleName();

    private AsyncHttpClient client;

    @ViewInject(R.id.change_pwd)
    private EditText pwdView;

    @ViewInject(R.id.change_new_pwd)
    private EditText newpwdView;

    @ViewInject(R.id.change_new_pwd_confirm)
    private EditText newpwdconfirmView;

    @ViewInject(R.id.change_submit)
    private View submitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_password);
        setActionStates(R.string.title_change_pwd);

        // Checked before the client is fetched and the views are bound, so a false result leaves a
        // finishing activity with no listeners set.
        if (!setToken()) {
            finish();
            return;
        }

        client = IMBaseManager.getClient();

        initView();
    }

    private void initView() {
        ViewUtils.inject(this);

        submitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                requestConfirm(view);
            }
        });
    }

    /**
     * Each click reruns the checks in order and stops at the first failure with a toast.
     */
    private synchronized void requestConfirm(View view) {
        // A second check at click time through verifyToken, separate from the setToken call in
        // onCreate.
        if (!verifyToken()) {
            ToastUtil.showMessage("用户未登录");
            return;
        }

        CharSequence pwdConfrim = newpwdconfirmView.getText();
        CharSequence pwd = pwdView.getText();
        CharSequence newpwd = newpwdView.getText();
        // The new password is checked before the current one, so with both empty the toast
        // concerns the new password.
        if (TextUtils.isEmpty(newpwd)) {
            ToastUtil.showMessage("新密码不能为空");
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showMessage("密码不能为空");
            return;
        }

        // An empty confirmation can only match an empty new password, which the check above
        // already rules out.
        if (!pwdConfrim.toString().equals(newpwd.toString())) {
            ToastUtil.showMessage("两次密码输入不一致");
            return;
        }

        RequestParams params = new RequestParams();
        params.add("Pwd", pwd.toString());
        params.add("NewPwd", newpwd.toString());
        // Here the token travels as a form field, unlike the payment screen, which passes the
        // client to setToken.
        params.add("Token", getToken());

        showWait();
        client.post(this, "https://203.0.113.10/Dlaws/api/ChangePwd", params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                dismissWait();
                ToastUtil.showMessage("提交失败，请检查网络...");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissWait();
                try {
                    JSONObject json = new JSONObject(responseString);
                    String msg = json.getString("Msg");
                    // Status 1 finishes the screen; 2 shows the server message when it is
                    // non-empty; any other value shows nothing. A missing or unconvertible Msg or
                    // Status throws JSONException, which lands in the catch with only a stack
                    // trace.
                    int errorCode = json.getInt("Status");
                    if (errorCode == 1) {
                        ToastUtil.showMessage("修改密码成功");
                        finish();
                    } else if (errorCode == 2) {
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtil.showMessage(msg);
                        }
                    }
                    // Runs for every reply that parses, after any toast, so the raw response is
                    // logged on success too.
                    Log.d(TAG, responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
