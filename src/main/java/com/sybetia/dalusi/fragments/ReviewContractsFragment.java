/*
 * Keeps LegalConsultationFragment's adapter but overrides initView without calling the parent, so
 * it only sets request code 2.
 */
package com.sybetia.dalusi.fragments;

import android.view.View;
import android.widget.ListAdapter;

public class ReviewContractsFragment extends LegalConsultationFragment {
	@Override
	protected void initView(View rootView) {
		setRequestCode(2);
	}
	@Override
	protected ListAdapter initAdapter() {
		return super.initAdapter();
	}
}
