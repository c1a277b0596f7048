/*
 * Shows a lawyer's comments in a pull-to-refresh list, paged by Skip and Take against the comment
 * endpoint using the "lawyerId" extra from the launching intent. The first page of 20 replaces the
 * adapter's data. Each pull from the list's end requests the next page, starting at the current
 * item count, and appends it. A page that is missing or shorter than 20 disables pulling. Every
 * response path calls onRefreshComplete so that the pull indicator resets.
 */
package com.sybetia.dalusi.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.gson.bean.CommentBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemLawyerDetailsCommentHolder;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends GeneralActivity {
	/**
	 * Serves as both the page size and the threshold for detecting the last page.
	 */
	private static final int DEFAULT_TAKE = 20;
	private PullToRefreshListView listView;
	private CommentListAdapter adapter;
	
	private int manifestIndex;
	private boolean firstLoaded = true;
	private AsyncHttpClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		setActionbarMode(Modes.NO_ACTION);
		setActionStates(R.string.title_lawyers_comment);
		
		client = IMBaseManager.getClient();
		
		listView = (PullToRefreshListView) findViewById(R.id.comment_lv);
		initView();
		initData(0, DEFAULT_TAKE, false);
	}
	
	private void initView() {
		adapter = new CommentListAdapter();
		// Only pulling from the end is enabled, so the empty pull-down handler is never triggered.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
				// The current count is the next offset: after two full pages the adapter holds 40
				// items, so the request sends Skip=40 and Take=20.
				initData(adapter.getCount(), DEFAULT_TAKE, true);
			}
		});
	}
	
	private void initData(final int skip, final int take, final boolean isAttach) {
		RequestParams params = new RequestParams();
		params.add("LawyerId", getIntent().getStringExtra("lawyerId"));
		params.add("Skip", String.valueOf(skip));
		params.add("Take", String.valueOf(take));
		
		showWait();
		
		client.post(this, "https://203.0.113.10/Dlaws/api/GetLawyerComment?", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				dismissWait();
				handleRequestStat(responseString, new RequestListener() {
					
					@Override
					public void onRequestSuccess(JSONObject result, String errMsg)
							throws JSONException {
						listView.onRefreshComplete();
						Gson gson = new Gson();
						// The whole result object is parsed into CommentBean, and getCommentList
						// may return null.
						CommentBean fromJson = gson.fromJson(result.toString(), CommentBean.class);
						List<CommentBean.CommentList> data = fromJson.getCommentList();
						if (isAttach) {
							if (data != null) {
								adapter.attachData(data);
							}
							// a short page means there is nothing more to load
							if(data == null || data.size() < DEFAULT_TAKE) {
								listView.setMode(PullToRefreshBase.Mode.DISABLED);
							}
						} else {
							// The first load replaces the content without checking page size, so
							// pulling stays enabled even when fewer than 20 comments arrive.
							adapter.setData(data);
						}
						
						// Refreshes the list after either the replace or the append branch.
						adapter.notifyDataSetChanged();
					}
					
					@Override
					public void onRequestFailed(JSONObject result, String errMsg) {
						listView.onRefreshComplete();
						ToastUtil.showMessage(errMsg);
					}
				});
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				dismissWait();
				listView.onRefreshComplete();
				handleNetFailed(responseString);
			}
		});
	}
	
	/**
	 * Binds comment rows from IAdapter's data field and recycles row views through the holder kept
	 * in each view's tag.
	 */
	private class CommentListAdapter extends IAdapter<CommentBean.CommentList> {

		@Override
		public View getView(int position, View converView, ViewGroup viewGroup) {
			ItemLawyerDetailsCommentHolder holder = null;
			if (converView == null) {
				converView = LayoutInflater.from(CommentActivity.this).inflate(R.layout.item_lawyer_details_comment, viewGroup, false);
				holder = new ItemLawyerDetailsCommentHolder(converView);
				converView.setTag(holder);
			} else {
				holder = (ItemLawyerDetailsCommentHolder) converView.getTag();
			}
			
			// Reads the inherited data list directly, so position must be within its current size.
			CommentBean.CommentList bean = data.get(position);
			holder.getCommentName().setText(bean.getUserName());
			holder.getCommentContent().setText(bean.getCommentText());
			holder.getCommentTime().setText(bean.getCommentTime());
			return converView;
		}
		
	}
}
