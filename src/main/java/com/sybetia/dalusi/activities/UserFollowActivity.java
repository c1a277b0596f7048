/*
 * Loads the lawyers the signed-in user follows from a web API and shows them in an expandable list
 * grouped by pinyin, with an index strip for jumping to a group. requestFollowList runs on create
 * and again on every activity result. A successful response is mapped to LawyerItem objects and
 * handed to AsyncAttachTask, which creates or recomposes the shared PinyinAdapter and then calls
 * initView on the UI thread. initView binds the adapter, expands every group and wires the index
 * strip, whose touches show a centred popup with the touched key. Tapping a lawyer opens the
 * detail screen with that lawyer's id and name.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn.talvelor.pinyin.AssortView;
import com.cn.talvelor.pinyin.PinyinAdapter;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.DisplayUtil;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.LawyerItem;
import com.sybetia.dalusi.support.IMBaseManager;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowActivity extends GeneralActivity implements ExpandableListView.OnChildClickListener {

	private static final String TAG = UserFollowActivity.class.getSimpleName();

	private LayoutInflater inflater;

	private Context context;

	private ExpandableListView eListView;
	
	private PullToRefreshListView mListView;

	private PinyinAdapter adapter;

	private List<String> names;

	/**
	 * Non-null only while a finger is on the index strip: created on the first touch and dismissed
	 * and cleared on release.
	 */
	protected PopupWindow popupWindow;

	/**
	 * Created once and reused when the list is rebuilt after a reload.
	 */
	private AssortView.OnTouchAssortListener mOnTouchAssortListener;

	private AssortView assortView;

	private View layoutView;

	private TextView text;

	private Resources res;


	private AsyncHttpClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lawyers_book);
		setActionStates(R.string.title_follow);
		context = this;
		inflater = LayoutInflater.from(context);
		client = IMBaseManager.getClient();
		res = getResources();
		requestFollowList();
	}

	private void initView() {
		eListView = (ExpandableListView) findViewById(R.id.elist);
		assortView = (AssortView) findViewById(R.id.assort);
		// Until an adapter exists, everything but the child click listener is skipped.
		if(adapter != null){
		eListView.setAdapter(adapter);
		// Every group is expanded after each bind, so all lawyers show without tapping headers.
		for (int i = 0, length = adapter.getGroupCount(); i < length; i++) {
			eListView.expandGroup(i);
		}
		layoutView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_menu_layout, eListView, false);
		text = (TextView) layoutView.findViewById(R.id.content);
		text.setTextSize(res.getDimension(R.dimen.common_measure_70dp));
		if (mOnTouchAssortListener == null) {
			mOnTouchAssortListener = new AssortView.OnTouchAssortListener() {
				@Override
				public void onTouchAssort(String str) {

					// The touched key's position among the assort keys is used directly as the
					// group index; a key that is not present (-1) does not move the list.
					int index = adapter.getAssort().getHashList().indexOfKey(str);

					if (index != -1) {
						eListView.setSelectedGroup(index);
					}
					if (popupWindow != null) {
						text.setText(str);
					} else {
						// The popup is a square whose side comes from DisplayUtil with factor
						// 0.35, and the letter size is a quarter of that side, e.g. a 400 px side
						// gives 100 px text.
						DisplayUtil.ScreenElement element = DisplayUtil.getReallyScreenSize(UserFollowActivity.this, 0.35f);
						int size = (int) element.getWidth();
						popupWindow = new PopupWindow(layoutView, size, size, false);
						popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						text.setText(str);
						text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (size * 0.25));
					}
					// A semi-transparent white background marks the strip as touched; release
					// clears it.
					assortView.setBackgroundColor(Color.argb(120, 255, 255, 255));
				}

				@Override
				public void onTouchAssortUP() {
					assortView.setBackgroundDrawable(null);
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					popupWindow = null;
				}

			};
		}
		assortView.setOnTouchAssortListener(mOnTouchAssortListener);
		adapter.notifyDataSetChanged();
		}
		eListView.setOnChildClickListener(this);
	}

	private PinyinAdapter initData(List<LawyerItem> lawyerItemList) {
		// The first load creates the adapter, and later loads recompose the same instance with the
		// new list.
		if(adapter == null){
			adapter = new PinyinAdapter(this, lawyerItemList);
		} else {
			adapter.recomposeData(lawyerItemList);
		}
		return adapter;
	}

	
	private void requestFollowList(){
		// If setToken fails, the screen closes without requesting.
		if (!setToken(client)) {
			finish();
		} else {
			showWait();
			client.get(this, "https://203.0.113.1/Dlaws/api/U_UserFocusList", new TextHttpResponseHandler() {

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
							JSONArray list = result.getJSONArray("LawyerList");
							List<LawyerItem> lawyerItemList = new Vector<LawyerItem>();
							for (int index = 0; index < list.length(); index++) {
								lawyerItemList.add(new Gson().fromJson(list.getJSONObject(index).toString(), LawyerItem.class));
							}
							// Adapter creation is done in AsyncAttachTask rather than in this
							// callback.
							AsyncAttachTask mAsyncAttachTask = new AsyncAttachTask(lawyerItemList);
							mAsyncAttachTask.execute();
						}

						@Override
						public void onRequestFailed(JSONObject failed, String errMsg) {
							ToastUtil.showMessage(errMsg);
						}
					});
				}
			});
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after any returned activity, whatever its request or result code, including the
		// detail screen opened by onChildClick.
		requestFollowList();
	}
	
	/**
	 * Takes one response's lawyer list; a fresh task is created for each successful load, since an
	 * AsyncTask runs only once.
	 */
	private class AsyncAttachTask extends AsyncTask<Void, Void, PinyinAdapter>{
		private List<LawyerItem> lawyerItemList;
		public AsyncAttachTask (List<LawyerItem> lawyerItemList){
			this.lawyerItemList = lawyerItemList;
		}
		@Override
		protected PinyinAdapter doInBackground(Void... params) {
			// an adapter the list already shows is recomposed on the UI thread, in onPostExecute
			return adapter == null ? initData(lawyerItemList) : null;
		}
		@Override
		protected void onPostExecute(PinyinAdapter result) {
			super.onPostExecute(result);
			// Null means the adapter already existed, so the new list is merged into it here
			// before initView rebinds it.
			if(result == null){
				initData(lawyerItemList);
			}
			initView();
		}
	 
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		Intent it = new Intent("com.sybetia.dalusi.action.lawyer.detail");
		LawyerItem item = (LawyerItem) adapter.getChild(groupPosition, childPosition);
		it.putExtra("lawyerId", item.getLawyerId());
		it.putExtra("lawyerName", item.getLawyerName());
		// Request code 1; when the detail screen returns, onActivityResult reloads the follow
		// list.
		startActivityForResult(it, 1);
		// Returning false reports the click as not consumed.
		return false;
	}
}
