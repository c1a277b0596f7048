/*
 * Fetches the service price list from the server once the view is created and shows each entry's
 * name and price as a row. The shared client is taken in onCreate, which the fragment lifecycle
 * runs before onViewCreated, where requestPriceList uses it. Each element of the response's
 * "PriceList" array is parsed with Gson into a PriceBean. refreshView then hands the list to the
 * adapter returned by initAdapter and asks the list to redraw.
 */
package com.sybetia.dalusi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemPriceListHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceListFragment extends ContentListFragment {

	private PriceListAdapter adapter;
	private static final String TAG=PriceListFragment.class.getSimpleName();
	private AsyncHttpClient client;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		client=IMBaseManager.getClient();
	}
	@Override
	protected ListAdapter initAdapter() {
		// The adapter starts with no data, so getCount returns 0 and the list stays empty until
		// refreshView supplies entries.
		return new PriceListAdapter();
	}

	@Override
	protected void initView(View rootView) {
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs on every view creation, so a recreated view fetches the list again; nothing here
		// caches earlier results.
		requestPriceList();
	}
	
	
	private void requestPriceList(){
		// The request is sent only when setToken(client) returns true; otherwise nothing is
		// fetched and the list keeps its current contents.
		if(setToken(client)){
			client.get(getActivity(),"https://203.0.113.10/Dlaws/api/U_ViewServicePrice",new TextHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					handleRequestStat(responseString, new RequestListener() {
						
						@Override
						public void onRequestSuccess(JSONObject result, String errMsg)
								throws JSONException {
							// getJSONArray throws JSONException when the key is absent, which is
							// why the callback declares it.
							JSONArray array=result.getJSONArray("PriceList");
						    
							List<PriceBean> priceBeanList=new Vector<PriceBean>();
							for(int idx=0;idx<array.length();idx++){
								// Each element is turned back into a string and parsed by a new
								// Gson instance; the SerializedName keys map JSON fields onto the
								// bean.
								PriceBean bean=new Gson().fromJson(array.getJSONObject(idx).toString(), PriceBean.class);
								priceBeanList.add(bean);
							}
							// An empty array leaves the adapter's previous data in place, so an
							// empty reply never clears rows already shown.
							if(!priceBeanList.isEmpty()){
								refreshView(priceBeanList);
							}
						}
						
						@Override
						public void onRequestFailed(JSONObject result, String errMsg)
								throws JSONException {
							ToastUtil.showMessage(errMsg);
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					handleNetFailed(TAG,responseString);
				}
			});
		}
	}
	
	private void refreshView(List<PriceBean> priceBeanList){
			// The cast holds because getListAdapter returns the adapter that initAdapter created.
			adapter=(PriceListAdapter) getListAdapter();
			adapter.setData(priceBeanList);
			// Without this call the list would not ask the adapter again and the new rows would
			// not appear.
			adapter.notifyDataSetChanged();
	}
	private class PriceBean{
		@SerializedName("PriceId")
		private String PriceId;
		@SerializedName("PriceName")
		private String PriceName;
		@SerializedName("Price")
		private String Price;
		public String getPriceId() {
			return PriceId;
		}
		public void setPriceId(String priceId) {
			PriceId = priceId;
		}
		public String getPriceName() {
			return PriceName;
		}
		public void setPriceName(String priceName) {
			PriceName = priceName;
		}
		public String getPrice() {
			return Price;
		}
		public void setPrice(String price) {
			Price = price;
		}
		
		
	}
	
	private class PriceListAdapter extends BaseAdapter{
		private List<PriceBean> data;
		public PriceListAdapter(){}
		public PriceListAdapter(List<PriceBean> data){
			this.data=data;
		}
		public List<PriceBean> getData() {
			return data;
		}

		public void setData(List<PriceBean> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public PriceBean getItem(int position) {
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// PriceId must be a decimal integer string: "12" gives id 12, and anything else makes
			// Long.valueOf throw NumberFormatException.
			return data == null ? 0 : Long.valueOf(data.get(position).getPriceId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemPriceListHolder holder;
			// A new row view is inflated only when none is being recycled; its holder rides in the
			// view's tag so reused rows skip the view lookups.
			if(convertView==null){
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.item_price_list, parent,false);
				holder=new ItemPriceListHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder=(ItemPriceListHolder) convertView.getTag();
			}
			if(data!=null){
				PriceBean bean=data.get(position);
				holder.getItemPriceListTitle().setText(bean.getPriceName());
				// The unit character is appended to the raw string, so a Price of "300" is
				// displayed as "300元".
				holder.getItemPriceListPrice().setText(bean.getPrice()+"元");
			}
			return convertView;
		}
		
	}
}
