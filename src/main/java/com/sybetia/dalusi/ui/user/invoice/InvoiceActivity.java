/*
 * Collects the orders and mailing details for an invoice request and sends it. The selector opens
 * InvoiceOrderListActivity for a result, and refreshView stores the returned orders, shows their
 * numbers and shows the sum of their paid amounts. On submit, the total must reach 100, the orders
 * and every text field must be non-empty, and the fields are posted to the server. A successful
 * reply is parsed into an InvoiceResult and handed to a payment screen opened by action. That
 * screen's result code is passed back to this activity's caller, which then closes.
 */
package com.sybetia.dalusi.ui.user.invoice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.NumberUtil;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.InvoiceOrderItem;
import com.sybetia.dalusi.gson.bean.InvoiceResult;
import com.sybetia.dalusi.support.IMBaseManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceActivity extends GeneralActivity implements View.OnClickListener {
    /**
     * The two request codes tell onActivityResult whether the result came from order selection or
     * from payment.
     */
    private static final int REQUEST_CODE_ORDER_SELECT = 1;
    private static final int REQUEST_CODE_PAY = 2;
    // ==========================================================================
    //                             Fields
    // ==========================================================================

    @Bind(R.id.invoice_order_id)
    TextView invoiceOrderId;

    @Bind(R.id.invoice_selector)
    LinearLayout invoiceSelector;

    @Bind(R.id.invoice_price)
    TextView invoicePrice;

    @Bind(R.id.invoice_title)
    EditText invoiceTitle;

    @Bind(R.id.invoice_service)
    EditText invoiceService;

    @Bind(R.id.invoice_name)
    EditText invoiceName;

    @Bind(R.id.invoice_phone_number)
    EditText invoicePhoneNumber;

    @Bind(R.id.invoice_address)
    EditText invoiceAddress;

    @Bind(R.id.invoice_postage)
    TextView invoicePostage;

    @Bind(R.id.order_body)
    ScrollView orderBody;

    @Bind(R.id.earnest_submit)
    Button submitView;

    @Bind(R.id.platform_bottom)
    LinearLayout platformBottom;

    @Bind(R.id.order_editor_content)
    LinearLayout orderEditorContent;


    private ArrayList<InvoiceOrderItem> orderList;
    /**
     * Sum of getPayedAmount over the selected orders. It stays 0 until a non-empty selection
     * arrives, so submitting before choosing orders fails the amount check.
     */
    private double requestAmount;

    // ==========================================================================
    //                             Methods
    // ==========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        ButterKnife.bind(this);
        setActionbarMode(Modes.NO_ACTION);
        setActionStates(R.string.title_invoice);
        initView();
    }

    private void initView() {
        submitView.setOnClickListener(this);
        invoiceSelector.setOnClickListener(this);

        // The service name is fixed and not editable, but it is still checked and sent as
        // ServiceName.
        invoiceService.setText("律师服务");
        invoiceService.setEnabled(false);
    }


    private void composeRequestParam() {
        // composeOrderIdArrayString needs at least one order, so an empty or absent list stops
        // here.
        if (orderList == null || orderList.isEmpty()) {
            ToastUtil.showMessage("请先选择订单");
            return;
        }
        CharSequence orderIdString = composeOrderIdArrayString(getOrderList());
        CharSequence title = invoiceTitle.getText();
        CharSequence service = invoiceService.getText();
        CharSequence name = invoiceName.getText();
        CharSequence phoneNumber = invoicePhoneNumber.getText();
        CharSequence address = invoiceAddress.getText();
        // Any blank field aborts with one toast. A field holding only spaces still counts as
        // filled.
        if (isEmpty(title, service, name, phoneNumber, address)) {
            ToastUtil.showMessage("参数不正确，请重新填写");
            return;
        }

        LogUtils.d(orderIdString.toString());
        RequestParams params = new RequestParams();
        params.add("ListOrderId", orderIdString.toString());
        params.add("Organization", title.toString());
        params.add("ServiceName", service.toString());
        params.add("Recipient", name.toString());
        params.add("Phone", phoneNumber.toString());
        params.add("Address", address.toString());

        requestSubmit(params);
    }

    private void requestSubmit(RequestParams params) {
        showWait();
        // Both callbacks dismiss the wait dialog shown above before handling the reply.
        IMBaseManager.getClient().post(this, "https://203.0.113.10/Dlaws/api/U_AddReciept", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        dismissWait();
                        handleNetFailed(responseString);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        dismissWait();
                        // handleRequestStat takes the raw body and calls back with a JSONObject
                        // and a message, on either success or failure.
                        handleRequestStat(responseString, new RequestListener() {
                            @Override
                            public void onRequestSuccess(JSONObject result, String msg) throws JSONException {
                                // The JSONObject is turned back into text so Gson can map it onto
                                // InvoiceResult.
                                InvoiceResult invoiceResult =
                                        new Gson().fromJson(result.toString(), InvoiceResult.class);
                                Intent intent = new Intent();
                                // The payment screen is found by action string rather than by
                                // class. Its extras carry the invoice and the request type strings
                                // it uses.
                                intent.setAction("com.sybetia.dalusi.action.confirm.payment");
                                intent.putExtra("invoice", invoiceResult);
                                intent.putExtra("requestType", "4");
                                intent.putExtra("requestType_wx",
                                        RequestConstant.TYPE_GET_WX_INFO_INVOICE);
                                intent.putExtra("requestType_alipay",
                                        RequestConstant.TYPE_GET_ALIPAY_INFO_INVOICE);
                                // Its result comes back to onActivityResult under
                                // REQUEST_CODE_PAY.
                                startActivityForResult(intent, REQUEST_CODE_PAY);
                                LogUtils.d(result.toString());
                            }

                            @Override
                            public void onRequestFailed(JSONObject result, String msg) {
                                ToastUtil.showMessage(msg);
                            }
                        });
                    }
                });
    }


    /**
     * Returns true as soon as one value is null or zero-length. ("a", "") gives true, and no
     * arguments gives false.
     */
    private boolean isEmpty(CharSequence... values) {
        for (CharSequence str : values) {
            if (TextUtils.isEmpty(str)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invoice_selector:
                onSelectOrder();
                break;
            case R.id.earnest_submit:
                onSubmit();
                break;
        }
    }


    private void onSelectOrder() {
        Intent intent = new Intent(this, InvoiceOrderListActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ORDER_SELECT);
    }


    private void onSubmit() {
        // The amount check runs before composeRequestParam's checks, so with nothing selected the
        // user sees the amount message.
        if (!ensureAmount()) {
            ToastUtil.showMessage("开票金额必须超过100元");
        } else {
            composeRequestParam();
        }
    }

    public ArrayList<InvoiceOrderItem> getOrderList() {
        return orderList;
    }


    public void setOrderList(ArrayList<InvoiceOrderItem> orderList) {
        this.orderList = orderList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ORDER_SELECT:
                // A cancelled selection or a missing intent leaves the earlier selection and
                // amount as they were.
                if (resultCode == RESULT_OK && data != null) {
                    refreshView(data);
                }
                break;
            case REQUEST_CODE_PAY:
                // Whatever code the payment screen returns is passed straight to this activity's
                // caller, and the activity then closes.
                setResult(resultCode);
                finish();
                break;
            default:
                break;
        }
    }


    private void refreshView(Intent data) {
        if (data != null) {
            // An empty or missing list returns early and keeps the previous orders. A non-empty
            // one replaces the list, text and amount together.
            ArrayList<InvoiceOrderItem> orders = (ArrayList<InvoiceOrderItem>)
                    data.getSerializableExtra("order_entity");
            if (orders == null || orders.isEmpty())
                return;
            setOrderList(orders);
            String numString = composeOrderNumArrayString(orders);
            requestAmount = composeOrderAmount(orders);
            invoiceOrderId.setText(numString);
            invoicePrice.setText(NumberUtil.formatNumber(requestAmount) + "元");
        }
    }


    /**
     * Adds the paid amounts, so 60.5 and 45 give 105.5, which passes the 100 minimum.
     */
    private double composeOrderAmount(ArrayList<InvoiceOrderItem> orders) {
        double amount = 0;
        for (InvoiceOrderItem order : orders) {
            amount += order.getPayedAmount();
        }
        return amount;
    }


    /**
     * Joins the ids with commas and removes the trailing one, so 12 and 34 become "12,34". With no
     * orders, lastIndexOf returns -1 and deleteCharAt throws, which is why callers check for an
     * empty list first.
     */
    private String composeOrderIdArrayString(ArrayList<InvoiceOrderItem> orders) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < orders.size(); i++) {
            builder.append(orders.get(i).getOrderId());
            builder.append(",");
        }
        builder.deleteCharAt(builder.lastIndexOf(","));
        LogUtils.d("orderIdArrayString = " + builder.toString());
        return builder.toString();
    }


    /**
     * Same join over order numbers, giving the text shown in invoiceOrderId.
     */
    private String composeOrderNumArrayString(ArrayList<InvoiceOrderItem> orders) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < orders.size(); i++) {
            builder.append(orders.get(i).getOrderNum());
            builder.append(",");
        }
        builder.deleteCharAt(builder.lastIndexOf(","));
        LogUtils.d("orderIdArrayString = " + builder.toString());
        return builder.toString();
    }

    /**
     * 检查金额是否达到最小金额
     */
    private boolean ensureAmount() {
        // The bound is inclusive: exactly 100.0 passes and 99.99 fails.
        return requestAmount >= 100.0;
    }
}
