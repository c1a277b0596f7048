/*
 * Shows the wallet records in a pull-to-refresh list, loaded from the server one page at a time.
 * Each request sends Skip and Take. The first load and a pull-down ask from 0 and replace the
 * list; a pull-up asks from the current row count and appends. Either outcome of a request ends
 * the pull animation and the wait dialog before the reply is handled. The adapter keeps the raw
 * JSON objects and formats them only when a row is drawn.
 */
package com.sybetia.dalusi.ui.payment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemCosumingRecordsHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the wallet's records, newest first: payments, recharges and cash drawn, with the type,
 * the signed amount and the time of each. Pull-down reloads, pull-up appends the next page.
 */
public class CosumingRecordsActivity extends GeneralActivity {
    /**
     * Page size for every request; with 40 rows loaded, a pull-up sends Skip=40, Take=20.
     */
    private static final int DEFAULT_TAKE = 20;
    private PullToRefreshListView recordsLv;
    private RecordsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cosuming_records);
        setActionStates(R.string.title_cosuming_records);
        // Without a token the screen closes before any view or request is set up.
        if (!setToken()) {
            finish();
        } else {
            initView();
        }
    }

    private void initView() {
        recordsLv = (PullToRefreshListView) findViewById(R.id.records_lv);
        // BOTH turns on pull-down and pull-up, which call the two listener methods below.
        recordsLv.setMode(PullToRefreshBase.Mode.BOTH);
        recordsLv.setAdapter(adapter = new RecordsAdapter());
        recordsLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestList(0, DEFAULT_TAKE, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The next Skip is the number of rows already shown. A reply with no records
                // appends nothing, so the next pull-up asks from the same place.
                requestList(adapter.getCount(), DEFAULT_TAKE, true);
            }
        });
        requestList(0, DEFAULT_TAKE, false);
    }

    private void requestList(int skip, int take, final boolean isAttach) {
        // A failed token check sends nothing and leaves the list unchanged.
        if (setToken()) {
            showWait();
            RequestParams params = new RequestParams();
            params.add("Skip", String.valueOf(skip));
            params.add("Take", String.valueOf(take));
            IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/U_GetConsumingRecords", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    recordsLv.onRefreshComplete();
                    dismissWait();
                    handleNetFailed(responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    recordsLv.onRefreshComplete();
                    dismissWait();
                    handleRequestStat(responseString, new RequestListener() {
                        @Override
                        public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                            List<JSONObject> data = new ArrayList<JSONObject>();
                            // getJSONArray throws JSONException when RecordList is absent, so such
                            // a reply leaves the list as it was.
                            JSONArray list = result.getJSONArray("RecordList");
                            for (int index = 0; index < list.length(); index++) {
                                data.add(list.getJSONObject(index));
                            }
                            // isAttach was fixed when the request was made, so a page is appended
                            // only for a pull-up.
                            if (isAttach) {
                                adapter.attachData(data);
                            } else {
                                adapter.setData(data);
                            }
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

    private class RecordsAdapter extends IAdapter<JSONObject> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemCosumingRecordsHolder holder;
            // Rows are recycled: a new view gets a holder stored in its tag, and a reused view
            // returns its holder, so the view lookups run once per view.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_cosuming_records, parent, false);
                holder = new ItemCosumingRecordsHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemCosumingRecordsHolder) convertView.getTag();
            }

            JSONObject item = data.get(position);
            holder.getItemRecordsType().setText(item.optString("Type"));
            // The + flag prints the sign with two decimals, so 12.5 shows as +12.50 and -30 as
            // -30.00; optDouble gives NaN for a missing Amount.
            holder.getItemRecordsAmount().setText(String.format("%+.2f", item.optDouble("Amount")));
            holder.getItemRecordsDate().setText(item.optString("RecordTime"));
            return convertView;
        }
    }
}
