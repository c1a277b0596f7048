/*
 * Builds a set of pages of lawyer lists (public, private, recommended, followed), each tagged with
 * a title from a string array, and leaves the view pager setup unchanged.
 */
package com.sybetia.dalusi.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.sybetia.dalusi.R;

import java.util.LinkedHashMap;

/**
 * 
 * list of lawsuit fragment
 *
 */
public class LawsuitListFragment extends AbstractPilesFragment{

    @Override
    public LinkedHashMap<Fragment, String> configFragments() {
        String[] tagString = getResources().getStringArray(R.array.lawyers_list);
        Fragment[] mFragsList = {
                new PublicLawyerFragment(),
                new PrivateLawyerFragment(),
                new RecommandLaywerFragment(),
                new LawyerFollowFragment()
        };
        LinkedHashMap<Fragment, String> map = new LinkedHashMap<Fragment, String>();
        // Titles are paired by index, so the lawyers_list array needs at least four entries;
        // LinkedHashMap keeps the page order.
        for (int i = 0; i < mFragsList.length; i++) {
            map.put(mFragsList[i], tagString[i]);
        }
        return map;
    }
    
    @Override
    protected void initView(ViewPager viewPager) {
    }
}
