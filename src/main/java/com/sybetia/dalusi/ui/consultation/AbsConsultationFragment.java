/*
 * Base list screen for one service category. It fetches that category's business items from the
 * server, shows them through a BusinessPileAdapter, opens a detail screen when an item is tapped,
 * and can place an order for a chosen price. Each subclass supplies its category code through
 * initRequestCode, and initView stores it in requestCode. That code becomes the CategoryId of
 * every request and decides the requestType passed on after an order. Fetched items are cached in
 * mBusinessList, so a later non-forced requestList can reuse them without a network call.
 */
package com.sybetia.dalusi.ui.consultation;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.adapter.BusinessPileAdapter;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.fragments.ContentListFragment;
import com.sybetia.dalusi.gson.bean.BusinessItem;
import com.sybetia.dalusi.gson.bean.LegalConsultBean;
import com.sybetia.dalusi.support.IMBaseManager;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsConsultationFragment<T extends BusinessItem> extends ContentListFragment {
    /**
     * Category codes sent to the server as CategoryId; each subclass returns one of them from
     * initRequestCode.
     */
    public static final int CATEGORY_CONSULTATION = 1;
    public static final int CATEGORY_LETTER = 2;
    public static final int CATEGORY_ESCORT = 3;
    public static final int CATEGORY_REVIEW = 4;
    public static final int CATEGORY_DRAFT = 5;
    public static final int CATEGORY_PRIVATE = 6;
    public static final int CATEGORY_LAWSUIT = 7;
    public static final int CATEGORY_ESCORT_BUSINESS = 101;
    public static final int CATEGORY_LETTER_BUSINESS = 102;
    public static final int CATEGORY_CONTRACT_BUSINESS = 103;
    public static final int CATEGORY_FINANCE_BUSINESS = 104;
    public static final int CATEGORY_EMPLOYEE_BUSINESS = 105;
    private static final String TAG = AbsConsultationFragment.class.getSimpleName();

    /**
     * Category code for this fragment; it stays zero until initView runs, and requestList does
     * nothing for zero.
     */
    private int requestCode;

    private AsyncHttpClient client;
    /**
     * Items from the last fetch, kept between calls so a non-forced requestList can show them
     * again; each successful fetch clears and refills it.
     */
    private Vector<T> mBusinessList;
    private Dialog mChoiceDialog;
    /**
     * Set only in updateData; the item click listener reads it to get the tapped item's name.
     */
    private BusinessPileAdapter<T> adapter;

    protected abstract int initRequestCode();

    @Override
    protected ListAdapter initAdapter() {
        return new BusinessPileAdapter<T>(getActivity(), requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list and order requests share this client, so the Token header added in requestList
        // stays on it for later requests.
        client = IMBaseManager.getClient();
    }

    @Override
    protected void initView(View rootView) {
        requestCode = initRequestCode();
    }

    /**
     * Places an order for the price at position index in data's price list. Nothing is sent unless
     * setToken accepts the client, data is non-null and the fragment is still attached to an
     * activity. On a successful status the server result is passed as a JSON string to the
     * confirm-payment screen; on a failed status only the server message is shown.
     */
    protected void requestAddOrder(LegalConsultBean data, int index) {
        if (setToken(client)) {
            if (data == null) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            RequestParams params = generateRequestParam(data, index);

            showWait();
            client.post(getActivity(), "https://203.0.113.10/Dlaws/api/U_AddOrder?", params, new TextHttpResponseHandler() {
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
                            Intent it = new Intent("com.sybetia.dalusi.action.confirm.payment");
                            it.putExtra("Result", result.toString());
                            String requestType = null;
                            // Codes 1 to 4 map to "1", the draft code 5 maps to "2", and any other
                            // code leaves requestType null. For example, CATEGORY_REVIEW (4) gives
                            // "1" and CATEGORY_ESCORT_BUSINESS (101) gives null.
                            if (requestCode > 0 && requestCode < CATEGORY_DRAFT) {
                                requestType = "1";
                            } else if (requestCode == CATEGORY_DRAFT) {
                                requestType = "2";
                            }
                            it.putExtra("requestType", requestType);
                            it.putExtra(RequestConstant.KEY_GET_ALIPAY_INFO, RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);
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

    private RequestParams generateRequestParam(LegalConsultBean data) {
        return generateRequestParam(data, 0);
    }

    /**
     * Builds the order form from the category, the business id, and the id and name of the chosen
     * price. index must be a valid position in data's price list; the overload without index uses
     * the first price.
     */
    private RequestParams generateRequestParam(LegalConsultBean data, int index) {
        RequestParams params = new RequestParams();
        params.add("CategoryId", String.valueOf(getRequestCode()));
        params.add("BussinessId", data.getBussinessId());
        LegalConsultBean.ListPrice listPrice = data.getListPrice().get(index);
        params.add("PriceId", listPrice.getPriceId());
        params.add("PriceName", listPrice.getPriceName());
        params.add("IsPublicService", "false");
        return params;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView mListView = getListView();
        LogUtils.d("savedInstanceState : " + savedInstanceState);
        // A tap passes the row id as a long BussinessId and this fragment's category as an int
        // CategoryId. These are the same keys and types that PayImmediatelyActivity reads from its
        // intent.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent("com.sybetia.dalusi.action.view.buss.detail");
                it.putExtra("BussinessId", id);
                it.putExtra("CategoryId", getRequestCode());
                it.putExtra("title", adapter.getItem(position).getBusinessName());
                startActivityForResult(it, 1);
            }
        });
        // The first load is not forced, so a view whose list is already cached skips the network.
        requestList(requestCode, false);
    }

    /**
     * Loads the business list for categoryId, or shows the cached list again when force is false
     * and the cache is not empty. A zero categoryId does nothing. The reply's Status decides the
     * outcome: 1 replaces the cache with the parsed BussinessList and pushes it to the adapter, 2
     * shows Msg if it is non-empty, and any other value is ignored. A transport failure only logs
     * the response text.
     */
    public void requestList(int categoryId, boolean force) {
        LogUtils.d("requestList Token=" + getToken());
        if (categoryId != 0) {
            if (mBusinessList == null) {
                mBusinessList = new Vector<T>();
            }
            if (!force && !mBusinessList.isEmpty()) {
                // On the cached path no request is made; this local adapter hides the field of the
                // same name, and the field is left unchanged.
                BusinessPileAdapter adapter = (BusinessPileAdapter) getListAdapter();
                adapter.setData(mBusinessList);
            } else {
                showWait();
                RequestParams params = new RequestParams();
                params.add("categoryId", String.valueOf(categoryId));
                // The Token header is set on the shared client, not only on this request.
                client.addHeader("Token", getToken());
                client.get(getActivity(), "https://203.0.113.10/Dlaws/api/U_GetBussinessList?", params,
                        new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[]
                                    headers, String responseString, Throwable throwable) {
                                dismissWait();
                                LogUtils.d(responseString == null ? "null" : responseString);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                dismissWait();
                                try {
                                    JSONObject result = new JSONObject(responseString);
                                    int err = result.getInt("Status");
                                    String msg = result.getString("Msg");
                                    switch (err) {
                                        case 1:
                                            Gson gson = new Gson();
                                            JSONArray list = result.getJSONArray("BussinessList");
                                            if (mBusinessList == null) {
                                                mBusinessList = new Vector<T>();
                                            } else {
                                                mBusinessList.clear();
                                            }
                                            for (int index = 0; index < list.length(); index++) {
                                                // Items are always built as BusinessItem; the cast
                                                // to T is unchecked because of type erasure.
                                                T item = (T) gson.fromJson(list.get(index).toString(), BusinessItem.class);
                                                mBusinessList.add(item);
                                            }
                                            for (BusinessItem b : mBusinessList) {
                                                LogUtils.d("LegalConsultBean{" + b.toString() + "]");
                                            }
                                            updateData(mBusinessList);
                                            break;
                                        case 2:
                                            if (!TextUtils.isEmpty(msg)) {
                                                ToastUtil.showMessage(msg);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Also stores the list adapter in the adapter field, which the click listener depends on; if
     * there is no adapter, nothing is updated.
     */
    private void updateData(List<T> data) {
        adapter = (BusinessPileAdapter<T>) getListAdapter();
        if (adapter != null) {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets a subclass change the category after initView; later requests and the requestType
     * mapping use the new code.
     */
    protected void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
