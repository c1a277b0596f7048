/*
 * Runs the lawyer search described by the SearchParam extra and shows the results page by page in
 * a pull-to-refresh list. The first load asks for 20 rows from offset 0. Pulling down reloads from
 * 0 as many rows as are shown, and pulling up asks for the next 20 after the held rows and appends
 * them. Each response's LawyerList is parsed by Gson into LawyerItem objects and passed to
 * updateView, which replaces or appends the adapter data and ends the refresh indicator. Tapping a
 * row opens the lawyer detail action with that row's id and name.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.entries.SearchParam;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemPrivateLawyerListHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends GeneralActivity {
    private static final String TAG = SearchResultActivity.class.getSimpleName();
    private PullToRefreshListView mListView;
    private LayoutInflater inflater;
    private FollowAdpater adpater;
    private Context context;
    private AsyncHttpClient client;
    private static final int DEFAULT_TAKE = 20;
    private static final int DEFAULT_SKIP = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the activity stays open but sets no layout and sends no request.
        if (!getIntent().hasExtra("result")){
            ToastUtil.showMessage("参数错误");
        }else {
            SearchParam result = getIntent().getParcelableExtra("result");
            setContentView(R.layout.activity_user_follows);
            setActionStates(R.string.title_search_result);
            context = getApplicationContext();
            inflater = LayoutInflater.from(context);
            client = IMBaseManager.getClient();
            initView(result);
        }
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (adpater != null) {
                // The pull-to-refresh list puts its header row at position 0, so subtracting one
                // turns the clicked position into the adapter index.
                int pos = i - 1;
                Intent it = new Intent("com.sybetia.dalusi.action.lawyer.detail");
                it.putExtra("lawyerId", adpater.getLawyerId(pos));
                it.putExtra("lawyerName", adpater.getLawyerName(pos));
                startActivityForResult(it, 1);
            }
        }
    };

    private void initView(final SearchParam result) {
        mListView = (PullToRefreshListView) findViewById(android.R.id.list);
        mListView.setAdapter(adpater = new FollowAdpater());
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down keeps the current page size. With 40 rows shown, it asks for Skip 0
                // and Take 40 and replaces the list. With none shown, it asks for Take 20.
                requestSearchResult(result,DEFAULT_SKIP, adpater.getCount() > 0 ? adpater.getCount() : DEFAULT_TAKE);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling up uses the held row count as the offset. With 40 rows, it asks for Skip
                // 40 and Take 20, and the results are appended.
                requestSearchResult(result,adpater.getCount() >= 0 ? adpater.getCount() : DEFAULT_SKIP,
                        DEFAULT_TAKE, true);
            }
        });
        requestSearchResult(result,DEFAULT_SKIP, DEFAULT_TAKE);
    }

    private void requestSearchResult(SearchParam result,final int skip, final int take) {
        requestSearchResult(result,skip, take, false);
    }

    /**
     * With isAttach true, the parsed rows are appended to the adapter; with false they replace it.
     * If setToken fails, no request is sent and the screen closes.
     */
    private void requestSearchResult(SearchParam result,final int skip, final int take,
                                   final boolean isAttach) {
        if (!setToken(client)) {
            finish();
            return;
        }
        RequestParams params = initBaseRequestParam(result,skip,take);
        showWait();
        client.post(this, "https://203.0.113.10/Dlaws/api/U_SearchLawyer", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                dismissWait();
                // The refresh indicator must be stopped on every outcome, or the list would stay
                // in its loading state.
                mListView.onRefreshComplete();
                handleNetFailed(TAG, responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissWait();
                handleRequestStat(responseString, new RequestListener() {
                    @Override
                    public void onRequestSuccess(JSONObject data, String message)
                            throws JSONException {
                        JSONArray list = data.getJSONArray("LawyerList");
                        List<LawyerItem> lawyerItemList = new Vector<LawyerItem>();
                        for (int i = 0; i < list.length(); i++) {
                            Gson gson = new Gson();
                            LawyerItem bean = gson.fromJson(list.getJSONObject(i).toString(),LawyerItem.class);
                            lawyerItemList.add(bean);
                        }
                        // updateView also ends the refresh indicator on this path.
                        updateView(lawyerItemList, isAttach);
                    }

                    @Override
                    public void onRequestFailed(JSONObject data, String message) {
                        // The server's message is shown and the existing rows are kept.
                        mListView.onRefreshComplete();
                        ToastUtil.showMessage(message);
                    }
                });
            }
        });
    }

    /**
     * Skip and Take are always sent. Each filter is added only when it has a value. Province and
     * city are sent only as a pair, and likewise the birthplace pair. A BussinessId of "-1" fails
     * the "> 0" test and is left out.
     */
    private RequestParams initBaseRequestParam(SearchParam result,int skip, int take) {
        RequestParams params = new RequestParams();
        String lawyerName = result.getLawyerName();
        String bussId = result.getBussinessId();
        String rate = result.getLawsuitWinPercent();
        String region = result.getProvince();
        String city = result.getCity();
        String birthP = result.getLawyerBirthProvince();
        String birthC = result.getLawyerBirthCity();
        String department = result.getDepartment();
        params.add("Skip", String.valueOf(skip));
        params.add("Take", String.valueOf(take));
        if(!TextUtils.isEmpty(lawyerName)) {
           params.add("LawyerName",lawyerName);
        }
        if (!TextUtils.isEmpty(bussId) && Long.valueOf(bussId) > 0) {
            params.add("BussinessId", bussId);
        }
        if (!TextUtils.isEmpty(rate)) {
            params.add("LawsuitWinPercent", rate);
        }
        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(city)) {
            params.add("Province", region);
            params.add("City", city);
        }
        if (!TextUtils.isEmpty(birthP) && !TextUtils.isEmpty(birthC)) {
            params.add("BirthPlaceProvince", birthP);
            params.add("BirthPlaceCity",birthC);
        }
        if (!TextUtils.isEmpty(department)) {
            params.add("Department", department);
        }
        return params;
    }

    /**
     * Appends for paging, otherwise replaces the data. It then ends the refresh and notifies the
     * list to redraw.
     */
    private void updateView(List<LawyerItem> lawyerItemList, boolean isAttach) {
        if (isAttach) {
            adpater.addData(lawyerItemList);
        } else {
            adpater.setData(lawyerItemList);
        }
        mListView.onRefreshComplete();
        adpater.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the result rows. Its data stays null until the first response arrives, and getCount
     * reports 0 until then.
     */
    private class FollowAdpater extends BaseAdapter {
        private List<LawyerItem> data;

        public FollowAdpater() {
        }

        public FollowAdpater(List<LawyerItem> data) {
            super();
            this.data = data;
        }

        public List<LawyerItem> getData() {
            return data;
        }

        public void setData(List<LawyerItem> data) {
            // Each full replace stamps the pull header with a relative "last updated" time.
            mListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.getRelativeTimeSpanString(context, System.currentTimeMillis()));
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public LawyerItem getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no numeric id, so the position is used instead.
            return position;
        }


        @Override
        public View getView(int pos, View convertView, ViewGroup parrent) {
            ItemPrivateLawyerListHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_private_lawyer_list,
                        parrent, false);
                holder = new ItemPrivateLawyerListHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemPrivateLawyerListHolder) convertView.getTag();
            }
            // data is non-null here, because getCount returns 0 until data is set.
            LawyerItem bean = data.get(pos);
            holder.getItemPrivateLawyerRegion().setText(bean.getRegion());
            holder.getItemPrivateLawyerName().setText(bean.getLawyerName());
            holder.getItemPrivateLawyerBuss().setText(bean.getBussiness());
            Picasso.with(SearchResultActivity.this).load(bean.getPhotoUrl()).into(holder.getItemPrivateLawyerAvatar());
            return convertView;
        }

        public String getLawyerId(int position) {
            return data == null ? null : data.get(position).getLawyerId();
        }

        public String getLawyerName(int position) {
            return data == null ? null : data.get(position).getLawyerName();
        }

        /**
         * Creates the list on first use and then appends the new rows.
         */
        public void addData(List<LawyerItem> lawyerItemList) {
            if (data == null) {
                data = new Vector<LawyerItem>();
            }
            // The size is checked before the new rows are added. For example, 15 held rows set the
            // "没有更多了" label even if this page brings more.
            if (data.size() < DEFAULT_TAKE) {
                mListView.getLoadingLayoutProxy().setLastUpdatedLabel("没有更多了");
            }
            data.addAll(lawyerItemList);
        }
    }

    /**
     * Gson fills these fields by name from each LawyerList entry, so the capitalised names must
     * match the response's JSON keys.
     */
    private class LawyerItem {
        private String PhotoUrl;
        private String LawyerId;
        private String LawyerName;
        private String Bussiness;
        private String Region;


        public String getPhotoUrl() {
            return PhotoUrl;
        }

        public void setPhotoUrl(String photoUrl) {
            PhotoUrl = photoUrl;
        }

        public String getLawyerId() {
            return LawyerId;
        }

        public void setLawyerId(String lawyerId) {
            LawyerId = lawyerId;
        }

        public String getLawyerName() {
            return LawyerName;
        }

        public void setLawyerName(String lawyerName) {
            LawyerName = lawyerName;
        }

        public String getBussiness() {
            return Bussiness;
        }

        public void setBussiness(String bussiness) {
            Bussiness = bussiness;
        }

        public String getRegion() {
            return Region;
        }

        public void setRegion(String region) {
            Region = region;
        }

    }

}
