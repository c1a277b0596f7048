/*
 * Builds the ordered page list for the AbstractPilesFragment parent: six consultation fragments
 * are paired, by index, with the titles from the law_list string array, and a LinkedHashMap keeps
 * that pairing in insertion order.
 */
package com.sybetia.dalusi.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.ui.consultation.DraftFragment;
import com.sybetia.dalusi.ui.consultation.EscortFragment;
import com.sybetia.dalusi.ui.consultation.LawyerLetterFragment;
import com.sybetia.dalusi.ui.consultation.ReviewDocFragment;

import java.util.LinkedHashMap;

public class ConsultationPilesFragment extends AbstractPilesFragment {

	@Override
	public LinkedHashMap<Fragment, String> configFragments() {
		String[] tags = getResources().getStringArray(R.array.law_list);
		Fragment[] mFragsList = new Fragment[] {
				new com.sybetia.dalusi.ui.consultation.LegalConsultationFragment(), new LawyerLetterFragment(),
				new EscortFragment(), new ReviewDocFragment(),
				new DraftFragment(), new PrivateLawyerFragment()

		};
		LinkedHashMap<Fragment, String> map = new LinkedHashMap<Fragment, String>();
		for (int i = 0; i < mFragsList.length; i++) {
			// The pairing is by position only, so law_list must hold at least six entries or
			// tags[i] throws ArrayIndexOutOfBoundsException; the first six titles map to the
			// fragments in the order they are created above.
			map.put(mFragsList[i], tags[i]);
		}
		return map;
	}

	@Override
	protected void initView(ViewPager content) {
		
	}
}
