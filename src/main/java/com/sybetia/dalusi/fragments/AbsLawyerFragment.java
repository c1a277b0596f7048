/*
 * Loads lawyers page by page from a server endpoint and opens a detail screen when a row is
 * tapped. The list is filtered by lawyer type, an optional province and city, and an optional
 * business area. The location dialog fills region, and the category selector fetches business
 * areas into a choice dialog that is then reused. Each filter change calls requestLawyers again
 * from offset 0. Responses are parsed with Gson into LawyerBean rows held by InternalAdapter, and
 * load-more requests append from the current row count while a full page of REQUEST_NUM_TAKE keeps
 * load-more enabled. Subclasses supply the type through getLawyerType.
 */
package com.sybetia.dalusi.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.dialogs.CitySelectorDialog;
import com.sybetia.dalusi.gson.bean.BussinessBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.view.CustomListView;
import com.sybetia.dalusi.viewholder.DialogChoiceItemHolder;
import com.sybetia.dalusi.viewholder.ItemPrivateLawyerListHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 律师
 */
public abstract class AbsLawyerFragment extends ContentListFragment {

    public static final int TYPE_LAWYER_PRIVATE = 1;// 找私人律师
    public static final int TYPE_LAWYER_ADVISER = 2;// 找法律顾问
    public static final int TYPE_LAWYER_RECOMMAND = 2;// 首页推荐
    public static final int TYPE_LAWYER_FOLLOW = 3;// 关注的律师
    private static final String TAG = AbsLawyerFragment.class.getSimpleName();
	/**
	 * Page size sent as Take; a response shorter than this is treated as the last page by setData
	 * and addData.
	 */
	private static final int REQUEST_NUM_TAKE = 100;
    /**
     * Id given to the "不限" entry that createChoiceDialog puts first; it parses to -2, so
     * requestLawyers sees proArea below -1 and sends no BussinessId.
     */
    private static final String NO_LIMIT_OPTION_ID = String.valueOf(-2);
    private InternalAdapter mLawyerAdapter;
    private LayoutInflater inflater;
    private TextView locationSelector;
    private TextView categorySelector;
    private AsyncHttpClient client;
    private InnerAdapter proAdapter;
    private Dialog proChoiceDialog;
    /**
     * Position of the chosen row in proAdapter. It starts at 0, which after createChoiceDialog is
     * the "不限" entry, and it is read both for the BussinessId filter and for which radio button
     * InnerAdapter checks.
     */
    private int mLastCheckedPosition;
    /**
     * Rows of the most recent lawyer response; replaced by a new Vector on each successful
     * request.
     */
    private Vector<LawyerBean> lawyerBeanList;

    /**
     * Opens the lawyer detail screen for the tapped row, passing its id, its name and this
     * fragment's type; request code 1 returns the result to this fragment.
     */
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // the list has a header row, so shift to the data index
            int realPos = position - 1;

            Intent it = new Intent("com.sybetia.dalusi.action.lawyer.detail");
            String lawyerId = mLawyerAdapter.getLawyerId(realPos);
            String name = mLawyerAdapter.getLawyerName(realPos);
            it.putExtra("lawyerId", lawyerId);
            it.putExtra("lawyerName", name);
            it.putExtra("lawyerType", getLawyerType());
            startActivityForResult(it, 1);
        }
    };

    /**
     * Index 0 holds the province name and index 1 the city name. Both null means no region filter.
     */
    private String[] region = new String[2];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from IMBaseManager and used for both the lawyer request and the business-area
        // request.
        client = IMBaseManager.getClient();
    }

    @Override
    protected ListAdapter initAdapter() {
        // Starts with null data, so getCount is 0 and a request that uses the count as its offset
        // starts at Skip=0.
        mLawyerAdapter = new InternalAdapter();
        return mLawyerAdapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    protected void setLayoutResource(int res) {
        // Ignores res and always uses the layout that holds the two selector views initView looks
        // up.
        super.setLayoutResource(R.layout.fragment_general_content_list_with_spinner);
    }

    @Override
    protected void initView(View rootView) {
        categorySelector = (TextView) rootView.findViewById(R.id.item_spinner_category);
        locationSelector = (TextView) rootView.findViewById(R.id.item_spinner_location);
        // Built once in initView and shown again on every tap of the location selector.
        final CitySelectorDialog mDialog = new CitySelectorDialog(getActivity(), new CitySelectorDialog.ClickListener() {

            @Override
            public void noLimitClick(String text) {

                locationSelector.setText(text);
                // A fresh empty array drops both names, so requestLawyers sends no Province or
                // City.
                region = new String[2];
                // A filter change reloads from offset 0 with isAttach false, so the adapter's rows
                // are replaced rather than appended.
                requestLawyers(0, REQUEST_NUM_TAKE, getLawyerType());
            }

            @Override
            public void cancelClick() {

            }

            @Override
            public void confirmClick(String proName, String cityName) {

                // Shows the first two characters of each name separated by a tab, while region
                // keeps the full names for the request.
                locationSelector.setText(proName.substring(0, 2) + "\t" + cityName.substring(0, 2));
                region[0] = proName;
                region[1] = cityName;
                requestLawyers(0, REQUEST_NUM_TAKE, getLawyerType());
            }
        });
        locationSelector.setOnClickListener(new TextView.OnClickListener() {

            @Override
            public void onClick(View v) {

                mDialog.show();
            }
        });
        categorySelector.setOnClickListener(new TextView.OnClickListener() {

            @Override
            public void onClick(View v) {

                requestProList();
            }
        });

    }

    protected void requestLawyers() {

    	// Uses the current row count as the offset, so with 100 rows loaded it sends Skip=100,
    	// Take=100. It goes through the three-argument overload, so isAttach is false and
    	// refreshView replaces the list with the new page.
    	requestLawyers(mLawyerAdapter.getCount(), REQUEST_NUM_TAKE, getLawyerType());
    }

    protected void requestLawyers(int offset, int requestCount, int type) {
    	// Defaults isAttach to false, so the result replaces the current rows.
    	requestLawyers(offset, requestCount, type, false);
    }

    
    /**
     * Posts one page request. With isAttach true the page is appended (load-more); with false it
     * replaces the list. The response's LawyerList array becomes LawyerBean rows that are passed
     * to refreshView.
     */
    protected void requestLawyers(int offset, int requestCount, final int type, final boolean isAttach) {

        String proName = region[0];
        String cityName = region[1];
        // proAdapter.getItemId parses the chosen area's id. It gives -1 when no area list has been
        // loaded yet, -2 for "不限", and the area id otherwise; only values above -1 are sent.
        long proArea = proAdapter != null ? proAdapter.getItemId(mLastCheckedPosition) : -1;
        RequestParams params = new RequestParams();
        params.add("Type", String.valueOf(type));// 类型（1私人 2顾问 3关注）
        params.add("Skip", String.valueOf(offset));
        params.add("Take", String.valueOf(requestCount));
        if (proArea > -1)
            params.add("BussinessId", String.valueOf(proArea));// 律师专业领域id

        // Province and City are sent together: if either name is empty, neither is sent.
        if (!TextUtils.isEmpty(proName) && !TextUtils.isEmpty(cityName)) {
            params.add("Province", proName);
            params.add("City", cityName);
        }
        // showWait is matched by dismissWait in both the success and the failure callbacks.
        showWait();
        client.post(getActivity(), "https://203.0.113.10/Dlaws/api/U_GetPrivateLawyer", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                dismissWait();
                handleRequestStat(responseString, new RequestListener() {

                    @Override
                    public void onRequestSuccess(JSONObject data, String errMsg)
                            throws JSONException {

                        // Each element is turned back into a JSON string and mapped by Gson onto
                        // LawyerBean through its SerializedName keys; an empty array yields an
                        // empty page.
                        JSONArray array = data.getJSONArray("LawyerList");
                        lawyerBeanList = new Vector<LawyerBean>();
                        for (int i = 0; i < array.length(); i++) {
                            Gson gson = new Gson();
                            LawyerBean bean = gson.fromJson(array.getJSONObject(i).toString(), LawyerBean.class);
                            lawyerBeanList.add(bean);
                        }
                        refreshView(lawyerBeanList, isAttach);
                    }

                    @Override
                    public void onRequestFailed(JSONObject data, String errMsg) throws JSONException {

                        // The load-more footer is released only for appended requests, and only
                        // while the view exists, because the response arrives asynchronously and
                        // may come after the view is gone.
                        if (isAttach && getView() != null)
                            ((CustomListView) getListView()).onLoadMoreComplete();
                        ToastUtil.showMessage(errMsg);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                dismissWait();
                // Same release as the failed-status path, so a network failure also ends the
                // load-more state.
                if (isAttach && getView() != null)
                    ((CustomListView) getListView()).onLoadMoreComplete();
                handleNetFailed(TAG, responseString);
            }
        });
    }

    /**
     * Type code sent as Type (1 private, 2 adviser, 3 followed, per the constants); it is also
     * used for the business-area query and the detail intent.
     */
    protected abstract int getLawyerType();

    protected void refreshView(List<LawyerBean> lawyerBeanList, boolean isAttach) {

        // Works on the adapter the list currently holds, not the field, and then stores that
        // adapter back into mLawyerAdapter.
        mLawyerAdapter = (InternalAdapter) getListAdapter();
        if (mLawyerAdapter == null) {
            mLawyerAdapter = new InternalAdapter(lawyerBeanList);
        } else {
        	// Appending keeps earlier pages for load-more. Replacing is used for first loads and
        	// filter changes, and setData also resets load-more from the page size.
        	if (isAttach)
        		mLawyerAdapter.addData(lawyerBeanList);
        	else
        		mLawyerAdapter.setData(lawyerBeanList);
        }
        // Needed so the list redraws after its rows change.
        mLawyerAdapter.notifyDataSetChanged();
    }

    /**
     * @description: 请求业务领域数据
     */
    protected void requestProList() {

        // Once the areas are loaded and the dialog is built, the cached dialog is shown again
        // without another request.
        if (proAdapter != null && proAdapter.getmData() != null && proChoiceDialog != null) {
            proChoiceDialog.show();
            return;
        }

        showWait();
        RequestParams params = new RequestParams();
        // A type of 0 or below is sent as 3.
        params.add("type", getLawyerType() <= 0 ? "3" : String.valueOf(getLawyerType()));
        client.get(getActivity(), "https://203.0.113.10/Dlaws/api/GetBussinessList?", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                dismissWait();
                handleRequestStat(responseString, new RequestListener() {

                    @Override
                    public void onRequestSuccess(JSONObject data, String errMsg)
                            throws JSONException {

                        List<BussinessBean> BussinessList = new Vector<BussinessBean>();
                        JSONArray array = data.getJSONArray("BussinessList");
                        for (int i = 0; i < array.length(); i++) {
                            Gson gson = new Gson();
                            BussinessBean bean = gson.fromJson(array.getJSONObject(i).toString(), BussinessBean.class);
                            BussinessList.add(bean);
                        }
                        // An empty list shows nothing. On the first load the dialog is created
                        // with the "不限" entry added; on later loads it is only shown again if it
                        // is hidden, and the fetched list is not used.
                        if (!BussinessList.isEmpty()) {
                            if (proChoiceDialog == null)
                                createChoiceDialog(BussinessList).show();
                            else if (!proChoiceDialog.isShowing())
                                proChoiceDialog.show();
                        }
                    }

                    @Override
                    public void onRequestFailed(JSONObject data, String errMsg) {

                        ToastUtil.showMessage(errMsg);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                dismissWait();
                handleNetFailed(TAG, responseString);
            }
        });
    }

    /**
     * Inserts the "不限" entry into the caller's list at index 0, so dialog positions are one higher
     * than in the server's list, then wraps proAdapter in a ListView inside a new Dialog.
     */
    protected Dialog createChoiceDialog(List<BussinessBean> mList) {

    	BussinessBean bean = new BussinessBean();
    	bean.setBussinessId(NO_LIMIT_OPTION_ID);
    	bean.setBussinessName("不限");
    	mList.add(0, bean);
        // An existing proAdapter is kept, so the list just modified is used only when no adapter
        // exists yet.
        if (proAdapter == null)
            proAdapter = new InnerAdapter(mList);
        proChoiceDialog = new Dialog(getActivity());
        ListView mListView = new ListView(getActivity());
        mListView.setAdapter(proAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The holder is the tag set in InnerAdapter.getView; without it the tap only
                // closes the dialog.
                DialogChoiceItemHolder holder = (DialogChoiceItemHolder) view.getTag();
                if (holder != null) {
                    // Stored before requestLawyers because requestLawyers reads it to choose
                    // BussinessId; for example, position 0 gives -2 and no area filter.
                    mLastCheckedPosition = position;
                    holder.getChoiceItemRb().setChecked(true);
                    BussinessBean bean = proAdapter.getItem(position);
                    categorySelector.setText(bean.getBussinessName());
                    categorySelector.setTag(bean.getBussinessId());
                    requestLawyers(0, REQUEST_NUM_TAKE, getLawyerType());
                }
                proChoiceDialog.dismiss();
            }
        });
        proChoiceDialog.setContentView(mListView);
        proChoiceDialog.setTitle("请选择");
        return proChoiceDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast to CustomListView here and in the response handlers needs the layout chosen in
        // setLayoutResource to supply that view.
        ListView lv = getListView();
        if (lv != null) {
        	lv.setOnItemClickListener(mOnItemClickListener);
            ((CustomListView) lv).setOnLoadListener(new CustomListView.OnLoadMoreListener() {
                
                @Override
                public void onLoadMore() {
                    // Appends from the current count with isAttach true; with 200 rows loaded this
                    // sends Skip=200, Take=100.
                    requestLawyers(mLawyerAdapter.getCount(), REQUEST_NUM_TAKE, getLawyerType(), true);
                    
                }
            });
            // First load for this view; it uses the adapter's current count as Skip, which is 0
            // for an empty adapter.
            requestLawyers(mLawyerAdapter.getCount(), REQUEST_NUM_TAKE, getLawyerType());
        }
    }

    /**
     * Adapter for lawyer rows. data may be null, and the count, item, id and name methods treat
     * null as empty.
     */
    protected class InternalAdapter extends BaseAdapter {

        private List<LawyerBean> data;

        public InternalAdapter(List<LawyerBean> data) {

            this.data = data;
        }

        public InternalAdapter() {

        }

        public List<LawyerBean> getData() {

            return data;
        }

        public void setData(List<LawyerBean> data) {

        	// Fewer than REQUEST_NUM_TAKE items marks the last page. For example, 37 of 100 turns
        	// load-more off, and a full page turns it on again. IllegalStateException from
        	// getListView is caught and printed, so the data is still stored.
        	if (data != null) {
        		try {
        			((CustomListView)getListView()).setCanLoadMore(data.size() >= REQUEST_NUM_TAKE);
        		} catch (IllegalStateException e) {
        			e.printStackTrace();
        		}
        	}
            this.data = data;
        }

        @Override
        public int getCount() {

            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {

            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Ids are row positions, not lawyer ids; getLawyerId returns the server id.
            return data == null ? 0 : position;
        }

        public String getLawyerId(int position) {

            // position must be a data index; the click listener subtracts the header row first.
            return data == null ? null : data.get(position).getLawyerId();
        }

        public String getLawyerName(int position) {

            return data == null ? null : data.get(position).getLawyerName();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemPrivateLawyerListHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_private_lawyer_list, parent, false);
                holder = new ItemPrivateLawyerListHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (ItemPrivateLawyerListHolder) convertView.getTag();

            if (!data.isEmpty()) {
                LawyerBean bean = data.get(position);
                // Picasso loads the photo URL into the avatar asynchronously; a recycled
                // convertView gets the new URL bound to the same ImageView.
                Picasso.with(getActivity()).load(bean.getPhotoUrl()).into(holder.getItemPrivateLawyerAvatar());
                holder.getItemPrivateLawyerBuss().setText(bean.getBussiness());
                holder.getItemPrivateLawyerName().setText(bean.getLawyerName());
                holder.getItemPrivateLawyerRegion().setText(bean.getRegion());
                // Price arrives as a string from the server and is shown with the 元 suffix.
                holder.getItemPrivateLawyerPrice().setText(bean.getPrice() + "元" );
            }

            return convertView;
        }

		/**
		 * Appends in place when a list exists. Otherwise it goes through setData, which applies
		 * the same page-size check. onLoadMoreComplete runs afterwards while the list's view
		 * exists. Example: 100 new items keep load-more on; 40 turn it off.
		 */
		public void addData(List<LawyerBean> lawyerBeanList) {
			if (data != null)
				data.addAll(lawyerBeanList);
			else
				setData(lawyerBeanList);
			if (AbsLawyerFragment.this.getView() == null)
				return;
			CustomListView listView = (CustomListView) getListView();
			if (lawyerBeanList.size() < REQUEST_NUM_TAKE) {
				listView.setCanLoadMore(false);
			}
			listView.onLoadMoreComplete();
		}
    }

    /**
     * Gson target for one LawyerList entry; each SerializedName gives the JSON key it is read
     * from.
     */
    protected class LawyerBean {

        @SerializedName("Price")
        private String price;
        @SerializedName("LawyerId")
        private String lawyerId;
        @SerializedName("PhotoUrl")
        private String photoUrl;
        @SerializedName("LawyerName")
        private String lawyerName;
        @SerializedName("Bussiness")
        private String bussiness;
        @SerializedName("Region")
        private String region;

        public String getPrice() {

            return price;
        }

        public void setPrice(String price) {

            this.price = price;
        }

        public String getLawyerId() {

            return lawyerId;
        }

        public void setLawyerId(String lawyerId) {

            this.lawyerId = lawyerId;
        }

        public String getPhotoUrl() {

            return photoUrl;
        }

        public void setPhotoUrl(String photoUrl) {

            this.photoUrl = photoUrl;
        }

        public String getLawyerName() {

            return lawyerName;
        }

        public void setLawyerName(String lawyerName) {

            this.lawyerName = lawyerName;
        }

        public String getBussiness() {

            return bussiness;
        }

        public void setBussiness(String bussiness) {

            this.bussiness = bussiness;
        }

        public String getRegion() {

            return region;
        }

        public void setRegion(String region) {

            this.region = region;
        }

    }

    /**
     * Adapter for the business areas in the choice dialog. It needs a non-null list, because
     * getCount and getItem don't check for null.
     */
    protected class InnerAdapter extends BaseAdapter {

        private List<BussinessBean> mData;

        public InnerAdapter(List<BussinessBean> mList) {

            mData = mList;
        }

        public List<BussinessBean> getmData() {

            return mData;
        }

        public void setmData(List<BussinessBean> mData) {

            this.mData = mData;
        }

        @Override
        public int getCount() {

            return mData.size();
        }

        @Override
        public BussinessBean getItem(int position) {

            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Parses BussinessId with Long.valueOf, so ids must be decimal integers; the "不限"
            // entry's "-2" gives -2.
            return mData == null ? -1 : Long.valueOf(mData.get(position).getBussinessId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DialogChoiceItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choice_item, parent, false);
                holder = new DialogChoiceItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (DialogChoiceItemHolder) convertView.getTag();
            }

            if (!mData.isEmpty()) {
                holder.getChoiceItemLabel().setText(mData.get(position).getBussinessName());
                holder.getChoiceItemRb().setTag(mData.get(position).getBussinessId());
                // Only the row at mLastCheckedPosition is checked, so recycled views don't keep an
                // old check.
                holder.getChoiceItemRb().setChecked(position == mLastCheckedPosition);
            }

            return convertView;
        }

    }

}
