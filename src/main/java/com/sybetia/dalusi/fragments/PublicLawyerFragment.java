/*
 * Lists the available public-service offerings and lets the user order one or open its details.
 * onViewCreated installs the item click listener and calls requestPublicService(false). That call
 * fetches the "BussinessList" array only when forced or when the cached mBussinessList is empty,
 * then parses it with Gson and passes the list to InternelAdapter. Each row's purchase button
 * stores its row position in its tag. A tap there calls requestAddOrder, which posts the entry's
 * ids as form fields and, on success, starts the payment confirmation screen with the raw result
 * JSON. A tap on the row itself opens a detail screen instead.
 */
package com.sybetia.dalusi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemPublicLawyerListHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公益律师的Fragment
 */
public class PublicLawyerFragment extends ContentListFragment {

    private static final String TAG = PublicLawyerFragment.class.getSimpleName();
    private AsyncHttpClient client;
    /**
     * The cached entries and the adapter's data are the same Vector instance after the first
     * fetch, so clearing or filling this list changes what the adapter shows as well.
     */
    private Vector<PublicLawyerBussiness> mBussinessList;
    /**
     * Set in onActivityCreated; getView inflates rows with it, so it must be set before any row is
     * drawn.
     */
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = IMBaseManager.getClient();
    }

    @Override
    protected ListAdapter initAdapter() {
        return new InternelAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    protected void initView(View rootView) {

    }

    /**
     * 请求立即抢购，提交订单
     */
    private void requestAddOrder(PublicLawyerBussiness data) {
        // Nothing is sent unless the token is set, an entry was given and the fragment is still
        // attached to an activity, which both the request and startActivity need.
        if(setToken(client) && data != null && getActivity() != null) {
            RequestParams params = generateRequestParam(data);
            // The wait indicator is dismissed first in both the success and the failure callback,
            // so it closes whatever the outcome.
            showWait();
            client.post(getActivity(), "https://203.0.113.10/Dlaws/api/U_AddPublicServiceOrder?", params, new TextHttpResponseHandler() {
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
                            ToastUtil.showMessage(errMsg);
                            // The confirmation screen is reached through an action string and
                            // receives the whole result object as text; requestType "1" marks an
                            // order, while row taps send "2".
                            Intent it = new Intent(ACTION_CONFIRM_PAYMENT);
                            it.putExtra("Result", result.toString());
                            it.putExtra("requestType", "1");
                            startActivity(it);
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

    /**
     * Builds the order form fields from one entry. PriceName is filled from the entry's business
     * name, and IsPublicService is always "true".
     */
    private RequestParams generateRequestParam(PublicLawyerBussiness data) {
        RequestParams params = new RequestParams();
        params.add("CategoryId", data.getCategoryId());
        params.add("BussinessId", data.getBussinessId());
        params.add("PriceId", data.getPriceId());
        params.add("PriceName", data.getBussinessName());
        params.add("IsPublicService", "true");
        return params;
    }

    /**
     * 请求可以用的公益律师，参数：@param force 是否强制更新
     */
    public void requestPublicService(boolean force) {
        // Without a token the call does nothing, not even the cache check or the adapter update.
        if(setToken(client)) {
            // The list is created up front so the isEmpty check below never sees null.
            if(mBussinessList == null) {
                mBussinessList = new Vector<PublicLawyerBussiness>();
            }
            // With force false and entries already cached, no request is made and the cached list
            // is handed to the adapter; for example, a recreated view calls this with false and
            // reuses the earlier entries.
            if(force || mBussinessList.isEmpty()) {
                client.get(getActivity(), "https://203.0.113.10/Dlaws/api/U_GetPubliceServiceBussinessList", new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        handleNetFailed(TAG, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        handleRequestStat(responseString, new RequestListener() {
                            @Override
                            public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                                JSONArray list = result.getJSONArray("BussinessList");
                                // Clearing before the loop makes a forced refetch replace the old
                                // entries rather than append to them.
                                if(mBussinessList == null) {
                                    mBussinessList = new Vector<PublicLawyerBussiness>();
                                } else {
                                    mBussinessList.clear();
                                }
                                for (int index = 0; index < list.length(); index++) {
                                    // Each element is turned back into a string and parsed by a
                                    // new Gson instance into a bean.
                                    PublicLawyerBussiness bean = new Gson().fromJson(list.get(index).toString(), PublicLawyerBussiness.class);
                                    mBussinessList.add(bean);
                                }
                                updateData(mBussinessList);
                            }

                            @Override
                            public void onRequestFailed(JSONObject result, String errMsg) throws JSONException {
                                ToastUtil.showMessage(errMsg);
                            }
                        });
                    }
                });
            } else {
                ((InternelAdapter)getListAdapter()).setData(mBussinessList);
            }
        }
    }


    private void updateData(List<PublicLawyerBussiness> data) {
        // Only the adapter from initAdapter is expected here, since the cast assumes an
        // InternelAdapter.
        InternelAdapter adapter = (InternelAdapter) getListAdapter();
        // Without an adapter the parsed entries stay only in mBussinessList.
        if(adapter != null) {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView mListView = getListView();
        // The listener is a field set when the fragment is constructed, so it already exists when
        // the view is created.
        mListView.setOnItemClickListener(mOnItemClickListener);
        // Passing false lets cached entries be reused, so the list is fetched only when nothing is
        // cached yet.
        requestPublicService(false);
    }

    /**
     * Gson target for one offering; every field stays a string, including the price and the
     * remaining count in Left.
     */
    private class PublicLawyerBussiness {
        @SerializedName("CategoryId")
        private String categoryId;
        @SerializedName("BussinessId")
        private String bussinessId;
        @SerializedName("BussinessName")
        private String bussinessName;
        @SerializedName("PriceId")
        private String priceId;
        @SerializedName("BussinessSmallPicture")
        private String bussinessSmallPicture;

        public String getBussinessSmallPicture() {
            return bussinessSmallPicture;
        }

        public void setBussinessSmallPicture(String bussinessSmallPicture) {
            this.bussinessSmallPicture = bussinessSmallPicture;
        }

        @SerializedName("Price")
        private String price;
        @SerializedName("Left")
        private String left;

        public String getBussinessId() {
            return bussinessId;
        }

        public void setBussinessId(String bussinessId) {
            this.bussinessId = bussinessId;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getBussinessName() {
            return bussinessName;
        }

        public void setBussinessName(String bussinessName) {
            this.bussinessName = bussinessName;
        }

        public String getPriceId() {
            return priceId;
        }

        public void setPriceId(String priceId) {
            this.priceId = priceId;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getLeft() {
            return left;
        }

        public void setLeft(String left) {
            this.left = left;
        }

    }

    /**
     * Action string used to start the payment confirmation screen after an order succeeds.
     */
    static final String ACTION_CONFIRM_PAYMENT = "com.sybetia.dalusi.action.confirm.payment";
    /**
     * 相应的点击事件的监听
     */
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The detail screen is started by action string with the entry's ids, requestType "2"
            // and request code 1.
            Intent it = new Intent("com.sybetia.dalusi.action.view.buss.detail");
            // getItem returns the bean at that position, or null when the adapter has no data yet.
            PublicLawyerBussiness bean = (PublicLawyerBussiness) getListAdapter().getItem(position);
            it.putExtra("bussId", bean.getBussinessId());
            it.putExtra("CategoryId", bean.getCategoryId());
            it.putExtra("requestType", "2");
            startActivityForResult(it, 1);
        }
    };

    private class InternelAdapter extends BaseAdapter {
        private List<PublicLawyerBussiness> data;

        public InternelAdapter() {
        }

        public InternelAdapter(List<PublicLawyerBussiness> data) {
            this.data = data;
        }

        public List<PublicLawyerBussiness> getData() {
            return data;
        }

        public void setData(List<PublicLawyerBussiness> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public PublicLawyerBussiness getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain row positions, so they change when the list is refetched in a
            // different order.
            return data == null ? 0 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemPublicLawyerListHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_public_lawyer_list, parent, false);
                holder = new ItemPublicLawyerListHolder(convertView);
                // The click listener is attached only when a row view is first inflated. It reads
                // the row position from the button's tag at click time, so a recycled view orders
                // whichever entry it was last bound to.
                holder.getItemPublicLawyerPurchase().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        requestAddOrder(data.get(pos));
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ItemPublicLawyerListHolder) convertView.getTag();
            }
            if (!data.isEmpty()) {
                PublicLawyerBussiness bean = data.get(position);
                holder.getItemPublicLawyerBussName().setText(bean.getBussinessName());
                holder.getItemPublicLawyerPrice().setText(bean.getPrice() + "元");
                holder.getItemPublicLawyerStock().setText(bean.getLeft());
                // Updating the tag on every bind keeps the purchase button pointed at the row it
                // now displays.
                holder.getItemPublicLawyerPurchase().setTag(position);
                // Picasso loads the entry's small picture from its URL into the row's image view
                // in the background.
                Picasso.with(getActivity())
                        .load(bean.getBussinessSmallPicture())
                        .into(holder.getItemPublicLawyerPic());
            }
            return convertView;
        }
    }

}
