/*
 * Lists paid orders that can be refunded and returns the one the user picks. requestData fetches
 * them, refreshView fills the inherited adapter, and configOrder draws each row. In single-choice
 * mode the chosen item arrives in onSingleItemClicked. That method wraps the item in a one-element
 * ArrayList under "order_entity" and finishes with RESULT_OK, which is what RefundActivity reads
 * back. A server-reported failure or an empty list closes the screen with a toast and no result.
 */
package com.sybetia.dalusi.ui.user.refund;

import android.os.Bundle;

import com.google.gson.Gson;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.InvoiceOrderItem;
import com.sybetia.dalusi.gson.bean.InvoiceOrderList;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.ui.user.SelectableOrderListActivity;
import com.sybetia.dalusi.viewholder.ItemInvoiceOrderListHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundOrderListActivity extends SelectableOrderListActivity<InvoiceOrderItem> {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionStates(R.string.title_order_select);
    }

    @Override
    protected MODE initSelectorMode() {
        return MODE.SINGLE_CHOICE;
    }

    @Override
    protected void onSingleItemClicked(InvoiceOrderItem item) {
        // A list is built even for one item, so the extra is an ArrayList and the cast in
        // RefundActivity.refreshView holds.
        ArrayList<InvoiceOrderItem> checkedData = new ArrayList<>();
        checkedData.add(item);
        setResult(RESULT_OK, getIntent().putExtra("order_entity", checkedData));
        finish();
    }

    @Override
    protected void requestData() {
        showWait();
        // The wait dialog is cleared first in both callbacks, so it does not outlive the request.
        String url = "https://203.0.113.10/Dlaws/api/U_GetOrderListForRefund";
        IMBaseManager.getClient().get(this, url, null, new TextHttpResponseHandler() {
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
                        InvoiceOrderList listReciept =
                                new Gson().fromJson(result.toString(), InvoiceOrderList.class);
                        refreshView(listReciept.getOrderList());
                    }

                    @Override public void onRequestFailed(JSONObject result, String errMsg) {
                        ToastUtil.showMessage(errMsg);
                        // Finishing without setResult leaves RefundActivity with its previous
                        // selection.
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Left empty because the choice is returned from onSingleItemClicked instead.
     */
    @Override
    protected void onConfirm() {
    }

    @Override
    protected void refreshView(List<InvoiceOrderItem> data) {
        getOrderAdapter().setData(data);
        getOrderAdapter().notifyDataSetChanged();
        // The adapter is updated before the check, so an empty reply clears the rows, shows a
        // toast and closes the screen.
        if (data.isEmpty()) {
            ToastUtil.showMessage("无可退款的订单");
            finish();
        }
    }

    @Override
    protected void configOrder(final ItemInvoiceOrderListHolder holder, InvoiceOrderItem item) {
        String avatarUrl = item.getLawyerHeadPhotoUrl();
        double amount = item.getPayedAmount();
        Picasso.with(this).load(avatarUrl).into(holder.getAvatar());
        holder.getName().setText(item.getLawyerName());
        holder.getTitle().setText(item.getBussinessName());
        holder.getMsg().setText(item.getPriceName());
        // Only a positive amount is written, so 88.5 becomes "88.5 元"; for zero the state label is
        // left as it was.
        if (amount > 0) {
            holder.getState().setText(amount + " 元");
        }
        holder.getTime().setText(item.getOrderTime());
    }
}
