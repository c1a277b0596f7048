/*
 * Lists the user's invoice requests and routes the user to request a new one or to pay an
 * invoice's postage. onCreate binds views with Butter Knife, then requestData fetches the list,
 * maps it with Gson and feeds the adapter. An empty list, or the submit button, opens
 * InvoiceActivity; selecting a status-1 row starts the payment screen through an intent action.
 * Whenever either child screen returns RESULT_OK the list is fetched again, so the shown statuses
 * follow the server.
 */
package com.sybetia.dalusi.ui.user.invoice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.NumberUtil;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.ListReciept;
import com.sybetia.dalusi.gson.bean.ListRecieptEntity;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.view.CustomListView;
import com.sybetia.dalusi.viewholder.ItemInvoiceListHolder;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceListActivity extends GeneralActivity implements View.OnClickListener,
        android.widget.AdapterView.OnItemClickListener {

    /**
     * Created in initView and shared by the refresh after requestData, item clicks and getView.
     */
    private ListAdapter listAdapter;

    @Bind(R.id.list)
    CustomListView list;

    @Bind(R.id.pricewar_publish)
    Button submitView;

    /**
     * Distinguishes the return from the invoice form from the payment return; both reload the list
     * on success.
     */
    private static final int REQUEST_CODE_INVOICE = 1;

    private static final int REQUEST_CODE_PAY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_order_list);
        setActionStates(R.string.title_invoice_list);

        // Must run after setContentView, since binding looks up list and submitView in the
        // inflated layout and initView dereferences both.
        ButterKnife.bind(this);

        initView();
    }

    private void initView() {
        list.setAdapter(listAdapter = new ListAdapter());
        list.setOnItemClickListener(this);
        submitView.setOnClickListener(this);

        initData();
    }

    private void initData() {
        requestData();
    }

    private void requestData() {
        // Plain GET with no parameters; the response body goes through handleRequestStat, which
        // decides between the two listener branches.
        IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/U_GetRecieptList", null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleNetFailed(responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                handleRequestStat(responseString, new RequestListener() {
                    @Override
                    public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {

                        // Gson maps the result object onto ListReciept, and its entries go
                        // straight to the adapter.
                        ListReciept invoiceList = new Gson().fromJson(result.toString(), ListReciept.class);
                        List<ListRecieptEntity> list = invoiceList.getListReciept();

                        refreshView(list);

                    }

                    @Override
                    public void onRequestFailed(JSONObject result, String errMsg) {
                        ToastUtil.showMessage(errMsg);
                    }
                });
            }
        });
    }

    private void refreshView(List<ListRecieptEntity> list) {

        listAdapter.setData(list);
        listAdapter.notifyDataSetChanged();

        // 静默请求发票申请
        if (list.isEmpty()) {
            // Example: a first visit with no invoices opens the request form at once; if it
            // returns OK, the reload runs this check again.
            performInvoiceRequest();
        }
    }

    private void performInvoiceRequest() {

        Intent intent = new Intent(this, InvoiceActivity.class);
        startActivityForResult(intent, REQUEST_CODE_INVOICE);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pricewar_publish:
                onConfirm();
                break;
        }
    }

    private void onConfirm() {
        performInvoiceRequest();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is the clicked position minus one, so list position 1 maps to item 0;
        // the first row of the list is not an adapter item.
        ListRecieptEntity entity = listAdapter.getItem(position - 1);

        // Only status 1, postage unpaid, opens payment; any other status just shows a toast that
        // postage is already paid.
        if (entity.getStatusId() == 1) {
            Intent intent = new Intent();
            // The target is resolved by the action string, not a class; the extras use the
            // requestType, requestType_wx and requestType_alipay keys that InvoiceConfirmActivity
            // reads in onCreate, with "4" as the wallet request's type.
            intent.setAction("com.sybetia.dalusi.action.confirm.payment");

            // 请求状态
            intent.putExtra("invoice", entity);
            intent.putExtra("requestType", "4");
            intent.putExtra("requestType_wx", RequestConstant.TYPE_GET_WX_INFO_INVOICE);
            intent.putExtra("requestType_alipay", RequestConstant.TYPE_GET_ALIPAY_INFO_INVOICE);

            startActivityForResult(intent, REQUEST_CODE_PAY);

        } else {
            ToastUtil.showMessage("邮费已支付");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case reloads only on RESULT_OK; a cancelled form or payment leaves the list as it
        // was.
        switch (requestCode) {
            case REQUEST_CODE_INVOICE: {
                if (resultCode == RESULT_OK) {
                    requestData();
                }
            }
            break;

            case REQUEST_CODE_PAY: {
                if (resultCode == RESULT_OK) {
                    requestData();
                }
            }
            break;
        }
    }

    /**
     * View holders are cached in each row's tag, so recycled rows skip inflation and view lookup.
     */
    private class ListAdapter extends IAdapter<ListRecieptEntity> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemInvoiceListHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(InvoiceListActivity.this).inflate(R.layout.item_invoice_list, parent, false);
                holder = new ItemInvoiceListHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ItemInvoiceListHolder) convertView.getTag();
            }

            ListRecieptEntity item = getItem(position);
            holder.getTitle().setText(item.getServiceName());
            // The amount goes through NumberUtil.formatNumber before the yuan unit is appended.
            holder.getAmount().setText(NumberUtil.formatNumber(item.getAmount()) + "元");
            holder.getTime().setText(item.getGeneratedDate());
            configStateLabel(holder.getState(), item);

            return convertView;
        }

        private void configStateLabel(TextView stateView, ListRecieptEntity item) {
            String label = null;
            // Dark red is the default and stays for status 1; statuses 2 and 3 switch to the tab
            // label colours.
            int color = getResources().getColor(R.color.color_dark_red_bg);

            // 发票显示 ( 1 未付邮费 2 正在邮寄 3 已经寄送 )

            switch (item.getStatusId()) {

                case 1:
                    label = "未付邮费";
                    break;
                case 2:
                    label = "正在邮寄";
                    color = getResources().getColor(R.color.textColor_tab_label_selected);
                    break;
                case 3:
                    label = "已经寄送";
                    color = getResources().getColor(R.color.textColor_tab_label_unselected);
                    break;

            }

            // Any status outside 1 to 3 leaves label null, so the view's text and colour are not
            // changed.
            if (!TextUtils.isEmpty(label)) {
                stateView.setText(label);
                stateView.setTextColor(color);
            }

        }
    }
}
