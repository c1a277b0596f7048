/*
 * The main payment submit screen for an order or an invoice. Its extras give the payable item and
 * the request-type values the server calls need, and the screen shows the number and the amount.
 * The user picks a payment type through the base chooser, and for orders only, a coupon.
 * handlePayment sends a coupon-only payment when the coupon covers the amount. Otherwise it
 * dispatches on the type tag to Alipay (server-built order info, then the SDK, whose result
 * arrives through handler), WeChat (a server prepay id handed to WxPayGenerator) or the wallet.
 * The Alipay and wallet successes mark the local IOrder completed and then call redirectAfterPay.
 */
package com.sybetia.dalusi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.db.dao.IOrderDao;
import com.sybetia.dalusi.db.model.IOrder;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.CouponItem;
import com.sybetia.dalusi.gson.bean.InvoiceResult;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.model.AlipayInfoResult;
import com.sybetia.dalusi.model.PaymentType;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.ui.payment.CouponListActivity;
import com.sybetia.dalusi.util.Pay;
import com.sybetia.dalusi.util.PayResult;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import paydemo.wxapi.WxPayGenerator;

/**
 * 主要的支付提交界面，包含支付宝支付、微信支付以及钱包支付
 */
public class PaymentConfirmActivity extends PayableActivity {
	
	private static final String TAG = PaymentConfirmActivity.class.getSimpleName();

	@ViewInject(R.id.pay_confirm_order_number)
	private TextView orderNumberView;
	@ViewInject(R.id.pay_confirm_price)
	private TextView priceView;
	@ViewInject(R.id.pay_confirm_payment_type)
	private TextView payTypeView;
	@ViewInject(R.id.coupon)
	private View couponView;
	@ViewInject(R.id.coupon_enable)
	private TextView couponEnableView;
	@ViewInject(R.id.choice_coupon)
	private View couponSelector;
	@ViewInject(R.id.coupon_price_label)
	private TextView couponLabelView;
	@ViewInject(R.id.pay_confirm_submit)
	private TextView submitView;
	
	/**
	 * Shared HTTP client from IMBaseManager, used for the token check, Alipay and wallet requests.
	 */
	private AsyncHttpClient client;
	private NewOrderBean order;
	private InvoiceResult invoice;
	/**
	 * Passed to redirectAfterPay to choose between going home and returning a result.
	 */
	private boolean requestGoHome;
	/**
	 * Sent as the "type" parameter of the wallet payment.
	 */
	private String requestType;
	/**
	 * Defaults to -1 when absent; requestPaymentAlipay compares it against RequestConstant values
	 * to choose which id to send.
	 */
	private int requestType_alipay;
	private String requestType_wx;
	/**
	 * Local database record marked completed after a successful Alipay or wallet payment; it may
	 * be null.
	 */
	private IOrder iOrder;
	
	/**
	 * The coupon chosen in CouponListActivity, or null for none. handlePayment and every request
	 * builder read it.
	 */
	private CouponItem currentCouponItem;
	
	public NewOrderBean getOrder() {
		return order;
	}

	public void setOrder(NewOrderBean order) {
		this.order = order;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Without extras there is nothing to pay, so the screen closes before any layout is set.
		if (bundle == null) {
			ToastUtil.showMessage("订单异常,请重新提交");
			finish();
		}else{
			client = IMBaseManager.getClient();
			order = bundle.getParcelable("Result");
			iOrder = bundle.getParcelable("entity");
			invoice = bundle.getParcelable("invoice");
			requestType = bundle.getString("requestType");
			requestType_alipay = bundle.getInt("requestType_alipay", -1);
			requestType_wx = bundle.getString("requestType_wx");
			requestGoHome = bundle.getBoolean("requestGoHome", false);
			// The layout must be set before initView, because view injection and findViewById need
			// the inflated views.
			setContentView(R.layout.activity_payment_confirm);
			initView();
			initData();
		}
	}

	private void initData() {
		ViewUtils.inject(this);
		String orderNumber;
		String orderPay;
		// An order takes priority over an invoice. For an invoice, the number shown is the receipt
		// id and the amount is the postage. With neither, the screen finishes.
		if (order != null) {
			orderNumber = order.getOrderNum();
			orderPay = order.getPay();
		} else if (invoice != null) {
			orderNumber = String.valueOf(invoice.getRecieptId());
			orderPay = String.valueOf(invoice.getPostage());
		} else {
			finish();
			return;
		}
		orderNumberView.setText(orderNumber);
		priceView.setText(orderPay);
	}

	private void initView() {
		ViewUtils.inject(this); // 初始化注入ViewUtils
		setActionStates(R.string.title_payment);
		// Shows the saved payment type, or the wallet when none is saved.
		configDefaultPaymentUI(payTypeView);
		View paymentSelectorView = findViewById(R.id.payment_confirm_type_select);
		paymentSelectorView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				immediatelyChoicePaymentType();
			}
		});
		submitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePayment();
			}
		});
		// The coupon row is hidden for invoices and the selector is wired only for orders, so
		// currentCouponItem can be set only when paying an order.
		if (invoice != null) {
			couponView.setVisibility(View.GONE);
		} else {
			couponSelector.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startChoiceCoupon();
				}
			});
		}
	}
	
	/** 
	 * startChoiceCoupon:(选择代金券). 
	 */
	private void startChoiceCoupon() {
		startActivityForResult(new Intent(this, CouponListActivity.class), REQUEST_CODE_CHOICE_COUPON);
	}
	
	private void handlePayment() {
		if (setToken(client)) {
			// Checks run in this order: a payable item must exist, then a payment type must be
			// chosen; setToken(client) must pass first.
			if (order == null && invoice == null) {
				ToastUtil.showMessage("订单异常,请重新提交");
			} else if (payTypeView.getTag() == null) {
				ToastUtil.showMessage("请先选择支付方式!");
			} else {
				// Coupon-only payment is considered only for orders. With pay "30.00" and a 50
				// coupon, the coupon endpoint is called and no type-based request is made.
				if ((order != null && isNeedCouponPay(Double.parseDouble(order.getPay()), currentCouponItem))) {
					requestPaymentCoupon(order, currentCouponItem); 
				} else {
					// The tag holds "0", "1" or "2", as set by configDefaultPaymentUI or
					// onActivityResult. Any other number matches no case and sends nothing.
					String type = (String) payTypeView.getTag();
					int py = Integer.valueOf(type).intValue();
					switch (py) {
					case 0:
						requestPaymentAlipay();
						break;
					case 1:
						requestPaymentWx();  
						break;
					case 2:
						requestPaymentWallet(order, requestType);
						break;
					default:
						break;
					}
					// The submit button is locked for 3 seconds after any type-based dispatch; the
					// coupon-only branch does not lock it.
					interruptView(submitView);
				}
			}
		}
	}
	
	/** 
	 * requestPaymentWx:(微信支付). 
	 */
	private void requestPaymentWx() {
		if (setToken()) {
			RequestParams params = new RequestParams();
			// The order id and the receipt id are each added when present, so an invoice payment
			// sends RecieptId instead of OrderId.
			params.add("Type", requestType_wx);
			if (order != null) {
				params.add("OrderId", order.getOrderId());
			}
			if (invoice != null) {
				params.add("RecieptId", String.valueOf(invoice.getRecieptId()));
			}
			requestCouponParams(params, currentCouponItem);
			showWait();
			IMBaseManager.getClient().post(this, "https://203.0.113.10/Dlaws/api/U_GetWxPrepayId", params, new TextHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					dismissWait();
					handleRequestStat(content, new RequestListener() {
						
						@Override
						public void onRequestSuccess(JSONObject data, String hint) throws JSONException {
							// getString throws JSONException when prepay_id is missing; an empty
							// value only shows a toast.
							String prepayid = data.getString("prepay_id");
							if (TextUtils.isEmpty(prepayid)) {
								ToastUtil.showMessage("服务器订单错误，请重试!");
							} else {
								// The payment outcome is not handled in this callback. The base
								// class's receiver listens for the WeChat pay success broadcast.
								WxPayGenerator generator = new WxPayGenerator(prepayid, PaymentConfirmActivity.this);
								generator.sendPayReq();
							}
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
	
	/** 
	 * requestPaymentAlipay:(支付宝支付). 
	 */
	private void requestPaymentAlipay() {
		if (setToken(client)) {
			RequestParams params = new RequestParams();
			params.add("Type", String.valueOf(requestType_alipay));
			// The order, final and earnest types send the order id, the recharge type sends no id,
			// and the invoice type sends the receipt id. Any other value, including the default
			// -1, sends no id.
			if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER) {
				params.add("orderId", order.getOrderId());
			} else if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_FINAL) {
				params.add("orderId", order.getOrderId());
			} else if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_EARNEST) {
				params.add("orderId", order.getOrderId());
			} else if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_RECHARGE) {
				// 充值不需要额外参数
			} else if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_INVOICE) {
				params.add("RecieptId", String.valueOf(invoice.getRecieptId()));
			}
			requestCouponParams(params, currentCouponItem);
			showWait();
			client.post(this, "https://203.0.113.10/Dlaws/api/GetAlipayInfo", params, new TextHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					// Unlike the other requests, the wait indicator is closed inside each listener
					// branch here rather than before parsing.
					handleRequestStat(content, new RequestListener() {
						
						@Override
						public void onRequestSuccess(JSONObject data, String hint) throws JSONException {
							dismissWait();
							// The server data is re-serialized and mapped by Gson onto
							// AlipayInfoResult, whose fields become the SDK pay arguments. handler
							// is given to Pay as the place where SDK_PAY_RESULT messages are
							// interpreted.
							AlipayInfoResult result = new Gson().fromJson(data.toString(), AlipayInfoResult.class);
							if (result != null) {
								LogUtils.d("Pay.getInstatnce");
								Pay.getInstatnce(handler).pay(PaymentConfirmActivity.this, result.getOut_Trade_No(), 
										 result.getSubject(),result.getBody(),
										 result.getTotal_Fee(),  result.getNotify_Url());
							}
						}
						
						@Override
						public void onRequestFailed(JSONObject data, String hint) {
							dismissWait();
							ToastUtil.showMessage(hint);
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
	
	private static final int SDK_PAY_RESULT = 1;
	
	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread
	 * and can safely show toasts and finish the screen.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SDK_PAY_RESULT:
				// msg.obj is cast to String, so the result must arrive as the raw SDK result
				// string.
				PayResult payResult = new PayResult((String)msg.obj);
				
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(PaymentConfirmActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					// The local record is updated before the redirect, because redirectAfterPay
					// finishes the activity.
					updateIOrderSuccess();
					redirectAfterPay(requestGoHome);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						// In this case and in the failure case the screen stays open, so the user
						// can retry or wait.
						Toast.makeText(PaymentConfirmActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(PaymentConfirmActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	/** 
	 * requestPaymentWallet:(钱包支付). 
	 */
	private void requestPaymentWallet(NewOrderBean order, String requestType) {
		// No token check is made here; handlePayment has already passed setToken(client) before
		// calling this.
		RequestParams params = new RequestParams();
		if (order != null) {
			params.add("OrderId", order.getOrderId());
		}
		if (invoice != null) {
			params.add("RecieptId", String.valueOf(invoice.getRecieptId()));
		}
		params.add("type", requestType);
		requestCouponParams(params, currentCouponItem);
		Log.d(TAG, "[requestPaymentWallet] orderId = " + order);
		showWait();
		client.post(this, "https://203.0.113.10/Dlaws/api/U_PayOrderFromWallet?", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				dismissWait();
				handleRequestStat(content, new RequestListener() {
					
					@Override
					public void onRequestSuccess(JSONObject data, String hint) throws JSONException {
						// Success shows the server hint, marks the local order done and then
						// leaves through redirectAfterPay.
						ToastUtil.showMessage(hint);
						PaymentConfirmActivity.this.updateIOrderSuccess();
						redirectAfterPay(requestGoHome);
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
				handleNetFailed(TAG, responseString);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A chosen type updates the label text and tag and is saved, so the next payment screen
		// opens with it as the default.
		if (requestCode == REQUEST_CODE_CHOICE_TYPE && resultCode == RESULT_OK) {
			if (data != null) {
				PaymentType type = data.getParcelableExtra("index");
				if (type != null) {
					payTypeView.setText(type.getPaymentTypeName());
					payTypeView.setTag(type.getPaymentTypeId());
					persistLatestPaymentType(type); 
				}
			} 
		} else if (requestCode == REQUEST_CODE_CHOICE_COUPON) {
			// A returned coupon recomputes the price shown. Pay "80.00" with a 50 coupon gives
			// 30.0 and shows "30.0元"; pay "30.00" gives -20.0 and shows "使用代金券支付". An exact 0.0
			// shows "0.0元", while isNeedCouponPay would still choose coupon-only payment.
			if (data != null && resultCode == RESULT_OK) {
				CouponItem couponItem = data.getParcelableExtra("coupon_entity");
				currentCouponItem = couponItem;
				if (currentCouponItem == null) {
					couponLabelView.setText("不使用代金券");
				} else {
					double countPrice = (Double.valueOf(order.getPay()) - couponItem.getValue());
					priceView.setText(countPrice < 0.00 ? "使用代金券支付" : (countPrice + "元"));
					couponLabelView.setText((currentCouponItem.getValue() + "元代金券"));
				}
			} else {
				// Cancelling the coupon screen or returning no data clears the coupon and restores
				// the full order amount. This relies on order being set, which holds because the
				// selector is wired only for orders.
				currentCouponItem = null;
				couponLabelView.setText("");
				couponLabelView.setHint("不使用代金券");
				priceView.setText(order.getPay() + "元");
			}
		}
	}

	/**
	 * Only runs when the launching intent supplied an "entity" record. The record is written back
	 * through the IOrderDao singleton.
	 */
	private void updateIOrderSuccess(){
		if(iOrder!=null){
			iOrder.setCompleted(true);
			IOrderDao.getInstance(PaymentConfirmActivity.this).update(iOrder);
		}
	}
}
