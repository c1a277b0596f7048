/*
 * Shows an order's number and amount and lets the user pay it by Alipay, WeChat or wallet balance,
 * optionally with a coupon. onCreate reads the order, a stored order entity and the per-channel
 * request types from the launching intent's extras, then binds views and fills them. The submit
 * button runs handlePayment, which either takes the coupon path or dispatches on the payment-type
 * tag of payTypeView to one of three request methods, each posting to the server and then handing
 * off to a payment SDK or finishing directly. Alipay results come back through the handler, and
 * both Alipay and wallet success mark the stored entity completed and redirect.
 */
package com.sybetia.dalusi.ui.user.invoice;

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
import com.sybetia.dalusi.activities.PayableActivity;
import com.sybetia.dalusi.db.dao.IOrderDao;
import com.sybetia.dalusi.db.model.IOrder;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.CouponItem;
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

public class InvoiceConfirmActivity extends PayableActivity {

    private static final String TAG = InvoiceConfirmActivity.class.getSimpleName();

    @ViewInject(R.id.pay_confirm_payment_type)
    private TextView payTypeView;

    @ViewInject(R.id.pay_confirm_order_number)
    private TextView orderNumberView;

    @ViewInject(R.id.pay_confirm_price)
    private TextView priceView;

    @ViewInject(R.id.pay_confirm_submit)
    private TextView submitView;

    @ViewInject(R.id.choice_coupon)
    private View couponSelector;



    @ViewInject(R.id.coupon_enable)
    private TextView couponEnableView;

    @ViewInject(R.id.coupon_price_label)
    private TextView couponLabelView;

    /**
     * Local order record read from the "entity" extra; only updateIOrderSuccess touches it, and it
     * is null when the extra is absent, in which case nothing is persisted.
     */
    private IOrder iOrder;


    public NewOrderBean getOrder() {
        return order;
    }

    public void setOrder(NewOrderBean order) {
        this.order = order;
    }

    /**
     * Server order shown on screen and paid; its getPay string is parsed as a number both for the
     * coupon check and for the discounted price, so a non-numeric value throws
     * NumberFormatException there.
     */
    private NewOrderBean order;

    // pay param
    private String requestType;

    /**
     * Alipay request type, sent as "Type" and compared against RequestConstant values to decide
     * whether an orderId is added; defaults to -1 when the extra is missing.
     */
    private int requestType_alipay;

    /**
     * WeChat request type passed unchanged as the "Type" parameter of the prepay request; null
     * when the extra is missing.
     */
    private String requestType_wx;

    /**
     * Handed to redirectAfterPay after a successful Alipay or wallet payment; defaults to false.
     */
    private boolean requestGoHome;

    // pay end

    private static final int SDK_PAY_RESULT = 0x1;

    /**
     * Shared HTTP client from IMBaseManager; the Alipay and wallet requests and the token check in
     * handlePayment use it.
     */
    private AsyncHttpClient client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras there is no order to pay, so the screen reports an order error and closes
        // before any view is set up.
        Bundle data = getIntent().getExtras();
        if (data == null) {
            ToastUtil.showMessage("订单异常,请重新提交");
            finish();
            return;
        }
        client = IMBaseManager.getClient();
        order = data.getParcelable("Result");
        iOrder = data.getParcelable("entity");
        // pay param
        requestType = data.getString("requestType");
        requestType_alipay = data.getInt("requestType_alipay", -1);

        requestType_wx = data.getString("requestType_wx");

        requestGoHome = data.getBoolean("requestGoHome", false);
        // end
        setContentView(R.layout.activity_payment_confirm);
        initView();

        // Fills the order number and the price; a null order leaves both views as laid out.
        initData(order);
    }

    private void initData(NewOrderBean order) {
        ViewUtils.inject(this);

        if (order != null) {
            orderNumberView.setText(order.getOrderNum());
            // The price string gets the yuan unit appended without formatting, e.g. pay "58.5"
            // shows "58.5元".
            priceView.setText(order.getPay() + "元");
        }
    }

    private void initView() {
        ViewUtils.inject(this);
        setActionStates(R.string.title_payment);

        // 显示默认支付方式
        configDefaultPaymentUI(payTypeView);

        // Results arriving in onActivityResult under request code 1 set the text and tag of
        // payTypeView, and that tag is what handlePayment later reads.
        View choiceView = findViewById(R.id.payment_confirm_type_select);
        choiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                immediatelyChoicePaymentType();
            }
        });

        // 提交(支付)
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePayment();
            }
        });

        couponSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChoiceCoupon();
            }
        });

    }


    /**
     * Coupon picked in CouponListActivity, or null for none; read by handlePayment and passed to
     * requestCouponParams by each of the three channel requests.
     */
    private CouponItem currentCouponItem;

    private void startChoiceCoupon() {
        Intent launch = new Intent(this, CouponListActivity.class);
        // Request code 2 routes the chosen coupon back into onActivityResult.
        startActivityForResult(launch, 2);

    }

    /**
     * setToken(client) must return true before anything is checked or sent; a false result skips
     * the whole method, interruptView included.
     */
    private void handlePayment() {
        if (setToken(client)) {
            if (order == null) {
                ToastUtil.showMessage("订单异常,请重新提交");
                return;
            }

            // The tag set in onActivityResult is the only record of the chosen type, so without it
            // there is nothing to dispatch on.
            if (payTypeView.getTag() == null) {
                ToastUtil.showMessage("请先选择支付方式!");
                return;
            }
            // 判断优惠券
            boolean needPay = isNeedCouponPay(Double.parseDouble(order.getPay()), currentCouponItem);
            if (needPay) {
                requestPaymentCoupon(order, currentCouponItem);
                return;
            }

            String type = (String) payTypeView.getTag();
            // Integer.valueOf throws NumberFormatException if the tag is not a decimal string; a
            // value outside 0 to 2 matches no case and sends nothing.
            switch (Integer.valueOf(type)) {
                case 0:    // 支付宝
                    requestPaymentAlipay();
                    break;
                case 1:    // 微信
                    requestPaymentWx();
                    break;
                case 2:   // 余额
                    requestPaymentWallet(order, requestType);
                    break;
            }

            // Runs after any of the three requests has been started, and also when the type
            // matched no case.
            interruptView(submitView);
        }
    }

    /**
     * Uses the no-argument setToken and fetches a client from IMBaseManager instead of the field,
     * unlike the other two channels.
     */
    private void requestPaymentWx() {
        if (setToken()) {
            RequestParams params = new RequestParams();
            params.add("Type", requestType_wx);
            params.add("OrderId", order.getOrderId());
            // Adds the current coupon, which may be null, to the same parameters.
            requestCouponParams(params, currentCouponItem);

            showWait();
            IMBaseManager.getClient().post(this, "https://203.0.113.10/Dlaws/api/U_GetWxPrepayId", params,
                    new TextHttpResponseHandler() {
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
                                public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                                    // getString throws JSONException when the key is missing, so
                                    // the empty check below only catches a present but blank id.
                                    String prepay_id = result.getString("prepay_id");

                                    if (TextUtils.isEmpty(prepay_id)) {
                                        ToastUtil.showMessage("服务器订单错误，请重试!");
                                        return;
                                    }

                                    // 开始支付
                                    WxPayGenerator wpg = new WxPayGenerator(prepay_id, InvoiceConfirmActivity.this);
                                    wpg.sendPayReq();

                                }

                                @Override
                                public void onRequestFailed(JSONObject result, String errMsg) {
                                    ToastUtil.showMessage(errMsg);
                                }
                            });
                        }
                    });
        }
    }

    private void requestPaymentAlipay() {
        if (setToken(client)) {

            RequestParams params = new RequestParams();
            // Type 根据状态
            params.add("Type", String.valueOf(requestType_alipay));
            // The order, final and earnest types all send the same orderId; recharge and any other
            // value send only Type.
            if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER) {
                params.add("orderId", order.getOrderId());
            } else if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_FINAL) {
                params.add("orderId", order.getOrderId());
            } else if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_EARNEST) {
                params.add("orderId", order.getOrderId());
            } else if (requestType_alipay == RequestConstant.TYPE_GET_ALIPAY_INFO_RECHARGE) {
                // nothing
            }

            requestCouponParams(params, currentCouponItem);

            showWait();
            client.post(this, "https://203.0.113.10/Dlaws/api/GetAlipayInfo", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dismissWait();
                    handleNetFailed(TAG, responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // dismissWait is called inside each listener branch rather than on entry,
                    // unlike the WeChat and wallet responses.
                    handleRequestStat(responseString, new RequestListener() {
                        @Override
                        public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                            dismissWait();
                            // The result object is re-serialised and mapped by Gson onto
                            // AlipayInfoResult, whose trade number, subject, body, fee and notify
                            // URL feed the SDK call.
                            AlipayInfoResult alipayInfoResult = new Gson().fromJson(result.toString(), AlipayInfoResult.class);
                            if (alipayInfoResult != null) {
                                LogUtils.d("Pay.getInstatnce");
                                // The handler passed here is the field below, the only place in
                                // this class that processes SDK_PAY_RESULT messages.
                                Pay.getInstatnce(handler).pay(InvoiceConfirmActivity.this, alipayInfoResult.getOut_Trade_No(), alipayInfoResult.getSubject(),
                                        alipayInfoResult.getBody(), alipayInfoResult.getTotal_Fee(), alipayInfoResult.getNotify_Url());
                            }
                        }

                        @Override
                        public void onRequestFailed(JSONObject result, String errMsg) {
                            dismissWait();
                            ToastUtil.showMessage(errMsg);
                        }
                    });
                }
            });
        }
    }


    private void requestPaymentWallet(NewOrderBean order, String
            requestType) {

        RequestParams params = new RequestParams();
        // Falls back to the legal document order id when the regular id is null.
        params.add("orderId", order.getOrderId() == null ? order.getLegalDocumentOrderId() : order.getOrderId());
        params.add("type", requestType);
        requestCouponParams(params, currentCouponItem);

        Log.d(TAG, "[requestPaymentWallet] orderId = " + order);


        showWait();
        client.post(this, "https://203.0.113.10/Dlaws/api/U_PayOrderFromWallet?", params, new TextHttpResponseHandler() {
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
                    public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                        // The server message is shown even on success, then the entity is marked
                        // completed and the screen redirects, the same ending as a "9000" Alipay
                        // result.
                        ToastUtil.showMessage(errMsg);

                        updateIOrderSuccess();
                        redirectAfterPay(requestGoHome);
                    }

                    @Override
                    public void onRequestFailed(JSONObject result, String errMsg) {
                        ToastUtil.showMessage(errMsg);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 delivers a PaymentType under "index"; its name becomes the label and its
        // id becomes the tag that handlePayment parses.
        if (requestCode == 1) {
            if ((resultCode == RESULT_OK)) {
                if (data != null) {
                    PaymentType type = data.getParcelableExtra("index");
                    if (type != null) {
                        payTypeView.setText(type.getPaymentTypeName());
                        payTypeView.setTag(type.getPaymentTypeId());

                        // save latest
                        persistLatestPaymentType(type);
                    }
                }
            }
        } else if (requestCode == 2) {

            // A cancelled pick or missing data falls to the else branch, which clears the coupon
            // and restores the full price.
            if (data != null && resultCode == RESULT_OK) {
                CouponItem couponItem = data.getParcelableExtra("coupon_entity");
                this.currentCouponItem = couponItem;

                // A null coupon with RESULT_OK clears currentCouponItem, but the price label keeps
                // whatever it showed before.
                if (currentCouponItem == null) {
                    couponLabelView.setText("不使用代金券");
                    return;
                }

                // Example: pay "100" with a 30 coupon shows "70.0元"; with a 120 coupon the
                // difference is -20, so the price label switches to the coupon-only text.
                double countPrice = Double.valueOf(order.getPay()) - couponItem.getValue();
                priceView.setText(countPrice < 0 ? "使用代金券支付" : countPrice + "元");
                couponLabelView.setText(currentCouponItem.getValue() + "元代金券");
            } else {
                this.currentCouponItem = null;
                couponLabelView.setText("");
                couponLabelView.setHint("不使用代金券");
                priceView.setText(order.getPay() + "元");
            }
        }
    }

    /**
     * Created with the default constructor on the thread that builds the activity, the main
     * thread, so messages from Pay are processed where the Toast and redirect calls may run.
     */
    private  Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_RESULT:
                    // msg.obj must be the raw result String; PayResult extracts its resultStatus.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(InvoiceConfirmActivity.this, "支付成功", Toast.LENGTH_SHORT).show();

                        updateIOrderSuccess();
                        redirectAfterPay(requestGoHome);

                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(InvoiceConfirmActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(InvoiceConfirmActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Marks the local entity completed and writes it through IOrderDao; with no entity extra this
     * does nothing.
     */
    private void updateIOrderSuccess() {
        if (iOrder != null) {
            iOrder.setCompleted(true);

            IOrderDao dao = IOrderDao.getInstance(this);
            dao.update(iOrder);
        }
    }
}
