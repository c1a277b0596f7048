/*
 * Base screen for a list under a top radio-group tab bar. onCreate inflates getLayoutRes, finds
 * the RadioGroup and the pull-to-refresh list by fixed ids, and attaches whatever adapter the
 * subclass's initAdapter returns. A subclass may override getLayoutRes, but that layout still
 * needs the contentList id.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.R;

public abstract class TabListActivity extends GeneralActivity {

	public RadioGroup getPager() {
		return pager;
	}

	private static final String TAG = TabListActivity.class.getSimpleName();

	private static final int DEFAULT_LAYOUT_RES = R.layout.activity_tab_list;

	private PullToRefreshListView mListView;

	private ListAdapter mAdapter;

	private LayoutInflater inflater;

	private Context context;

	private RadioGroup pager;

	private int mListRes = DEFAULT_LAYOUT_RES;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutRes());
		pager = (RadioGroup) findViewById(R.id.tab_top_list_host);
		context = getApplicationContext();
		inflater = LayoutInflater.from(context);
		mListView = (PullToRefreshListView) findViewById(R.id.contentList);
		mAdapter = initAdapter();
		// A null adapter is allowed; the list is then left without one and getAdapter returns
		// null.
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
		}
	}

	protected int getLayoutRes() {
		return mListRes;
	}

	protected abstract ListAdapter initAdapter();

	protected void resetListViewPos() {
		if (mListView != null) {
			// The scroll back to the top runs 100 ms later, and the view is checked again when the
			// runnable runs.
			mListView.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mListView != null) {
						mListView.scrollTo(0, 0);
					}
				}
			}, 100);
		}
	}

	protected ListAdapter getAdapter() {
		return mAdapter;
	}

	protected PullToRefreshListView getListView() {
		return mListView;
	}

}
