/*
 * Lawyer list that asks AbsLawyerFragment for the private lawyer type.
 */
package com.sybetia.dalusi.fragments;

public class PrivateLawyerFragment extends AbsLawyerFragment {

	@Override
	protected int getLawyerType() {
		return TYPE_LAWYER_PRIVATE;
	}

}
