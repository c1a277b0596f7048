/*
 * Collects a lawsuit order (business type, title, price, optional note and region), posts it to
 * the server, then opens a follow-up screen by intent action to pay an earnest. The business list
 * is fetched on the first tap and shown in a Dialog backed by InnerAdapter; picking a row stores
 * the business id as the tag of proView, which requestSubmit later reads. The region comes from a
 * CitySelectorDialog that is built on first use, and it is kept in the two-slot region array. Once
 * the earnest screen returns, whatever its result, this Activity reports RESULT_OK and closes.
 */
package com.sybetia.dalusi.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.dialogs.CitySelectorDialog;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.BussinessBean;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.DialogChoiceItemHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 发布订单界面 */
public class ReleaseOrderActivity extends GeneralActivity {
	
	private static final String TAG = ReleaseOrderActivity.class.getSimpleName();
	private EditText mEditor;
	private ScrollView mBody;
	/**
	 * Fields marked with ViewInject stay null until ViewUtils.inject runs at the start of
	 * initView, so no listener can be set on them before that call.
	 */
	@ViewInject(R.id.release_partment)
	private EditText titleView;
	@ViewInject(R.id.release_profession)
	private TextView proView;
	@ViewInject(R.id.release_price)
	private EditText priceView;
	@ViewInject(R.id.order_release_remark)
	private EditText remarkView;
	@ViewInject(R.id.relese_region)
	private TextView regionView;
	@ViewInject(R.id.order_release_comfirm)
	private View commitView;
	/** 负责加载商务数据 */
	private InnerAdapter adapter;
	/** 最后选中项位置 */
	private int LastCheckedPosition;
	
	private AsyncHttpClient client;
	
	/** 选择器，包括省拾，市拾 */
	private CitySelectorDialog citySelectorDialog;
	
	/**
	 * Request code for the earnest screen; onActivityResult acts only on this code.
	 */
	private static final int REQUEST_CODE_EARNEST = 0X01;
	
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if(mBody != null){
				mBody.fullScroll(ScrollView.FOCUS_DOWN);
				mEditor.requestFocus();
				Log.d(TAG, "mBody.fullScroll(ScrollView.FOCUS_DOWN);");
			}
		}
	};
	
	private Dialog proChoiceDialog;
	/** 所选省份与城市 */
	private String[] region = new String[2];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realse_order);
		setActionStates(R.string.title_relase_order);
		client = IMBaseManager.getClient();
		initView();
		initData();
	}

	private void initView() {
		ViewUtils.inject(this);
		
		proView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				requestProList();
			}
		});
		regionView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initCitySelector().show();
			}
		});
		commitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestSubmit();
			}
		});
		
		titleView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
		priceView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
	}
	
	private void initData() {
	}
	
	private Dialog initCitySelector() {
		// The dialog is built once and then reused, so later taps keep its state and its listener.
		if (citySelectorDialog != null) { return citySelectorDialog; }
		citySelectorDialog = new CitySelectorDialog(this, new CitySelectorDialog.ClickListener() {
			
			@Override
			public void noLimitClick(String noLimit) {
				// Sets only the label; region keeps its previous values.
				regionView.setText(noLimit);
			}
			
			@Override
			public void confirmClick(String province, String city) {
				// The label shows only the first two characters of each name, joined by a tab; for
				// example, province "ABCD" and city "EFGH" display as "AB\tEF". region keeps the
				// full names that are sent to the server.
				regionView.setText(province.substring(0, 2) + "\t" + city.substring(0, 2));
				region[0] = province;
				region[1] = city;
			}
			
			@Override
			public void cancelClick() {
				
			}
		});
		citySelectorDialog.setLimitVisible(View.GONE);
		return citySelectorDialog;
	}
	
	/**
	 * 在成功发布订单之前，需要判断token 是否为空。
	 * 再判断相关的数据填写是否成功。
	 */
	private void requestSubmit() {
		// Without a token the screen closes instead of only returning.
		if (!setToken(client)) { finish(); return; }
		CharSequence proCs = (CharSequence) proView.getTag();
		CharSequence titCs = titleView.getText();
		CharSequence priCs = priceView.getText();
		CharSequence remCs = remarkView.getText();
		
		// Checks run in order: business, title, price, region. The first check that fails shows
		// its message and stops the submit; the note is the only optional field.
		if (TextUtils.isEmpty(proCs)) { ToastUtil.showMessage("请先选择业务"); return; }
		if (TextUtils.isEmpty(titCs)) { ToastUtil.showMessage("请先输入发布标题"); return; }
		if (TextUtils.isEmpty(priCs)) { ToastUtil.showMessage("发布价格不能为空!"); return; }
		double price;
		// Text that is not a number is treated as 0, so it fails the next check. For example,
		// "0.5" parses to 0.5 and is rejected, while "1" passes.
		try { price = Double.parseDouble(priCs.toString()); } catch (NumberFormatException e) { price = 0; }
		if (price < 1) {
			ToastUtil.showMessage("发布价格不能低于1元!"); return;
		}
		// Rejects only when both province and city are empty; confirmClick always sets both at
		// once.
		if (TextUtils.isEmpty(region[0]) && TextUtils.isEmpty(region[1])) { ToastUtil.showMessage("请选择所在地"); return; }
		
		RequestParams rParams = new RequestParams();
		rParams.add("BussinessId", proCs.toString());
		rParams.add("Title", titCs.toString());
		// The price is sent as the typed text, not as the parsed double.
		rParams.add("Amount", priCs.toString());
		rParams.add("Province", region[0]);
		rParams.add("City", region[1]);
		if (!TextUtils.isEmpty(remCs)) { rParams.add("Note", remCs.toString()); }
		
		showWait();
		client.post(this, "https://203.0.113.10/Dlaws/api/U_AddLawsuitOrder?", rParams, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissWait();
				handleRequestStat(responseString, new RequestListener() {
					
					@Override
					public void onRequestSuccess(JSONObject result, String message) throws JSONException {
						
						Intent it = new Intent("com.sybetia.dalusi.action.earnest");
						// The earnest screen receives the server's order mapped to NewOrderBean,
						// the typed amount, request type "1" and the earnest Alipay type. It is
						// started for a result so that onActivityResult can close this screen
						// afterwards.
						it.putExtra("Result", new Gson().fromJson(result.toString(), NewOrderBean.class));
						it.putExtra("Amount", priceView.getText().toString());
						it.putExtra("requestType", "1");
						it.putExtra(RequestConstant.KEY_GET_ALIPAY_INFO, RequestConstant.TYPE_GET_ALIPAY_INFO_EARNEST);
						startActivityForResult(it, REQUEST_CODE_EARNEST);
						
					}
					
					@Override
					public void onRequestFailed(JSONObject result, String message) {
						ToastUtil.showMessage(message);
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
	
	private void requestProList() {
		
		if (!setToken(client)) { finish(); return; }
		// Once the adapter holds data and the dialog exists, the cached dialog is shown again
		// without a new request.
		if (adapter != null && adapter.getmData() != null && proChoiceDialog != null) {
			proChoiceDialog.show();
			return;
		}
		showWait();
		client.get(this, "https://203.0.113.10/Dlaws/api/U_GetLawsuitBussiness?", new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissWait();
				handleRequestStat(responseString, new RequestListener() {

					@Override
					public void onRequestSuccess(JSONObject result, String message) throws JSONException {
						List<BussinessBean> BussinessList = new Vector<BussinessBean>();
						// Gson maps each element of the BussinsessList array to a BussinessBean.
						// If the array is empty, nothing is shown.
						JSONArray arr = result.getJSONArray("BussinsessList");
						Gson gs = new Gson();
						for(int i = 0; i < arr.length(); i++){
							BussinessList.add(gs.fromJson(arr.getJSONObject(i).toString(), BussinessBean.class));
						}
						
						if (!BussinessList.isEmpty()) {
							// A dialog is built only on the first non-empty result; later results
							// only show the existing one if it is hidden.
							if (proChoiceDialog == null) {
								createChoiceDialog(BussinessList).show();
							} else {
								if (!proChoiceDialog.isShowing()) {
									proChoiceDialog.show();
								}
							}
						}
					}

					@Override
					public void onRequestFailed(JSONObject result, String message) {
						ToastUtil.showMessage(message);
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
	
	private Dialog createChoiceDialog(List<BussinessBean> mList) {

		// The adapter is created only once. If it already exists, mList is not used and the dialog
		// shows the earlier list.
		if (adapter == null) {
			adapter = new InnerAdapter(mList);
		}
		proChoiceDialog = new Dialog(this);
		ListView mListView = new ListView(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The row's holder, stored as its tag in getView, carries the radio button. The
				// chosen bean's name becomes the label, and its id becomes the tag that
				// requestSubmit reads. The dialog closes even when no holder is found.
				DialogChoiceItemHolder holder = (DialogChoiceItemHolder) v.getTag();
				if (holder != null) {
					LastCheckedPosition = position;
					holder.getChoiceItemRb().setChecked(true);
					BussinessBean bean = adapter.getItem(position);
					proView.setText(bean.getBussinessName());
					proView.setTag(bean.getBussinessId());
				}
				proChoiceDialog.dismiss();
			}
		});
		proChoiceDialog.setContentView(mListView);
		proChoiceDialog.setTitle("请选择");
		return proChoiceDialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the earnest screen ends here. A toast tells whether the payment
		// finished, then RESULT_OK is set and this screen closes either way.
		if(requestCode == REQUEST_CODE_EARNEST){
			if(resultCode == Activity.RESULT_OK){
				ToastUtil.showMessage("订单支付成功!");
			} else {
				ToastUtil.showMessage("支付未完成");
			}
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/** 适配器只适用与目的Activity */
	public class InnerAdapter extends BaseAdapter {
		
		/** 数据源 */
		private List<BussinessBean> mData;
		
		/**
		 * Keeps a reference to the given list rather than a copy, so later changes to that list
		 * show up in the adapter.
		 */
		public InnerAdapter(List<BussinessBean> mData) {
			this.mData = mData;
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
			return Long.valueOf(mData.get(position).getBussinessId());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DialogChoiceItemHolder holder;
			View itemView;
			// Recycled rows reuse the holder stored as their tag. New rows are inflated from
			// dialog_choice_item and get a fresh holder, so every row carries one for onItemClick.
			if (convertView != null) {
				itemView = convertView;
				holder = (DialogChoiceItemHolder) itemView.getTag();
			} else {
				itemView = LayoutInflater.from(ReleaseOrderActivity.this).inflate(R.layout.dialog_choice_item, parent,
						false);
				holder = new DialogChoiceItemHolder(itemView);
				itemView.setTag(holder);
			}
			if (!mData.isEmpty()) {
				holder.getChoiceItemLabel().setText(mData.get(position).getBussinessName());
				// Only the row at LastCheckedPosition is checked, so a recycled row never keeps a
				// stale check.
				holder.getChoiceItemRb().setChecked(position == LastCheckedPosition);
			}
			return itemView;
		}
	}
}
