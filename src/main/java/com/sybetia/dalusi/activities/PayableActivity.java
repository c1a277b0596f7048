/*
 * Base activity for the payment screens. On creation it registers a receiver for the WeChat pay
 * and recharge success broadcasts, and it unregisters that receiver in onDestroy. The payment type
 * chosen last is saved through putString under two keys and read back as the default.
 * configDefaultPaymentUI writes that type's name into a label and its id into the label's tag, and
 * subclasses later read the tag to pick the payment flow. Further helpers open the type chooser,
 * decide whether a coupon alone covers the amount, add the coupon to request params, send the
 * coupon-only payment and leave the screen after a success.
 */
package com.sybetia.dalusi.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.base.PayEventResolver;
import com.sybetia.dalusi.gson.bean.CouponItem;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.model.PaymentType;
import com.sybetia.dalusi.support.IMBaseManager;

import java.io.Serializable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PayableActivity extends GeneralActivity {
	/**
	 * Request codes for startActivityForResult. Subclasses match them in onActivityResult to tell
	 * a payment-type result from a coupon result.
	 */
	protected static final int REQUEST_CODE_CHOICE_TYPE = 1;
	protected static final int REQUEST_CODE_CHOICE_COUPON = 2;
	
	/**
	 * Payment type ids kept as label tags and in preferences. PaymentConfirmActivity parses the
	 * tag and switches on 0, 1 and 2.
	 */
	protected static final String TYPE_PAYMENT_ALIPAY = "0";
	protected static final String TYPE_PAYMENT_WX= "1";
	protected static final String TYPE_PAYMENT_WALLET = "2";
	private static final double COUPON_LEAST_NUM = 50.00;

	/**
	 * The registered receiver is kept so that onDestroy unregisters the same instance it
	 * registered.
	 */
	private BroadcastReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configReceiver();
	}
	
	/**
	 * One PayEventResolver instance receives both actions, so a WeChat payment and a WeChat
	 * recharge success reach this activity the same way.
	 */
	private void configReceiver() {
		BroadcastReceiver receiver = new PayEventResolver(this);
		IntentFilter filter = new IntentFilter("on_wx_pay_success");
		filter.addAction("on_wx_recharge_success");
		registerReceiver(receiver, filter);
		mReceiver = receiver;
	}
	
	private void unRegisterReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}
	
	/**
	 * The id and the name go under separate keys, and getDefaultPaymentType reads both back.
	 */
	protected void persistLatestPaymentType(PaymentType paymentType) {
		putString("key_payment_id", paymentType.getPaymentTypeId());
		putString("key_payment_description", paymentType.getPaymentTypeName());
	}
	
	protected PaymentType getDefaultPaymentType() {
		// The PaymentType constructor takes the description first and the id second, the reverse
		// of the order used when saving.
		PaymentType type = new PaymentType(getString("key_payment_description"), getString("key_payment_id"));
		return type;
	}
	
	protected void configDefaultPaymentUI(TextView label) {
		configDefaultPaymentUI(label, true);
	}
	
	/** 
	 * configDefaultPaymentUI:(根据支付类型刷新界面). 
	 */
	protected void configDefaultPaymentUI(TextView label, boolean show) {
		// Cases: with nothing stored and show true, the label defaults to the wallet. With nothing
		// stored and show false, the label is left as it was. With the wallet stored and show
		// false, the method returns without touching the label. Otherwise the stored name and id
		// are shown, for example name text with tag "0".
		PaymentType type = getDefaultPaymentType();
		String id = type.getPaymentTypeId();
		String name = type.getPaymentTypeName();
		if (label != null) {
			if (type.isEmpty()) {
				if (show) {
					label.setTag(TYPE_PAYMENT_WALLET);
					label.setText("钱包支付");
				}
			} else {
				if (id.equals(TYPE_PAYMENT_WALLET) && !show) {
					return;
				}
				label.setText(name);
				label.setTag(id);
			}
		}
	}
	
	/** 
	 * interruptView:(避免多次点击). 
	 */
	protected void interruptView(final View button) {
		// Disables the view and posts a runnable on its own queue that enables it again after 3000
		// ms, so taps during those 3 seconds are ignored.
		button.setEnabled(false);
		button.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				button.setEnabled(true);
			}
		}, 3000);
	}
	
	protected void immediatelyChoicePaymentType() {
		immediatelyChoicePaymentType(false);
	}
	
	/** 
	 * immediatelyChoicePaymentType:(立即选择支付方式). 
	 */
	protected void immediatelyChoicePaymentType(boolean filter) {
		Intent it = new Intent("com.sybetia.dalusi.action.payment.type");
		PaymentType type = getDefaultPaymentType();
		// The "id" extra is the String "0" when nothing is stored; otherwise it is an Integer
		// parsed from the stored id, so a stored "2" becomes Integer 2. parseInt throws if the
		// stored id is not numeric.
		it.putExtra("id", type.isEmpty() ? "0" : (Serializable) Integer.valueOf(Integer.parseInt(type.getPaymentTypeId())));
		if (filter) {
			// The "no_wallet" option is added only when filter is true; the no-argument overload
			// passes false.
			it.putExtra("option", "no_wallet");
		}
		startActivityForResult(it, REQUEST_CODE_CHOICE_TYPE);
	}
	
	/** 
	 * isNeedCouponPay:(是否是代金券支付：代金券面额不低于支付金额). 
	 */
	protected boolean isNeedCouponPay(double pay, CouponItem couponItem) {
		// Coupon-only payment applies when the coupon's value is at least the amount due. Pay 30.0
		// with a 50 coupon gives true, pay 80.0 with a 50 coupon gives false, and a null coupon
		// always gives false.
		return (couponItem != null && (pay <= couponItem.getValue()));
	}
	
	/** 
	 * requestCouponParams:(请求参数中添加coupon). 
	 */
	protected RequestParams requestCouponParams(RequestParams params, CouponItem couponItem) {
		if (couponItem != null) {
			// Adds the coupon under the key "CouponId". The coupon-only request below uses
			// "couponId".
			params.add("CouponId", couponItem.getCouponId());
		}
		return params;
	}
	
	/**
	 * With requestGoHome set, this saves the pending order count and opens the home screen on page
	 * 0, passing the order id when the launching intent carried a "Result" order. Without it, the
	 * launching intent is returned with RESULT_OK. Both paths finish this activity.
	 */
	protected void redirectAfterPay(boolean requestGoHome) {
		if (requestGoHome) {
			DLSApplication.persistPendingOrderCount(this);
			Intent it = new Intent("com.sybetia.dalusi.home");
 			it.putExtra("requestPage", 0);
			NewOrderBean order = getIntent().getParcelableExtra("Result");
			if (order != null) {
				it.putExtra("orderId", order.getOrderId());
			}
 			startActivity(it);
		} else {
			setResult(RESULT_OK, getIntent());
		}
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is released before the superclass tears down.
		unRegisterReceiver();
		super.onDestroy();
	}
	
	/** 
	 * requestPaymentCoupon:(仅使用优惠券). 
	 */
	protected void requestPaymentCoupon(NewOrderBean order, CouponItem couponItem) {
		// Nothing is sent when setToken() fails or no coupon is chosen.
		if (setToken() && couponItem != null) {
			RequestParams params = new RequestParams();
			// Falls back to the legal-document order id when the order has no regular order id.
			params.add("orderId", order.getOrderId() == null 
					? order.getLegalDocumentOrderId() : order.getOrderId());
			params.add("couponId", couponItem.getCouponId());
			LogUtils.d("[requestPaymentCoupon] orderId = " + order + "couponId" + couponItem.getCouponId());
			showWait();
			IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/U_PayFromCouponOnly", params, new TextHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					// The wait indicator is closed before the response is parsed, so both listener
					// branches run with it already gone.
					dismissWait();
					handleRequestStat(content, new RequestListener() {
						
						@Override
						public void onRequestSuccess(JSONObject data, String hint) throws JSONException {
							ToastUtil.showMessage(hint);
							// Success returns RESULT_OK with the launching intent and finishes
							// directly, without going through redirectAfterPay.
							setResult(RESULT_OK, getIntent());
			    			finish();
						}
						
						@Override
						public void onRequestFailed(JSONObject data, String hint) {
							ToastUtil.showMessage(hint);
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					dismissWait();
	    			handleNetFailed(responseString);
				}
			});
		}
	}
	
	protected void viewCosRecords() {
		// Opens the consumption records screen with "direct" set to 1.
		Intent it = new Intent("com.sybetia.dalusi.action.view.cosuming.records");
		it.putExtra("direct", 1);
		startActivity(it);
	}
}
