/*
 * Lists legal consultation services for one category and lets the user buy one of each service's
 * prices. requestList fetches the category's services, fills mBussinessList with beans parsed by
 * Gson and hands that list to InternelAdapter. getView shows one or two price columns and binds a
 * purchase button whose tag carries the row's bean. Tapping purchase either orders the only price
 * at once or opens a single-choice dialog over two prices. Both paths end in requestAddOrder,
 * which posts the fields built by generateRequestParam and, on success, starts the payment
 * confirmation screen. requestCode is shared state: it is the category sent in the list, order and
 * detail requests, and it picks the requestType extra.
 */
package com.sybetia.dalusi.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.LegalConsultBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemLegalConsultationListHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegalConsultationFragment extends ContentListFragment {
	
	private static final String TAG = LegalConsultationFragment.class.getSimpleName();
	
	/**
	 * Cache of the last fetched services. requestList reuses it when not forced, and the success
	 * handler clears and refills it in place, so the adapter and this field end up holding the
	 * same list.
	 */
	private Vector<LegalConsultBean> mBussinessList;
	private AsyncHttpClient client;
	/**
	 * Holds the most recently built choice dialog; each purchase tap on a two-price row replaces
	 * it.
	 */
	private Dialog mChoiceDialog;
	/**
	 * Category id for every request. While it is 0, requestList returns at once; values 1 to 5
	 * decide the requestType passed on to payment.
	 */
	private int requestCode;
	
	
	@Override
	protected ListAdapter initAdapter() {
		return new InternelAdapter();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		client = IMBaseManager.getClient();
	}
	
	@Override
	protected void initView(View rootView) {
		// Defaults the category to 1; while requestCode is still 0, requestList sends nothing.
		setRequestCode(1);
	}
	
	/**
	 * Builds a dialog over the price names with defaultPos preselected. Picking entry index orders
	 * the price at that same index of data's price list and closes the dialog; with null data the
	 * dialog stays open and nothing is sent.
	 */
	private Dialog createChoiceDialog(String[] arr ,ViewGroup parent, int defaultPos,
			final LegalConsultBean data){
		AlertDialog mDialog = new AlertDialog.Builder(parent.getContext())
			.setSingleChoiceItems(arr,defaultPos , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int index) {
					if(data != null) {
						requestAddOrder(data,index);
						dialogInterface.dismiss();
					}
					
				}
			}).create();
		return mDialog;
	}

	private void requestAddOrder(LegalConsultBean data) {
		requestAddOrder(data, 0);
	}
	
	/**
	 * 获取一个订单号
	 * @param pos 选择价格的下标
	 */
	protected void requestAddOrder(LegalConsultBean data, int pos) {
		// Returns before any request when setToken reports false; the later check also skips the
		// order when the fragment has no activity to give the client.
		if(!setToken(client)) {
			return;
		}
		if(data != null && getActivity() != null) {
			RequestParams params = generateRequestParam(data, pos);
			showWait();
			// On a successful status, the server's whole result JSON is forwarded as the Result
			// extra to the payment screen.
			client.post(getActivity(), "https://203.0.113.10/Dlaws/api/U_AddOrder?" , params,
					new TextHttpResponseHandler() {
						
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
									// Maps the category to requestType: 1 to 4 give "1", 5 gives
									// "2", and any other value leaves it null. With the default
									// requestCode of 1, the extra is "1".
									if(requestCode > 0 && requestCode < 5){
										requestType = "1";
									}else if(requestCode == 5){
										requestType = "2";
									}
									it.putExtra("requestType", requestType);
									it.putExtra(RequestConstant.KEY_GET_ALIPAY_INFO,
											RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);
									startActivity(it);
								}
								
								@Override
								public void onRequestFailed(JSONObject result, String errMsg) {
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
	}

	private RequestParams generateRequestParam(LegalConsultBean data) {
		return generateRequestParam(data, 0);
	}
	
	/**
	 * 填充请求参数
	 * @param pos 选择价格的下标
	 */
	private RequestParams generateRequestParam(LegalConsultBean data, int pos) {
		RequestParams params = new RequestParams();
		// CategoryId is taken from the current requestCode, not from the bean.
		params.add("CategoryId", String.valueOf(getRequestCode()));
		params.add("BussinessId", data.getBussinessId());
		// pos must be a valid index into the price list: 0 for a single-price tap, or the dialog
		// index 0 or 1 for a two-price row. An empty price list throws here.
		LegalConsultBean.ListPrice listPrice = data.getListPrice().get(pos );
		params.add("PriceId", listPrice.getPriceId());
		params.add("PriceName", listPrice.getPriceName());
		params.add("IsPublicService", "false");
		return params;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView mListView = getListView();
		Log.d(TAG,"savedInstanceState : " + savedInstanceState);
		// Row taps open the service detail screen; the purchase button has its own listener, set
		// in getView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent("com.sybetia.dalusi.action.view.buss.detail");
				// Reads the bean through the adapter, so position must lie within the adapter's
				// current list.
				it.putExtra("bussId",((LegalConsultBean)getListAdapter().getItem(position)).getBussinessId() );
				it.putExtra("CategoryId", String.valueOf(getRequestCode()));
				//咨询或者代写标识
				it.putExtra("requestType", "1");
				it.putExtra(RequestConstant.KEY_GET_ALIPAY_INFO,
							RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);
				startActivityForResult(it, 1);
			}
		});
		//默认请求第一个列表
		requestList(requestCode,false);
	}


	/**
	 * Loads the services of categoryId; force ignores the cached list and always fetches again.
	 */
	public void requestList(final int categoryId,boolean force) {
		Log.d(TAG, "requestList Token=" + getToken());
		// Category 0 means none is selected, so nothing is requested or shown.
		if(categoryId == 0) {
			return;
		}
		if(!verifyToken()) {
			ToastUtil.showMessage("用户未登录");
			return;
		}
		
		if(mBussinessList == null) {
			mBussinessList = new Vector<LegalConsultBean>();
		}
		// Without force, a non-empty cache goes straight to the adapter and no network call is
		// made; an empty cache always triggers a fetch.
		if(!force && !mBussinessList.isEmpty()) {
			((InternelAdapter) getListAdapter()).setData(mBussinessList);
			return;
		}
		showWait();
		RequestParams params = new RequestParams();
        params.add("categoryId", String.valueOf(categoryId));
        // Puts the Token header on the shared client itself before the GET, instead of going
        // through setToken as requestAddOrder does.
        client.addHeader("Token", getToken());
        client.get(getActivity(), "https://203.0.113.10/Dlaws/api/U_GetBussinessList?" , params, 
        		new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						dismissWait();
						Log.d(TAG, responseString == null ? "null" : responseString);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						dismissWait();
						try {
							JSONObject result = new JSONObject(responseString);
							// Status 1 carries BussinessList, status 2 carries a message for the
							// user, and other statuses are ignored. getString throws when Msg is
							// missing, which ends in the catch below.
							int err = result.getInt("Status");
							String msg = result.getString("Msg");
							switch (err) {
							case 1:
								Gson gson = new Gson();
								JSONArray list = result.getJSONArray("BussinessList");
								// Clearing the list rather than replacing it keeps the same Vector
								// instance the adapter may already hold.
								if(mBussinessList == null) {
		                			mBussinessList = new Vector<LegalConsultBean>();
		                		}else {
		                			mBussinessList.clear();
		                		}
		                		// Each array element is turned back into a string and parsed by
		                		// Gson into a bean, keeping the server's order.
		                		for (int index = 0; index < list.length(); index++) {
									LegalConsultBean bean = gson.fromJson(list.get(index).toString(), LegalConsultBean.class);
									mBussinessList.add(bean);
								}
		                		
		                		for (LegalConsultBean b : mBussinessList) {
		                			Log.d(TAG, "LegalConsultBean{" +
											b.getBussinessName() + "," +
											b.getBussinessId() + 
											"}" + (b.getListPrice().isEmpty() ? "" : "[" + b.getListPrice().get(0).getPriceName() + "]"));
								}
		                		// Hands the refilled list to the adapter and asks the list view to
		                		// redraw.
		                		updateData(mBussinessList);
								
								break;
							case 2:
								if(!TextUtils.isEmpty(msg)) {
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
	
	/**
	 * Does nothing when no adapter is attached yet.
	 */
	private void updateData(List<LegalConsultBean> data) {
		InternelAdapter adapter = (InternelAdapter) getListAdapter();
		if(adapter != null) {
			adapter.setData(data);
			adapter.notifyDataSetChanged();
		}
	}

	protected void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	
	public int getRequestCode() {
		return requestCode;
	}



	/**
	 * Shows service rows straight from the list it is given, without copying it. getCount returns
	 * 0 while data is null, so getView only runs once a list is set.
	 */
	private class InternelAdapter extends BaseAdapter {
		private List<LegalConsultBean> data;
		public InternelAdapter(List<LegalConsultBean> data) {
			super();
			this.data = data;
		}
		
		public InternelAdapter() {
			super();
		}

		public List<LegalConsultBean> getData() {
			return data;
		}

		public void setData(List<LegalConsultBean> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public LegalConsultBean getItem(int position) {
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			ItemLegalConsultationListHolder holder;
			// Reuses rows through the view holder stored as the root view's tag. A reused view
			// keeps the previous row's texts, visibility and tags, which is why the code below
			// sets them again for each row.
			if(convertView == null) {
				convertView = LayoutInflater
						.from(getActivity())
						.inflate(R.layout.item_legal_consultation_list, parent,
								false);
				holder = new ItemLegalConsultationListHolder(convertView);
				convertView.setTag(holder);
			}else {
				holder = (ItemLegalConsultationListHolder) convertView.getTag();
			}
			TextView bussTypeView = holder.getItemLegalConBussType();
			TextView graphLabelView = holder.getItemLegalConGraphLabel();
			TextView graphPriceView = holder.getItemLegalConGraphPrice();
			final TextView secLabelView = holder.getItemLegalConVoiceLabel();
			final TextView secPriceView = holder.getItemLegalConVoicePrice();
			final View purchaseView = holder.getItemLegalConsultPurchase();
			if(!data.isEmpty()){
				final LegalConsultBean bean = data.get(position);
				String bussinessName = bean.getBussinessName();
				// A service with no prices shows no first label or price and gets no purchase
				// listener.
				boolean priced = !bean.getListPrice().isEmpty();
				String graphLabel = priced ? bean.getListPrice().get(0).getPriceName() : null;
				double graphPrice = priced ? bean.getListPrice().get(0).getPrice() : 0;
				String graphPriceId = priced ? bean.getListPrice().get(0).getPriceId() : null;
				final View.OnClickListener mChoiceListner;
				// Exactly two prices show the second column and use a choice dialog; exactly one
				// hides that column and orders directly; any other count gets no listener.
				if(bean.getListPrice().size() == 2) {
					secLabelView.setVisibility(View.VISIBLE);
					secPriceView.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.item_legal_con_sec_layout).setVisibility(View.VISIBLE);
					String secLabel = bean.getListPrice().get(1).getPriceName();
					double secPrice = bean.getListPrice().get(1).getPrice();
					String secPriceId = bean.getListPrice().get(1).getPriceId();
					final int choicePos;
					final String[] choiceArr = {graphLabel,secLabel};
					// Preselects the higher price: 80 and 50 give choicePos 0, while 50 and 80, or
					// two equal prices, give 1.
					if(graphPrice > secPrice) {
						choicePos = 0;
					}else {
						choicePos = 1;
					}
					if(!TextUtils.isEmpty(secLabel)) {
						secLabelView.setText(secLabel);
						secPriceView.setText(String.valueOf(secPrice) + "元");
						secLabelView.setTag(secPriceId);
						// For categories 1 and 2, the preselected price's text gets a different
						// size.
						if(requestCode == 1 || 
								requestCode == 2) {
							if(choicePos == 0) {
								graphPriceView.setTextSize(getResources().getDimension(R.dimen.common_measure_8sp));
							}else {
								secPriceView.setTextSize(getResources().getDimension(R.dimen.common_measure_8sp));
							}
						}
						
					}
					mChoiceListner = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(v.getTag() != null) {
								LegalConsultBean data = (LegalConsultBean) v.getTag();
								// build per click so the dialog orders the tapped item
								mChoiceDialog = createChoiceDialog(choiceArr, parent,
										choicePos, data);
								mChoiceDialog.show();
							}
						}
					};
				}else if(bean.getListPrice().size() == 1) {
					mChoiceListner = new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							if(view.getTag() != null) {
								LegalConsultBean data = (LegalConsultBean) view.getTag();
								requestAddOrder(data);
							}
							
						}
					};
					//隐藏语音文字这列
					secLabelView.setVisibility(View.GONE);
					secPriceView.setVisibility(View.GONE);
					convertView.findViewById(R.id.item_legal_con_sec_layout).setVisibility(View.GONE);
				}else {
					mChoiceListner = null;
				}
				if(!TextUtils.isEmpty(bussinessName)) {
					bussTypeView.setText(bussinessName);
				}
				if(!TextUtils.isEmpty(graphLabel)) {
					graphLabelView.setText(graphLabel);
					graphPriceView.setText(String.valueOf(graphPrice) + "元");
					graphLabelView.setTag(graphPriceId);
				}
				if(!TextUtils.isEmpty(bussinessName)) {
					bussTypeView.setText(bussinessName);
				}
				// The button's tag carries the row's bean, which both listeners read back on
				// click.
				if(mChoiceListner != null) {
					purchaseView.setTag(bean);
					purchaseView.setOnClickListener(mChoiceListner);
				}else {
					// Clearing the tag makes any listener left on a reused row do nothing, since
					// both listeners check for a null tag first.
					purchaseView.setTag(null);
				}
			}
			return convertView;
		}
	}


}
