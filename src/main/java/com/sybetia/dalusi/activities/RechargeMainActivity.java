/*
 * Lets the user top up a balance by entering an amount and paying through Alipay or WeChat. The
 * chosen payment type is kept as a String tag on recharge_main_title, which the picker result in
 * onActivityResult sets and handlePayment reads to pick a path. Each path posts the amount to the
 * server to get order details, then hands them to the matching payment SDK. The Alipay outcome
 * comes back as a message on handler. The WeChat path only marks the application as recharging
 * before it sends the request.
 */
package com.sybetia.dalusi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.model.AlipayInfoResult;
import com.sybetia.dalusi.model.PaymentType;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.util.Pay;
import com.sybetia.dalusi.util.PayResult;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import paydemo.wxapi.WxPayGenerator;

/** 充值界面 */

@SuppressLint("HandlerLeak")
public class RechargeMainActivity extends PayableActivity {
	
	private static final String TAG = RechargeMainActivity.class.getSimpleName();
	/**
	 * Message code that handler acts on; the obj of such a message must be the raw result string
	 * that PayResult parses.
	 */
	private static final int SDK_PAY_RESULT = 1;
	private EditText peeView;
	/** 充值方式显示区域 */
	private TextView recharge_main_title;
	/** 提交订单按钮 */
	private View submitView;
	private AsyncHttpClient client;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the thread that created the Activity. Only SDK_PAY_RESULT is handled, and any
		// other what value is ignored.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SDK_PAY_RESULT:
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(RechargeMainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					viewCosRecords();
					// Only status 9000 closes the screen; 8000 and every other status leave it
					// open for another try.
					finish();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(RechargeMainActivity.this, "支付结果确认中",Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(RechargeMainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		setActionStates(R.string.title_recharge);
		
		client = IMBaseManager.getClient();
		initView();
	}
	
	private void initView() {
		View rPayTypeView = findViewById(R.id.recharge_main_payment_type);
		peeView = (EditText) findViewById(R.id.recharge_main_payment_pee);
		recharge_main_title = (TextView) findViewById(R.id.recharge_main_title);
		rPayTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				immediatelyChoicePaymentType(true);
			}
		});
		
		//提交订单
		submitView = findViewById(R.id.recharge_main_next);
		submitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePayment();
			}
		});

		// 设置默认支付方式
		configDefaultPaymentUI(recharge_main_title, false);

	}
	
	private void handlePayment() {
		// Three guards run in order: a token must be set on the client, a payment type must have
		// been chosen, and the amount must not be empty. Each failure returns before any request
		// is made.
		if (!setToken(client)) { return; }
		if (recharge_main_title.getTag() == null) {
			ToastUtil.showMessage("请先选择充值方式!");
			return;
		}
		
		CharSequence peeStr = peeView.getText();
		if(TextUtils.isEmpty(peeStr)){
			ToastUtil.showMessage("请输入金额");
			return;
		}
		
		// The tag holds a numeric string. "0" routes to Alipay and "1" to WeChat; for example, a
		// tag of "1" makes Integer.valueOf return 1 and calls requestPaymentWx. Any other number
		// starts no request.
		String pType = (String) recharge_main_title.getTag();
		switch (Integer.valueOf(pType)) {
		case 0:
			requestPaymentAlipay(peeStr);
			break;
		case 1:
			requestPaymentWx(peeStr);
			break;
		}
		//中断用户操作
		interruptView(submitView);
		peeView.clearFocus();
	}
	
	/**
	 * 微信支付
	 * @param pee
	 */
	private void requestPaymentWx(CharSequence pee) {
		// The amount goes out exactly as typed, as total_fee, together with a recharge type code.
		// The server reply must carry prepay_id.
		if (!setToken()) { return; }
		RequestParams rParams = new RequestParams();
		rParams.add("Type", RequestConstant.TYPE_GET_WX_INFO_RECHARGE);
		rParams.add("total_fee", pee.toString());
		showWait();
		IMBaseManager.getClient().post(this, "https://203.0.113.10/Dlaws/api/U_GetWxPrepayId", rParams, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissWait();
				handleNetFailed(responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissWait();
				handleRequestStat(responseString, new RequestListener() {
					
					@Override
					public void onRequestSuccess(JSONObject result, String message) throws JSONException {
						// getString throws JSONException when prepay_id is missing, which leaves
						// this method before the recharge flag is set or the request is sent.
						String prepayId = result.getString("prepay_id");
						WxPayGenerator wxGen = new WxPayGenerator(prepayId, RechargeMainActivity.this);
						// The flag is set before sendPayReq, marking this WeChat payment as a
						// recharge for any code that reads it later.
						DLSApplication.setIsRecharge(true);
						wxGen.sendPayReq();
					}
					
					@Override
					public void onRequestFailed(JSONObject result, String message) {
						ToastUtil.showMessage(message);
					}
				});
			}
		});
	}
	
	/**
	 * 支付宝支付
	 * @param pee
	 */
	private void requestPaymentAlipay(CharSequence pee) {
		if (!setToken(client)) { return; }
		RequestParams rParams = new RequestParams();
		// Unlike the WeChat path, this path converts the type constant with String.valueOf and
		// posts through the client kept from onCreate.
		rParams.add("Type", String.valueOf(RequestConstant.TYPE_GET_ALIPAY_INFO_RECHARGE));
		rParams.add("total_fee", pee.toString());
		showWait();
		client.post(this, "https://203.0.113.10/Dlaws/api/GetAlipayInfo", rParams, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissWait();
				handleRequestStat(responseString, new RequestListener() {
					
					@Override
					public void onRequestSuccess(JSONObject result, String message) throws JSONException {
						dismissWait();
						// Gson maps the whole result object onto AlipayInfoResult. Its trade
						// number, subject, body, fee and notify URL go to Pay, which is given
						// handler so the outcome can come back as an SDK_PAY_RESULT message.
						AlipayInfoResult alipayInfo = new Gson().fromJson(result.toString(), AlipayInfoResult.class);
						if (alipayInfo != null) {
							LogUtils.d("Pay.getInstatnce url = " + alipayInfo.getNotify_Url());
							Pay.getInstatnce(handler).pay(RechargeMainActivity.this, alipayInfo.getOut_Trade_No(),
									alipayInfo.getSubject(), alipayInfo.getBody(), alipayInfo.getTotal_Fee(),
									alipayInfo.getNotify_Url());
						}
					}
					
					@Override
					public void onRequestFailed(JSONObject result, String message) {
						dismissWait();
						ToastUtil.showMessage(message);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CHOICE_TYPE
				&& resultCode == Activity.RESULT_OK && null != data) {
			// Only a RESULT_OK reply to REQUEST_CODE_CHOICE_TYPE that carries data is used. The
			// PaymentType under the "index" extra supplies both the visible name and the id tag
			// that handlePayment switches on, and it is stored as the latest choice.
			PaymentType type = data.getParcelableExtra("index");
			if(type != null){
				recharge_main_title.setText(type.getPaymentTypeName());
				recharge_main_title.setTag(type.getPaymentTypeId());
				persistLatestPaymentType(type);
			}
		}
	}
}
