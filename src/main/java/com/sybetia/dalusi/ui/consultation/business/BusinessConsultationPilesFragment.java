/*
 * Builds the six business consultation tabs for the piles screen. Each fragment is paired by index
 * with a title from the law_business_list string array, and the pairs go into a LinkedHashMap so
 * the tab order follows the array. initView adds nothing here.
 */
package com.sybetia.dalusi.ui.consultation.business;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.fragments.AbstractPilesFragment;

import java.util.LinkedHashMap;

public class BusinessConsultationPilesFragment extends AbstractPilesFragment {

    @Override
    protected void initView(ViewPager viewPager) {}

    @Override
    public LinkedHashMap<Fragment, String> configFragments() {
        final String[] tags = getResources().getStringArray(
                R.array.law_business_list);
        // The order here must match the title order in law_business_list, since pairing is by
        // index; tags[0] labels the escort fragment and tags[5] the adviser fragment.
        Fragment[] mFragsList = {
                new BusinessEscortFragment(),
                new BusinessLawyerLetterFragment(),
                new ContractManageFragment(), new FinanceFragment(),
                new EmpManageFragment(), new BusinessAdviserFragment()
        };

        LinkedHashMap<Fragment, String> mPiles = new LinkedHashMap<Fragment, String>();

        // tags needs at least six entries or tags[i] throws ArrayIndexOutOfBoundsException; any
        // extra titles are ignored.
        for (int i = 0; i < mFragsList.length; i++) {
            mPiles.put(mFragsList[i], tags[i]);
        }
        return mPiles;
    }
}
