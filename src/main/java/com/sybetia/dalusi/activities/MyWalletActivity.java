/*
 * Wallet screen. It finishes at once when no token can be set. Otherwise it injects its views,
 * fetches the balance, shows it as "￥…元" and stores it under "key_user_account_bal". Five entry
 * rows each start their own action through one shared click listener. The action button opens a
 * password dialog, and when input is completed the dialog closes and the edit-payment-password
 * action starts.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.view.ValidatePwdDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 文件名称: MyWalletActivity.java
 * <p>
 * 文件描述: 我的钱包
 */
public class MyWalletActivity extends GeneralActivity {

    /**
     * Rows wired to mOnStartActivityListner. Each id here also needs a case in its switch, or a
     * click does nothing.
     */
    private static final int[] viewsId = { R.id.my_wallet_recharge,
            R.id.my_wallet_coupon, R.id.my_wallet_comsuming_records,
            R.id.my_wallet_withdraw_cash, R.id.my_wallet_credit_card_select };

    private static final String TAG = MyWalletActivity.class.getSimpleName();

    private Context context;
    private AsyncHttpClient client;

    @ViewInject(R.id.my_wallet_balance)
    private TextView balanceView;
    private InputMethodManager imm;

    private ValidatePwdDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        setActionStates(R.string.title_wallet, R.string.action_wallet_password, -1);

        // Without a token the activity finishes before any view is injected or any request is
        // sent.
        if (!setToken()) {
            finish();
        } else {
            // These are assigned only on the token path, so the client is never read after finish.
            context = getApplicationContext();
            client = IMBaseManager.getClient();
            initView();
        }
    }

    private void initView() {
        // Must run before requestBalance so balanceView is already set when the response arrives.
        ViewUtils.inject(this);// 注入view和事件
        requestBalance();

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Ids not found in the inflated layout are skipped rather than failing.
        for (int index = 0; index < viewsId.length; index++) {
            View v = findViewById(viewsId[index]);
            if (v != null) {
                v.setOnClickListener(mOnStartActivityListner);
            }
        }

        // Keeps an existing dialog if one is already assigned, and otherwise creates one bound to
        // this activity.
        mDialog = mDialog == null ? new ValidatePwdDialog(this) : mDialog;
        mDialog.setOnInputCompletedListener(new ValidatePwdDialog.OnInputCompletedListener() {

            @Override
            public void onInputCompleted(String pwd) {
                // Dismisses before starting the next screen. The entered text is not passed on.
                mDialog.dismiss();
                startActivity(new Intent(
                        "com.sybetia.dalusi.action.edit.payment.password"));
            }

        });
        setOnOneActionClickedListener(new OnOneActionClickedListener() {
            @Override
            public void OnOneActionClicked(View oneAction) {
                mDialog.show();
            }
        });
    }

    /**
     * Maps each row id to its action string. An id with no case leaves action null, so nothing
     * starts.
     */
    private View.OnClickListener mOnStartActivityListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String action = null;
            switch (v.getId()) {
                case R.id.my_wallet_recharge:
                    action = "com.sybetia.dalusi.action.recharge.main";
                    break;
                case R.id.my_wallet_comsuming_records:
                    action = "com.sybetia.dalusi.action.view.cosuming.records";
                    break;
                case R.id.my_wallet_withdraw_cash:
                    action = "com.sybetia.dalusi.action.withdraw.cash";
                    break;
                case R.id.my_wallet_credit_card_select:
                    action = "com.sybetia.dalusi.action.view.credit.card";
                    break;
                case R.id.my_wallet_coupon:
                    action = "com.sybetia.dalusi.action.view.conpon.list";
                    break;
                default:
                    break;
            }
            if (action != null) {
                startActivity(new Intent(action));
            }
        }
    };

    private void requestBalance() {
        // With no token the balance text stays as the layout left it.
        if (!setToken(client)) {
            return;
        }
        // The query string ends with "?" and no parameters are passed.
        client.get(this, "https://203.0.113.10/Dlaws/api/CheckWalletBalance?", null,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        handleNetFailed(TAG, responseString);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        handleRequestStat(responseString, new RequestListener() {

                            @Override
                            public void onRequestSuccess(JSONObject result,
                                                         String errMsg) throws JSONException {
                                // A missing "Balance" key makes getString throw JSONException from
                                // this listener.
                                String balance = result.getString("Balance");
                                // An empty balance changes neither the view nor the stored value.
                                if (!TextUtils.isEmpty(balance)) {
                                    balanceView.setText("￥" + balance + "元");

                                    putString("key_user_account_bal",
                                            balance);
                                }
                            }

                            @Override
                            public void onRequestFailed(JSONObject result,
                                                        String errMsg) {
                                ToastUtil.showMessage(errMsg);
                            }

                        });
                    }
                });
    }
}
