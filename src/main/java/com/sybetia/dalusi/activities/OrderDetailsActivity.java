/*
 * Shows one published order, using the id in the "key_orderid" extra. An empty id only shows a
 * toast, and no layout is set. Otherwise the detail request fills the business, region,
 * department, price and note views. The revert view cancels the order and the push button
 * re-publishes it. Both of those, when they succeed, show the server message, set RESULT_OK and
 * finish. The action button opens the order editor action without any extras.
 */
package com.sybetia.dalusi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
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

/**
 * <p>
 * 文件名称: OrderDetailsActivity.java
 * <p>
 * 文件描述: 发布详情
 */
public class OrderDetailsActivity extends GeneralActivity {
    private static final String TAG = OrderDetailsActivity.class
            .getSimpleName();

    private static final int[] ids = { R.id.order_details_profession,
            R.id.order_details_price, R.id.order_details_region,
            R.id.order_details_partment };

    private AsyncHttpClient client;

    /**
     * Filled by ViewUtils.inject in initView, so they are null until the layout is set and
     * injected.
     */
    @ViewInject(R.id.order_details_profession_label)
    private TextView proView;
    @ViewInject(R.id.order_details_region_label)
    private TextView regionView;
    @ViewInject(R.id.order_details_partment_label)
    private TextView partView;
    @ViewInject(R.id.order_details_price_label)
    private TextView priceView;
    @ViewInject(R.id.order_details_remark)
    private TextView noteView;

    @ViewInject(R.id.order_details_revert)
    private TextView revertView;
    @ViewInject(R.id.order_details_push)
    private Button pushView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or absent id leaves the activity open with no content view and no requests.
        if (getIntent() != null) {
            final String orderId = getIntent().getStringExtra("key_orderid");
            if (TextUtils.isEmpty(orderId)) {
                ToastUtil.showMessage("错误订单号");
            } else {
                client = IMBaseManager.getClient();

                // The layout must be set before initView injects the annotated views.
                setContentView(R.layout.activity_order_details);
                setActionStates(R.string.title_relase_details,
                        R.string.action_edit, android.R.color.white);
                getActionBtn().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent("com.sybetia.dalusi.action.order.editor"));
                    }
                });
                initView(orderId);
            }
        }
    }

    private void initView(final String orderId) {
        // The three requests share the same orderId captured from the extra.
        ViewUtils.inject(this);// 注入view和事件

        requestOrderDetail(orderId);

        revertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestCancelOrder(orderId);
            }

        });

        pushView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestRepush(orderId);
            }
        });
    }

    /**
     * Re-publishes the order. Success closes the screen, and failure keeps it open with the
     * message shown.
     */
    private void requestRepush(String orderId) {
        if (!setToken(client)) {
            return;
        }

        RequestParams params = new RequestParams();
        params.add("orderId", orderId);

        // Both callbacks dismiss the wait first, so the indicator closes either way.
        showWait();
        client.get(this, "https://203.0.113.10/Dlaws/api/U_RePush", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                dismissWait();
                handleNetFailed(TAG, responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                dismissWait();
                handleRequestStat(responseString, new RequestListener() {

                    @Override
                    public void onRequestSuccess(JSONObject result,
                                                 String errMsg) throws JSONException {
                        // errMsg carries the server's message even on success, and it is shown
                        // before closing.
                        ToastUtil.showMessage(errMsg);
                        // Reports success to whichever activity started this one for a result.
                        setResult(RESULT_OK);
                        finish();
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

    /**
     * Synchronized on the activity only covers building and sending the request. The response is
     * handled later, outside the lock.
     */
    private synchronized void requestCancelOrder(String orderId) {
        if (!setToken(client)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.add("orderId", orderId);

        showWait();
        client.get(this, "https://203.0.113.10/Dlaws/api/U_CancelOrder", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        dismissWait();
                        handleNetFailed(TAG, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        dismissWait();
                        handleRequestStat(responseString,
                                new RequestListener() {

                                    @Override
                                    public void onRequestSuccess(JSONObject result,
                                                                 String errMsg) throws JSONException {
                                        // Same success path as re-push: message, RESULT_OK, then
                                        // finish.
                                        ToastUtil.showMessage(errMsg);
                                        setResult(RESULT_OK);
                                        finish();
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

    /**
     * Sent once from initView. The reply fills the screen through updateView.
     */
    private synchronized void requestOrderDetail(String orderId) {
        if (!setToken(client)) {
            return;
        }

        RequestParams params = new RequestParams();
        params.add("orderId", orderId);

        showWait();
        client.get(this, "https://203.0.113.10/Dlaws/api/U_ViewOrderDetail", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        dismissWait();
                        handleNetFailed(TAG, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        dismissWait();
                        handleRequestStat(responseString,
                                new RequestListener() {

                                    @Override
                                    public void onRequestSuccess(JSONObject result,
                                                                 String errMsg) throws JSONException {
                                        // Maps the whole result object. The fields are matched by
                                        // their exact names, because OrderDetail has no
                                        // annotations.
                                        OrderDetail order = new Gson().fromJson(
                                                result.toString(),
                                                OrderDetail.class);
                                        updateView(order);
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

    private void updateView(OrderDetail order) {
        proView.setText(order.getBussinessName());
        // Joins province and city with a tab. A null part prints as "null" through string
        // concatenation.
        regionView.setText(order.getProvince() + "\t" + order.getCity());
        partView.setText(order.getDepartment());
        priceView.setText(order.getPrice());
        // An empty note keeps whatever text the layout already shows.
        if (!TextUtils.isEmpty(order.getNote())) {
            noteView.setText(order.getNote());
        }
    }

    /**
     * Gson target for the detail reply. Each field name must equal its JSON key, and OrderId is
     * parsed but not displayed here.
     */
    private class OrderDetail {
        private String OrderId;
        private String BussinessName;
        private String Province;
        private String City;
        private String Department;
        private String Price;
        private String Note;

        public String getOrderId() {
            return OrderId;
        }

        public void setOrderId(String orderId) {
            OrderId = orderId;
        }

        public String getBussinessName() {
            return BussinessName;
        }

        public void setBussinessName(String bussinessName) {
            BussinessName = bussinessName;
        }

        public String getProvince() {
            return Province;
        }

        public void setProvince(String province) {
            Province = province;
        }

        public String getCity() {
            return City;
        }

        public void setCity(String city) {
            City = city;
        }

        public String getDepartment() {
            return Department;
        }

        public void setDepartment(String department) {
            Department = department;
        }

        public String getPrice() {
            return Price;
        }

        public void setPrice(String price) {
            Price = price;
        }

        public String getNote() {
            return Note;
        }

        public void setNote(String note) {
            Note = note;
        }

    }
}
