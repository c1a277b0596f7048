/*
 * Shows a paged, pull-to-refresh list of orders from the server and opens an order's detail screen
 * on tap. initView sets up both pull directions and the publish button, then requests the first
 * page. requestOrderList sends skip and take, turns the OrderList array into GrabOrder objects
 * with Gson and either replaces or appends to OrderAdapter's data. A first page that comes back
 * empty clicks the publish button, which starts the order release action. A RESULT_OK from the
 * detail screen reloads the first page.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemPriceWarOrdersHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceWarActivity extends GeneralActivity {

	private static final String TAG = PriceWarActivity.class.getSimpleName();
	private AsyncHttpClient client;
	private Context context;
	private OrderAdapter mAdapter;
	/**
	 * Page size for the first load and for each pull-up.
	 */
	public static final int ORDERLIST_TAKE_NUM = 8;
	public static final String EXTRA_KEY_ORDERID = "key_orderid";
	private ILoadingLayout LayoutProxy;
	private Button mPublishBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_war);
		setActionStates(R.string.title_order_publish);
		context = this;
		client = IMBaseManager.getClient();
		initView();
	}

	private void initView() {
		mList = (PullToRefreshListView) findViewById(R.id.list_pricewar);
		mList.setMode(PullToRefreshBase.Mode.BOTH);
		LayoutProxy = mList.getLoadingLayoutProxy();

		// Set a listener to be invoked when the list should be refreshed.
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads from the start as many rows as are shown, so the list keeps
				// its length: 20 rows shown gives skip 0, take 20; an empty list falls back to
				// take 8.
				requestOrderList(0, (mAdapter.getCount() == 0) ? ORDERLIST_TAKE_NUM : mAdapter.getCount(), false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the next page after the rows shown, e.g. 16 rows gives skip 16,
				// take 8, appended.
				requestOrderList(mAdapter.getCount(), ORDERLIST_TAKE_NUM, true);
			}

		});
		mPublishBtn = (Button) findViewById(R.id.pricewar_publish);
		mPublishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent("com.sybetia.dalusi.action.release.order"));
			}
		});
		// The adapter is created once, so its data survives if initView runs again.
		if (mAdapter == null) {
			mAdapter = new OrderAdapter();
		}
		mList.setAdapter(mAdapter);
		LayoutProxy = mList.getLoadingLayoutProxy();
		// The adapter is empty here, so this is skip 0, take 8, replacing the data.
		requestOrderList(mAdapter.getCount(), ORDERLIST_TAKE_NUM, false);
	}

	private PullToRefreshListView mList;
	/**
	 * Only the first request shows the wait dialog; later refreshes rely on the pull indicator.
	 */
	private boolean isFirst = true;

	/**
	 * skip and take page the server list; isAttach true appends the result, false replaces the
	 * current rows.
	 */
	private void requestOrderList(final int skip, int take, final boolean isAttach) {
		if (setToken(client)) {
			RequestParams params = new RequestParams();
			params.add("skip", String.valueOf(skip));
			params.add("take", String.valueOf(take));
			if (isFirst) {
				showWait();
				isFirst = false;
			}
			client.get(this, "https://203.0.113.10/Dlaws/api/U_GetLawsuitOrderList", params,
					new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// Both callbacks stop the wait dialog and the refresh indicator before
					// anything else, so the spinner ends whatever the reply contains.
					dismissWait();
					mList.onRefreshComplete();
					LayoutProxy.setLastUpdatedLabel("更新失败");
					handleNetFailed(TAG, responseString);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					dismissWait();
					mList.onRefreshComplete();
					LayoutProxy.setLastUpdatedLabel("最后更新于\t"
							+ DateUtils.getRelativeTimeSpanString(PriceWarActivity.this, System.currentTimeMillis()));
					handleRequestStat(responseString, new RequestListener() {

						@Override
						public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
							// A Vector is stored directly in the adapter by setmData, and a later
							// addmData appends to it, so the list must be mutable.
							final List<GrabOrder> orderList = new Vector<PriceWarActivity.GrabOrder>();
							JSONArray resultJSONArray = result.getJSONArray("OrderList");
							for (int index = 0; index < resultJSONArray.length(); index++) {
								orderList.add(new Gson().fromJson(resultJSONArray.getJSONObject(index).toString(),
										GrabOrder.class));
							}
							// An empty reply marks the end of the list; with skip 0 there are no
							// orders at all, so the publish screen is opened automatically.
							if (orderList.isEmpty()) {
								LayoutProxy.setLastUpdatedLabel("没有更多了");
								if (skip == 0) {
									mPublishBtn.performClick();
								}
							}
							updateLIstView(orderList, isAttach);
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
	 * Replaces the adapter data outright, with no append option.
	 */
	private void updateLIstView(List<GrabOrder> orderList) {
		if (mAdapter != null) {
			mAdapter.setmData(orderList);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void updateLIstView(List<GrabOrder> orderList, boolean isAttach) {
		if (mAdapter != null) {
			if (isAttach) {
				mAdapter.addmData(orderList);
			} else {
				mAdapter.setmData(orderList);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private class OrderAdapter extends BaseAdapter {
		/**
		 * Null until the first result arrives; getCount, getItem and getItemId treat null as an
		 * empty list.
		 */
		List<GrabOrder> mData;

		public List<GrabOrder> getmData() {
			return mData;
		}

		public void setmData(List<GrabOrder> mData) {
			this.mData = mData;
		}

		/**
		 * Creates the list on first use; the appended list itself must not be null, or addAll
		 * throws.
		 */
		public void addmData(List<GrabOrder> mData) {
			if (this.mData == null) {
				this.mData = new Vector<>();
			}
			this.mData.addAll(mData);
		}

		public OrderAdapter(List<GrabOrder> mData) {
			this.mData = mData;
		}

		public OrderAdapter() {
		}

		@Override
		public int getCount() {
			return (mData == null) ? 0 : mData.size();
		}

		@Override
		public GrabOrder getItem(int position) {
			return (mData == null) ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Parses the string order id, so an id that is not a whole number throws
			// NumberFormatException.
			return (mData == null) ? 0 : Integer.valueOf(mData.get(position).getOrderId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemPriceWarOrdersHolder holder;
			// Rows are recycled, with their ItemPriceWarOrdersHolder kept in the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_price_war_orders, parent, false);
				holder = new ItemPriceWarOrdersHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemPriceWarOrdersHolder) convertView.getTag();
			}
			if (mData != null) {
				GrabOrder bean = mData.get(position);
				holder.getPricewarBussinessId().setText(bean.getTitle());
				holder.getPricewarNote().setText(bean.getNote());
				holder.getPricewarPrice().setText(bean.getPrice() + "元");
				holder.getPricewarRegion().setText(bean.getRegion());
				holder.getPricewarTime().setText(bean.getOrderTime());
				// The order id rides on the title view's tag so the click listener can find it
				// without the position.
				holder.getPricewarBussinessId().setTag(bean.getOrderId());
				holder.getPricewarStatus().setText(bean.getStatus());
				// Status 1 is dark red, 2 and 3 orange, 4 the selected tab colour, 5 and 6 the
				// unselected one; any other id keeps whatever colour the recycled row last had.
				switch (bean.getStatusId()) {
				case 1:
					holder.getPricewarStatus().setTextColor(
							PriceWarActivity.this.getResources().getColor(R.color.color_dark_red_bg));
					break;
				case 2:
				case 3:
					holder.getPricewarStatus().setTextColor(
							PriceWarActivity.this.getResources().getColor(R.color.orange));
					break;
				case 4:
					holder.getPricewarStatus().setTextColor(
							PriceWarActivity.this.getResources()
									.getColor(R.color.textColor_tab_label_selected));
					break;
				case 5:
				case 6:
					holder.getPricewarStatus().setTextColor(
							PriceWarActivity.this.getResources()
									.getColor(R.color.textColor_tab_label_unselected));
					break;

				default:
					break;
				}
			}

			// The listener reads the holder from the row's tag, then the order id from the title
			// tag, and opens the detail screen with it as an Integer.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ItemPriceWarOrdersHolder item = (ItemPriceWarOrdersHolder) v.getTag();
					String orderId = (String) item.getPricewarBussinessId().getTag();
					Intent it = new Intent("com.sybetia.dalusi.action.order.detail");
					it.putExtra("orderId", Integer.valueOf(orderId));
					startActivityForResult(it, REQUEST_CODE_VIEW_GRAB_ORDER_DETAIL);
				}
			});
			return convertView;
		}

	}

	private final static int REQUEST_CODE_VIEW_GRAB_ORDER_DETAIL = 1;

	/**
	 * Gson target for one entry of OrderList; each SerializedName maps a JSON key to a field, e.g.
	 * Amount to price, shown with a currency suffix.
	 */
	private class GrabOrder {
		@SerializedName("OrderId")
		private String orderId;// 订单ID
		@SerializedName("Region")
		private String region;
		@SerializedName("Title")
		private String title;
		@SerializedName("Note")
		private String note;
		@SerializedName("Amount")
		private String price;// 意向金额
		@SerializedName("OrderTime")
		private String orderTime;// 下单时间
		@SerializedName("OrderStatus")
		private String status;
		@SerializedName("OrderStatusId")
		private int statusId;
		@SerializedName("BussinessName")
		private String bussiness;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getStatusId() {
			return statusId;
		}

		public void setStatusId(int statusId) {
			this.statusId = statusId;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getOrderId() {
			return orderId;
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}

		public String getBussiness() {
			return bussiness;
		}

		public void setBussiness(String bussiness) {
			this.bussiness = bussiness;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}

		public String getRegion() {
			return region;
		}

		public void setRegion(String region) {
			this.region = region;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getOrderTime() {
			return orderTime;
		}

		public void setOrderTime(String orderTime) {
			this.orderTime = orderTime;
		}
	}

	/**
	 * Any RESULT_OK, whatever the request code, reloads the first 8 orders and replaces the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			requestOrderList(0, ORDERLIST_TAKE_NUM, false);
		}
	}
}
