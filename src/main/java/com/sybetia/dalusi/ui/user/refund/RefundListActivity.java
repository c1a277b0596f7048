/*
 * Shows the user's refund records and is the entry point to a new refund request. requestData
 * loads the records into ListAdapter. If the list comes back empty, refreshView opens
 * RefundActivity straight away; the bottom button opens it as well. When RefundActivity returns
 * RESULT_OK the records are fetched again, so the new request appears. Each row shows the business
 * name, lawyer name, date and a status label coloured by its status id.
 */
package com.sybetia.dalusi.ui.user.refund;

import android.content.Intent;
import android.os.Bundle;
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
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.gson.bean.ListRefund;
import com.sybetia.dalusi.gson.bean.RefundRecord;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.view.CustomListView;
import com.sybetia.dalusi.viewholder.ItemInvoiceListHolder;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundListActivity extends GeneralActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Bound by ButterKnife.bind in onCreate, and used only after that call, starting in initView.
     */
    @Bind(R.id.list) CustomListView list;
    @Bind(R.id.pricewar_publish)
    Button submitView;
    private static final int REQUEST_CODE_REFUND = 1;
    private static final int REQUEST_CODE_PAY = 2;
    /**
     * Created once in initView; each load in refreshView replaces its data.
     */
    private ListAdapter listAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_order_list);
        setActionStates(R.string.title_refund_list);
        // bind runs after setContentView so the views exist. initView must come after bind,
        // because it uses the bound fields.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        list.setAdapter(listAdapter = new ListAdapter());
        list.setOnItemClickListener(this);
        submitView.setOnClickListener(this);
        // The tab characters space the letters of the button label apart.
        submitView.setText("申\t请\t退\t款");
        initData();
    }

    private void initData() {
        requestData();
    }

    private void requestData() {
        // No wait dialog is shown for this request. A failure only reports the error and keeps the
        // screen open.
        String url = "https://203.0.113.10/Dlaws/api/U_GetRefundList";
        IMBaseManager.getClient().get(this, url, null, new TextHttpResponseHandler() {
            @Override public void onFailure(
                    int statusCode, Header[] headers, String responseString, Throwable throwable
            ) {
                handleNetFailed(responseString);
            }

            @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                handleRequestStat(responseString, new RequestListener() {
                    @Override
                    public void onRequestSuccess(JSONObject result, String errMsg)
                            throws JSONException {
                        ListRefund listRefund =
                                new Gson().fromJson(result.toString(), ListRefund.class);
                        refreshView(listRefund.getListRefund());
                    }

                    @Override public void onRequestFailed(JSONObject result, String errMsg) {
                        // A failed load keeps whatever records were shown before.
                        ToastUtil.showMessage(errMsg);
                    }
                });
            }
        });
    }

    private void refreshView(List<RefundRecord> records) {
        listAdapter.setData(records);
        listAdapter.notifyDataSetChanged();
        // An empty result sends the user directly to the refund form, since there is nothing to
        // list.
        if (records.isEmpty()) {
            performRefundRequest();
        }
    }

    private void performRefundRequest() {
        startActivityForResult(new Intent(this, RefundActivity.class), REQUEST_CODE_REFUND);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pricewar_publish:
                onConfirm();
                break;
        }
    }

    private void onConfirm() {
        performRefundRequest();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_REFUND:
                // Only a successful submit triggers a reload; a cancelled form leaves the list as
                // it was.
                if (resultCode == RESULT_OK) {
                    requestData();
                }
                break;
        }
    }

    private class ListAdapter extends IAdapter<RefundRecord> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is created and stored as the tag only when a new row view is inflated. It
            // is then read back from the tag for every row, including recycled ones.
            if (convertView == null) {
                convertView = LayoutInflater.from(RefundListActivity.this)
                        .inflate(R.layout.item_invoice_list, parent, false);
                ItemInvoiceListHolder holder = new ItemInvoiceListHolder(convertView);
                convertView.setTag(holder);
            }
            ItemInvoiceListHolder holder = (ItemInvoiceListHolder) convertView.getTag();
            RefundRecord item = getItem(position);
            holder.getTitle().setText(item.getBussinessName());
            // In this list the amount slot carries the lawyer name.
            holder.getAmount().setText(item.getLawyerName());
            holder.getTime().setText(item.getOrderDate());
            configStateLabel(holder.getState(), item);
            return convertView;
        }

        private void configStateLabel(TextView state, RefundRecord item) {
            String label = item.getRefundStatus();
            // Dark red is the default, so TYPE_DELAY and any unrecognised status id keep it; only
            // TYPE_DENY and TYPE_SOLVED switch colour.
            int color = getResources().getColor(R.color.color_dark_red_bg);
            switch (item.getRefundStatusId()) {
                case RefundRecord.TYPE_DELAY:
                    break;
                case RefundRecord.TYPE_DENY:
                    color = getResources().getColor(R.color.textColor_tab_label_selected);
                    break;
                case RefundRecord.TYPE_SOLVED:
                    color = getResources().getColor(R.color.textColor_tab_label_unselected);
                    break;
            }
            state.setText(label);
            state.setTextColor(color);
        }
    }
}
