/*
 * Turns the parent price picker into a buy screen. onCreate puts a buy button in the action bar,
 * and each tap calls requestAddOrder. That method builds the order from whichever choice is on
 * screen and posts it with the inherited client. On a successful reply it starts the payment
 * screen with the new order and closes this one. bussId, customView, selector, mAdapter and client
 * are parent state read after the parent's onCreate.
 */
package com.sybetia.dalusi.ui.consultation.idetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.ui.consultation.PayImmediatelyActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The price picker started from a business row (BusinessPileAdapter) with the extras
 * "BussinessId" and "CategoryId"; its bar's button orders the chosen option, as
 * BusinessDetailActivity does, and opens the payment screen.
 */
public class PayImmediatelyActivityExt extends PayImmediatelyActivity {

    private static final String TAG = PayImmediatelyActivityExt.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first, so the views and fields that requestAddOrder reads
        // exist before the listener can fire.
        super.onCreate(savedInstanceState);
        setActionStates(-1, R.string.action_buy, -1);
        setOnOneActionClickedListener(new OnOneActionClickedListener() {
            @Override
            public void OnOneActionClicked(View oneAction) {
                requestAddOrder();
            }
        });
    }

    private void requestAddOrder() {
        RequestParams params = new RequestParams();
        params.add("BussinessId", String.valueOf(bussId));
        String url = "https://203.0.113.10/Dlaws/api/U_AddOrder?";
        // A visible custom view takes precedence over any list choice. It switches the request to
        // the accompanying-lawyer order and sends the picker's hours text in place of a PriceId.
        if (customView.getVisibility() == View.VISIBLE) {
            url = "https://203.0.113.10/Dlaws/api/U_AddAccompanyingLawyerOrder";
            params.add("AccompanyingHours", selector.getSelectedText());
        } else if (mAdapter != null && mAdapter.getLastSelectedPos() >= 0) {
            params.add("PriceId", String.valueOf(mAdapter.getItem(mAdapter.getLastSelectedPos()).getPriceId()));
        } else {
            ToastUtil.showMessage("请先选择要购买的服务");
            return;
        }
        params.add("Province", DLSApplication.getCurrentProvince());
        params.add("City", DLSApplication.getCurrentCity());
        params.add("Number", "1");
        // Checked after the choice, so a missing choice shows its toast even without a token. A
        // false return ends here, with no request and no wait dialog.
        if (!setToken(client)) {
            return;
        }
        showWait();
        client.post(this, url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissWait();
                handleRequestStat(responseString, new RequestListener() {
                    @Override
                    public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                        // The payment types go under the same keys as
                        // RequestConstant.KEY_GET_WX_INFO and KEY_GET_ALIPAY_INFO. The WeChat type
                        // is a String and the Alipay type an int, matching how they are read back.
                        Intent it = new Intent("com.sybetia.dalusi.action.confirm.payment");
                        it.putExtra("Result", new Gson().fromJson(result.toString(), NewOrderBean.class));
                        it.putExtra("requestType", "1");
                        it.putExtra("requestType_wx", RequestConstant.TYPE_GET_WX_INFO_ORDER);
                        it.putExtra("requestType_alipay", RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);
                        it.putExtra("requestGoHome", true);
                        startActivity(it);
                        finish();
                    }

                    @Override
                    public void onRequestFailed(JSONObject result, String errMsg) {
                        ToastUtil.showMessage(errMsg);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissWait();
                handleNetFailed(TAG, responseString);
            }
        });
    }
}
