/*
 * Builds and submits a refund request for an order the user picks. Tapping the selector opens
 * RefundOrderListActivity, and onActivityResult passes the returned intent to refreshView.
 * refreshView stores the orders in orderList and shows their numbers, their summed paid amount and
 * the first order's lawyer. Tapping submit runs composeRequestParam, which checks that orders were
 * chosen and a reason typed, joins the order ids into one comma-separated value and posts it with
 * the reason. A success reply closes the screen with RESULT_OK, so the screen that started it can
 * reload.
 */
package com.sybetia.dalusi.ui.user.refund;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.NumberUtil;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.gson.bean.InvoiceOrderItem;
import com.sybetia.dalusi.support.IMBaseManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundActivity extends GeneralActivity implements View.OnClickListener {
    /**
     * These fields are filled by ButterKnife.bind in onCreate and cannot be private, because the
     * binder assigns them directly.
     */
    @Bind(R.id.refund_order_id) TextView refundOrderId;
    @Bind(R.id.refund_selector) LinearLayout refundSelector;
    @Bind(R.id.invoice_price) TextView invoicePrice;
    @Bind(R.id.refund_lawyer_name) TextView refundLawyerName;
    @Bind(R.id.invoice_postage) TextView invoicePostage;
    @Bind(R.id.refund_note) TextView refundNote;
    @Bind(R.id.order_body) ScrollView orderBody;
    @Bind(R.id.earnest_submit) Button submitView;
    @Bind(R.id.platform_bottom) LinearLayout platformBottom;
    @Bind(R.id.order_editor_content) LinearLayout orderEditorContent;

    private static final int REQUEST_CODE_ORDER_SELECT = 1;
    private static final int REQUEST_CODE_PAY = 2;
    /**
     * Holds the orders returned by the selector. It is null until a selection comes back and is
     * replaced whole on each later selection.
     */
    private ArrayList<InvoiceOrderItem> orderList;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        // Binding must follow setContentView, because the views are looked up in the layout just
        // inflated.
        ButterKnife.bind(this);
        setActionbarMode(Modes.NO_ACTION);
        setActionStates(R.string.title_refund);
        initView();
    }

    private void initView() {
        submitView.setOnClickListener(this);
        refundSelector.setOnClickListener(this);
    }

    private void composeRequestParam() {
        // This guard keeps composeOrderIdArrayString off an empty list, where lastIndexOf would
        // return -1 and deleteCharAt would throw.
        if (orderList == null || orderList.isEmpty()) {
            ToastUtil.showMessage("请先选择订单");
            return;
        }
        CharSequence orderIds = composeOrderIdArrayString(getOrderList());
        CharSequence note = refundNote.getText();
        // TextUtils.isEmpty treats both null and zero-length text as empty, so a blank note stops
        // the request; text of only spaces still passes.
        if (isEmpty(note)) {
            ToastUtil.showMessage("参数不正确，请重新填写");
            return;
        }
        LogUtils.d(orderIds.toString());
        RequestParams params = new RequestParams();
        // Both values are sent as form parameters. OrderId holds the joined ids, for example "12"
        // for a single selected order.
        params.add("OrderId", orderIds.toString());
        params.add("RefundReason", note.toString());
        requestSubmit(params);
    }

    private void requestSubmit(RequestParams params) {
        showWait();
        String url = "https://203.0.113.10/Dlaws/api/U_AddRefund";
        IMBaseManager.getClient().post(this, url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(
                    int statusCode, Header[] headers, String responseString, Throwable throwable
            ) {
                dismissWait();
                handleNetFailed(responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissWait();
                handleRequestStat(responseString, new RequestListener() {
                    @Override
                    public void onRequestSuccess(JSONObject result, String errMsg)
                            throws JSONException {
                        // On success the server's message is shown, then the screen closes with
                        // RESULT_OK.
                        ToastUtil.showMessage(errMsg);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override public void onRequestFailed(JSONObject result, String errMsg) {
                        // A server-reported failure only shows the message, leaving the form
                        // filled so the user can submit again.
                        ToastUtil.showMessage(errMsg);
                    }
                });
            }
        });
    }

    /**
     * Returns true if any argument is null or empty. With no arguments the loop never runs and the
     * result is false.
     */
    private boolean isEmpty(CharSequence... values) {
        for (CharSequence value : values) {
            if (TextUtils.isEmpty(value)) return true;
        }
        return false;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.earnest_submit:
                onSubmit();
                break;
            case R.id.refund_selector:
                onSelectOrder();
                break;
        }
    }

    private void onSelectOrder() {
        startActivityForResult(new Intent(this, RefundOrderListActivity.class),
                REQUEST_CODE_ORDER_SELECT);
    }

    private void onSubmit() {
        composeRequestParam();
    }

    public ArrayList<InvoiceOrderItem> getOrderList() {
        return orderList;
    }

    public void setOrderList(ArrayList<InvoiceOrderItem> orderList) {
        this.orderList = orderList;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ORDER_SELECT:
                if (resultCode == RESULT_OK && data != null) {
                    // A cancelled or data-less return leaves any earlier selection and its labels
                    // in place.
                    refreshView(data);
                }
                break;
            case REQUEST_CODE_PAY:
                setResult(resultCode);
                finish();
                break;
        }
    }

    private void refreshView(Intent data) {
        if (data != null) {
            ArrayList<InvoiceOrderItem> orders =
                    (ArrayList<InvoiceOrderItem>) data.getSerializableExtra("order_entity");
            if (orders != null && !orders.isEmpty()) {
                setOrderList(orders);
                CharSequence label = composeOrderNumArrayString(orders);
                double requestAmount = composeOrderAmount(orders);
                refundOrderId.setText(label);
                // The price label shows the sum of paid amounts, passed through
                // NumberUtil.subZeroAndDot, with "元" appended.
                invoicePrice.setText(NumberUtil.subZeroAndDot(String.valueOf(requestAmount)) + "元");
                // Only the first order's lawyer is shown, even when several orders were passed
                // back.
                refundLawyerName.setText(orders.get(0).getLawyerName());
            }
        }
    }

    private double composeOrderAmount(ArrayList<InvoiceOrderItem> orders) {
        double amount = 0;
        for (InvoiceOrderItem item : orders) {
            // Plain double addition: 50.0 and 30.5 give 80.5, and an empty list gives 0.
            amount += item.getPayedAmount();
        }
        return amount;
    }

    private String composeOrderIdArrayString(ArrayList<InvoiceOrderItem> orders) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < orders.size(); i++) {
            builder.append(orders.get(i).getOrderId());
            builder.append(",");
        }
        // Every id is followed by a comma, so removing the last comma trims the trailing one. For
        // ids 12 and 15 the builder holds "12,15," and the method returns "12,15".
        builder.deleteCharAt(builder.lastIndexOf(","));
        LogUtils.d("orderIdArrayString = " + builder.toString());
        return builder.toString();
    }

    private String composeOrderNumArrayString(ArrayList<InvoiceOrderItem> orders) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < orders.size(); i++) {
            builder.append(orders.get(i).getOrderNum());
            builder.append(",");
        }
        // This joins order numbers the same way composeOrderIdArrayString joins ids, but the
        // result is used only for the on-screen label.
        builder.deleteCharAt(builder.lastIndexOf(","));
        LogUtils.d("orderIdArrayString = " + builder.toString());
        return builder.toString();
    }
}
