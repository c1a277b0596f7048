package com.sybetia.dalusi.fragments;

import android.view.View;
import android.widget.ListAdapter;

/**
 * List fragment with no rows: initAdapter returns null and initView sets nothing up.
 */
public class QualityAssuranceFragment extends ContentListFragment {

	@Override
	protected ListAdapter initAdapter() {
		return null;
	}

	@Override
	protected void initView(View rootView) {
		
	}

}
