/*
 * Lawyer list that asks AbsLawyerFragment for the recommended lawyer type.
 */
package com.sybetia.dalusi.fragments;

public class RecommandLaywerFragment extends AbsLawyerFragment {

	@Override
	protected int getLawyerType() {
		return TYPE_LAWYER_RECOMMAND;
	}

}
