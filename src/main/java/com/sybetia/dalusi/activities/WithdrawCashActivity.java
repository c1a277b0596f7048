/*
 * Lets the user withdraw wallet cash to a chosen bank card. On create it injects the views, then
 * puts a balance read under "key_user_account_bal" into the amount field's hint. If that value is
 * empty, it fetches the balance from the server and stores it. Picking a card starts another
 * activity for a result. The returned card's id is kept as the label view's tag, and its bank name
 * plus last four digits become the label text. Submitting checks the token, the card tag and a
 * non-zero amount, then opens a password dialog. Completing that dialog posts amount, card id and
 * password; on success the page sets RESULT_OK and finishes.
 */
package com.sybetia.dalusi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.IMEUtils;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.BankCardBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.view.ValidatePwdDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/** 提现页面 */
public class WithdrawCashActivity extends GeneralActivity{

    private static final String TAG =WithdrawCashActivity.class.getSimpleName();
    /**
     * Set once in onCreate and shared by the balance request and the withdrawal post.
     */
    private AsyncHttpClient client;

    /**
     * Matches the card picker's result in onActivityResult; other request codes are ignored there.
     */
    private static final int REQUEST_CODE_SELECT_CREDIT_CARD = 1;

    /** 银行卡标签view */
    @ViewInject(R.id.withdraw_bank_label)
    private TextView bankLabelView;

    /** 余额view */
    @ViewInject(R.id.withdraw_balance)
    private EditText balView;

    /** 验证密码 */
    private ValidatePwdDialog dialog;

    /** 确认 */
    @ViewInject(R.id.withdraw_submit)
    private View submitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_cash);
        setActionStates(R.string.title_withdraw);
        // The client must be set before initData, because requestBalance may use it right away.
        client = IMBaseManager.getClient();
        // initView must run before initData, since injection fills balView, which initData writes
        // the hint into.
        initView();
        initData();
    }

    //view相关的初始化
    private void initView() {
        // Fills every @ViewInject field, so submitView, balView and bankLabelView are usable by
        // the listeners below.
        ViewUtils.inject(this);

        View view = findViewById(R.id.withdraw_card_select);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is reached by an implicit action string, and its answer returns
                // through onActivityResult.
                Intent it = new Intent("com.sybetia.dalusi.action.select.credit.card");
                startActivityForResult(it, REQUEST_CODE_SELECT_CREDIT_CARD);
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrepareSubmit();
            }
        });

        // Caps the typed amount at 10 characters; setFilters replaces any filters the layout set.
        balView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
    }

    //数据初始化
    private void initData() {
        // A cached balance avoids the network call; a null or empty value falls through to
        // requestBalance.
        String bal = getString("key_user_account_bal");
        if (!TextUtils.isEmpty(bal)) {
            balView.setHint("当前余额为"+bal+"元");
        }else {
            requestBalance();
        }
    }

    //请求当前余额
    private void requestBalance(){
        // When setToken on the shared client returns false, the page closes instead of asking for
        // a balance.
        if (!(setToken(client))) {
            finish();
            return;
        }
        client.get(this, "https://203.0.113.10/Dlaws/api/CheckWalletBalance?"
                , null, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        handleNetFailed(TAG, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        handleRequestStat(responseString, new RequestListener() {
                            @Override
                            public void onRequestSuccess(JSONObject result, String message) throws JSONException {
                                // getString throws JSONException if "Balance" is absent; the
                                // signature lets it propagate out of this callback.
                                String balance = result.getString("Balance");
                                if (!TextUtils.isEmpty(balance)) {
                                    balView.setHint("当前余额为"+balance+"元");
                                    // Caching here lets the next initData show the hint without a
                                    // request.
                                    putString("key_user_account_bal", balance);
                                }
                            }

                            @Override
                            public void onRequestFailed(JSONObject result, String message) {
                                ToastUtil.showMessage(message);
                                // Hides the keyboard tied to balView so the failure toast is not
                                // covered.
                                IMEUtils.hiddenSoftInputMethod(
                                        WithdrawCashActivity.this
                                        , balView);
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SELECT_CREDIT_CARD:
                // Cancelled or other result codes leave the current card choice unchanged.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The picker is expected to return the chosen card as a parcelable extra
                        // named "bean".
                        BankCardBean bean = data.getParcelableExtra("bean");
                        if (bean != null) {
                            updateView(bean);
                        }else
                            Log.d(TAG, "[onActivityResult] bean = null!");
                    }else {
                        Log.d(TAG, "[onActivityResult] data = null!");
                    }
                }
                break;
        }
    }

    //更新数据
    private void updateView(BankCardBean data){
        String bankName = data.getBankName();
        String memberBankCardId = data.getMemberBankCardId();
        String cardNumber = data.getCardNumber();
        // labelName is null when the card number is empty; the early return then keeps any earlier
        // selection.
        String labelName = recombineLabelName(bankName, cardNumber);

        if (TextUtils.isEmpty(labelName)) {
            Log.d(TAG,"updateView labelName = "+labelName);
            return;
        }

        bankLabelView.setText(labelName);
        // The tag carries the card id to onPrepareSubmit, where a null tag means no card has been
        // chosen yet.
        bankLabelView.setTag(memberBankCardId);
    }

    //重组银行卡标签名字
    private String recombineLabelName(String bankName, String cardNumber){
        String labelName = null;
        if (!TextUtils.isEmpty(cardNumber)) {
            String abbr = cardNumber;
            if (cardNumber.length()>4) {
                abbr = cardNumber.substring(cardNumber.length() - 4);
            }
            labelName = bankName + "(" + abbr + ")";
        }
        return labelName;
    }

    //确认提取金额
    private void onPrepareSubmit(){
        if (bankLabelView == null)
            return;
        // If setToken returns false, submission stops without any message.
        if (!(setToken(client))) {
            return;
        }
        if (bankLabelView.getTag() == null) {
            ToastUtil.showMessage("请先选择银行卡!");
            return;
        }
        // The tag is only ever set from updateView as a String, so this cast matches it.
        final String memberBankCardId = (String) bankLabelView.getTag();
        final CharSequence bal = balView.getText();

        if (TextUtils.isEmpty(bal)) {
            ToastUtil.showMessage("请先输入提取金额!");
            return;
        }

        // An unparseable amount is treated as 0, so both "abc" and "0.00" get the zero message and
        // a cleared field.
        double amount;
        try {
            amount = Double.parseDouble(bal.toString());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount == 0) {
            ToastUtil.showMessage("提取金额不能是0");
            balView.getEditableText().clear();
            return;
        }

        final RequestParams params = new RequestParams();
        // The text is sent as typed, not the parsed double, so "12.50" goes out unchanged.
        params.add("amount", bal.toString());
        params.add("bankCardId", memberBankCardId);

        // One dialog is reused across submits; the listener is replaced each time so it captures
        // this submit's params.
        dialog = dialog == null? new ValidatePwdDialog(this) : dialog;
        dialog.setOnInputCompletedListener(new ValidatePwdDialog.OnInputCompletedListener() {
            @Override
            public void onInputCompleted(String pwd) {
                params.add("WalletPwd",pwd);
                onSubmit(params);
            }
        });
        dialog.show();
    }

    //提交
    private void onSubmit(RequestParams params){
        // The wait indicator is dismissed first in both callbacks, before any result handling.
        showWait();
        client.post(this, "https://203.0.113.10/Dlaws/api/DrawCash"
                , params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        dismissWait();
                        handleNetFailed(TAG, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        dismissWait();
                        handleRequestStat(responseString, new RequestListener() {
                            @Override
                            public void onRequestSuccess(JSONObject result, String message) throws JSONException {
                                ToastUtil.showMessage(message);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // RESULT_OK tells the calling activity the withdrawal went
                                // through.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onRequestFailed(JSONObject result, String message) {
                                ToastUtil.showMessage(message);
                                // On a reported failure only the dialog closes; the page stays so
                                // the user can retry.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });
    }
}
