/*
 * Lists the user's coupons page by page and, when opened for picking, returns the tapped coupon to
 * the caller. checkIntentSource chooses the mode from the intent action. The viewing action gives
 * a plain list. Any other action adds a cancel action and a row click that sets RESULT_OK with the
 * coupon under coupon_entity and then finishes. A page is requested only when setToken() succeeds;
 * a wait dialog covers the request, and the parsed list replaces or extends the rows. An empty
 * first page shows a toast and closes the screen.
 */
package com.sybetia.dalusi.ui.payment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.gson.bean.CouponItem;
import com.sybetia.dalusi.gson.bean.CouponResult;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemCouponHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListActivity extends GeneralActivity {
    /**
     * Page size sent as Take for the first request and for each pull-up load.
     */
    private static final int DEFAULT_TAKE = 20;
    /**
     * Skip used for the first request and for pull-down reloads, which always start from the top.
     */
    private static final int DEFAULT_SKIP = 0;
    /**
     * Filled when ButterKnife.bind runs in initView, and null before that.
     */
    @Bind(R.id.coupon_lv)
    PullToRefreshListView couponLv;
    private CouponAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);
        // All view setup happens here, after setContentView, because binding needs the inflated
        // layout.
        checkIntentSource();
    }

    private void checkIntentSource() {
        String action = getIntent().getAction();
        // opened only for viewing: no selection and no cancel action
        if (!TextUtils.isEmpty(action) && action.equals("com.sybetia.dalusi.action.view.conpon.list")) {
            setActionbarMode(Modes.NO_ACTION);
            setActionStates(R.string.title_coupon);
            initView(false);
        } else {
            // A missing or different action means selection mode: one dark-red action for
            // cancelling, with row selection enabled.
            setActionbarMode(Modes.ONE_ACTION);
            setActionStates(getResources().getString(R.string.title_coupon), "取消", R.color.color_dark_red_bg);
            initView();
        }
    }

    /**
     * The no-argument form is the selection mode.
     */
    private void initView() {
        initView(true);
    }

    /**
     * enable only controls whether the cancel action and row selection are wired. The list,
     * adapter, refresh callbacks and first request are set up in both modes.
     */
    private void initView(boolean enable) {
        // Must run before couponLv is touched below, or couponLv is still null.
        ButterKnife.bind(this);
        couponLv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        couponLv.setAdapter(adapter = new CouponAdapter());
        couponLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reloads from the top with as many rows as are shown, or 20 when empty. With 40
                // rows shown this sends Skip 0 and Take 40, and the result replaces the list.
                requestList(DEFAULT_SKIP, adapter.getCount() == 0 ? DEFAULT_TAKE : adapter.getCount());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Skip equals the rows already shown, so the new page continues after them.
                requestList(adapter.getCount(), DEFAULT_TAKE, true);
            }
        });

        if (enable) {
            setOnOneActionClickedListener(new OnOneActionClickedListener() {

                @Override
                public void OnOneActionClicked(View oneAction) {
                    // Finishing without setResult leaves the result at RESULT_CANCELED.
                    finish();
                }
            });

            couponLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Click positions count the list's header row, so position 1 maps to adapter
                    // item 0.
                    CouponItem item = adapter.getItem(position - 1);
                    // The coupon is put on the launching intent, and that intent is returned as
                    // the result data.
                    setResult(RESULT_OK, getIntent().putExtra("coupon_entity", item));
                    finish();
                }
            });
        }
        requestList(DEFAULT_SKIP, DEFAULT_TAKE);
    }

    /**
     * Short form whose result replaces the rows instead of attaching them.
     */
    private void requestList(int skip, int take) {
        requestList(skip, take, false);
    }

    private void requestList(int skip, int take, final boolean isAttach) {
        // Nothing is sent and no wait dialog is shown when setToken() returns false.
        if (setToken()) {
            showWait();
            RequestParams params = new RequestParams();
            params.add("Available", String.valueOf(true));
            params.add("Skip", String.valueOf(skip));
            params.add("Take", String.valueOf(take));
            IMBaseManager.getClient().post(this, "https://203.0.113.10/Dlaws/api/U_GetCoupons", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    couponLv.onRefreshComplete();
                    dismissWait();
                    handleNetFailed(responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Both callbacks stop the refresh indicator and dismiss the wait dialog before
                    // handling the body, so the dialog from showWait is closed on either outcome.
                    couponLv.onRefreshComplete();
                    dismissWait();
                    handleRequestStat(responseString, new RequestListener() {
                        @Override
                        public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                            // The coupons parsed from the result are copied into a fresh list
                            // before going to refreshData.
                            final List<CouponItem> data = new ArrayList<CouponItem>();
                            CouponResult couponResult = new Gson().fromJson(result.toString(), CouponResult.class);
                            data.addAll(couponResult.getCouponList());

                            refreshData(data, isAttach);
                        }

                        @Override
                        public void onRequestFailed(JSONObject result, String errMsg) {
                            // Unlike an empty first page, a reported failure only shows the
                            // message and keeps the screen open.
                            ToastUtil.showMessage(errMsg);
                        }
                    });
                }
            });
        }
    }

    private void refreshData(List<CouponItem> data) {
        refreshData(data, false);
    }

    /**
     * An empty first page shows a toast and closes the screen, while an empty later page changes
     * nothing. Non-empty data replaces the rows on the first page and goes to attachData
     * otherwise, followed by a redraw.
     */
    private void refreshData(List<CouponItem> data, boolean isAttach) {
        if (data.isEmpty()) {
            if (!isAttach) {
                ToastUtil.showMessage("暂无可用的代金券");
                finish();
            }
        } else {
            if (isAttach) {
                adapter.attachData(data);
            } else {
                adapter.setData(data);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Recycles rows through an ItemCouponHolder kept in the view tag and reads items from the
     * adapter's data list.
     */
    private class CouponAdapter extends IAdapter<CouponItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemCouponHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_coupon, parent, false);
                holder = new ItemCouponHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemCouponHolder) convertView.getTag();
            }

            CouponItem item = data.get(position);
            // The deadline shows the start and expiry dates joined by " - ", as CouponItem gives
            // them.
            holder.getCouponDeadline().setText(item.getStartedDate() + " - " + item.getExpiredDate());
            holder.getCouponPrice().setText(String.valueOf(item.getValue()));
            return convertView;
        }
    }
}
