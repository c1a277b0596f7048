// Stand-in for the pull-to-refresh library's PullToRefreshListView (com.handmark.pulltorefresh.library.PullToRefreshListView):
// a real ListView, built from this view's XML attributes, whose first header row and last footer row are the
// loading rows. As in the library, the header row counts in item positions (the first item is position 1).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // The id in the attributes names this view, not the inner list.
        listView.setId(View.NO_ID);
        return listView;
    }

    @Override
    void addLoadingLayouts(LoadingLayout header, LoadingLayout footer) {
        getRefreshableView().addHeaderView(header, null, false);
        getRefreshableView().addFooterView(footer, null, false);
    }

    @Override
    void onFooterShown() {
        final ListView listView = getRefreshableView();
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getCount() - 1);
            }
        });
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        if (listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        int childCount = listView.getChildCount();
        if (childCount == 0) {
            return true;
        }
        return listView.getLastVisiblePosition() >= listView.getCount() - 1
                && listView.getChildAt(childCount - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
