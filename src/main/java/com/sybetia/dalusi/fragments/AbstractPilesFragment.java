/*
 * Shows child fragments behind a list of tabs. Subclasses return a LinkedHashMap from each
 * fragment to its tab title, and the map's iteration order sets both the tab order and the page
 * order. onCreate copies the map's keys into mFragsList, which the pager adapter and the tab
 * adapter share, while tab titles are looked up in the map. Tapping a tab marks it selected and
 * moves the pager to the same position without animation. The root view is built once and returned
 * again on later onCreateView calls.
 */
package com.sybetia.dalusi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melvivia.utility.ViewUtils;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.view.UnScrollablePager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPilesFragment extends Fragment {

    protected static final String TAG = "AbstractPilesFragment";

    private Context context;

    private LinkedHashMap<Fragment, String> mFragsMap;
    
    private List<Fragment> mFragsList;

    private TabPagerAdapter mPagerAdapter;

    private TabAdapter mTabAdapter;

    private UnScrollablePager mPager;

    private ListView tabs;

    private FragmentTransaction mTrans;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        context = getActivity();
        // Called on every onCreate; the list is cleared and refilled so that it matches the keys
        // of the returned map in order.
        mFragsMap = configFragments();
        if (mFragsList == null) {
            mFragsList = new ArrayList<Fragment>();
        }
        mFragsList.clear();
        for (Map.Entry<Fragment, String> mFrags : mFragsMap.entrySet()) {
            mFragsList.add(mFrags.getKey());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call goes through ViewUtils.reAttachView and is returned,
        // which skips inflation and adapter setup.
        if (rootView != null) {
            ViewUtils.reAttachView(rootView);
            return rootView;
        }

        Log.d(TAG, "onCreateView" + "savedInstanceState = " + savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_consultation_piles, container, false);
        mPager = (UnScrollablePager) rootView.findViewById(R.id.tab_pager);
        tabs = (ListView) rootView.findViewById(R.id.consultation_tabs);
        // Uses the child fragment manager, so the pages belong to this fragment rather than to the
        // activity.
        mPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), mFragsList);
        mTabAdapter = new TabAdapter(mFragsList);
        tabs.setAdapter(mTabAdapter);
        mPager.setOffscreenPageLimit(0);
        mPager.setAdapter(mPagerAdapter);
        initTab();
        // initView runs after the adapter is set, so subclasses get a pager that already has its
        // pages.
        initView(mPager);
        return rootView;
    }

    private void initTab() {
        tabs.setDivider(null);
        tabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedPos decides which radio button getView checks; notifyDataSetChanged
                // redraws the rows so only the tapped one stays checked.
                mTabAdapter.setSelectedPos(position);
                mTabAdapter.notifyDataSetChanged();
                // false moves straight to the page without a smooth scroll.
                mPager.setCurrentItem(position, false);
                mPagerAdapter.notifyDataSetChanged();
            }
        });
    }

    protected abstract void initView(ViewPager mPager);

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

    public abstract LinkedHashMap<Fragment, String> configFragments();

    protected class TabPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> mFrags;

        public TabPagerAdapter(FragmentManager fm, List<Fragment> mFragsList) {
            super(fm);
            mFrags = mFragsList;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built by configFragments instead of new ones, so when the
            // state adapter asks for a page again it gets the same fragment object.
            return mFrags.get(position);
        }

        @Override
        public int getCount() {
            return mFrags.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            Log.d(TAG, "[destroyItem]");
        }

    }

    protected class TabAdapter extends BaseAdapter {

        private List<Fragment> mFrags;

        public TabAdapter(List<Fragment> mFragsList) {
            mFrags = mFragsList;
        }

        /**
         * Starts at 0 to match the pager's first page.
         */
        private int selectedPos = 0;

        public void setSelectedPos(int pos) {
            selectedPos = pos;
        }

        @Override
        public int getCount() {
            return mFrags.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.tab_item_tabpager, null);
            }
            RadioButton tabView = (RadioButton) convertView.findViewById(R.id.consultation_tab);
            // The title comes from the map, keyed by the fragment at this position in mFragsList,
            // which is the same list object as mFrags.
            tabView.setText(mFragsMap.get(mFragsList.get(position)));
            if (position == selectedPos) {
                tabView.setChecked(true);
            } else {
                tabView.setChecked(false);
            }
            return convertView;
        }

    }

}
