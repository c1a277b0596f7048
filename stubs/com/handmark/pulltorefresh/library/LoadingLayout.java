// Stand-in for the pull-to-refresh library's internal LoadingLayout: the row at the start or end of the list that
// tells the user to pull, to release, or that a refresh is running. Collapsed (zero height) while idle.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private final LinearLayout content;
    private final TextView label;
    private final TextView subLabel;
    private final CharSequence pullLabel;
    private final CharSequence releaseLabel;
    private final CharSequence refreshingLabel;

    LoadingLayout(Context context, boolean atStart) {
        super(context);
        // The labels are fixed text whatever the locale; the library's LoadingLayout takes its
        // pull, release and refreshing labels from string resources and shows an arrow or spinner
        // beside them, which this stub leaves out.
        pullLabel = atStart ? "下拉刷新" : "上拉加载更多";
        releaseLabel = atStart ? "松开刷新" : "松开加载更多";
        refreshingLabel = atStart ? "正在刷新…" : "正在加载…";
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);
        label = new TextView(context);
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subLabel = new TextView(context);
        subLabel.setTextColor(Color.GRAY);
        subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subLabel.setVisibility(View.GONE);
        content.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(subLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setVisibility(View.GONE);
        addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setLastUpdatedLabel(CharSequence lastUpdatedLabel) {
        subLabel.setText(lastUpdatedLabel);
        subLabel.setVisibility(TextUtils.isEmpty(lastUpdatedLabel) ? View.GONE : View.VISIBLE);
    }

    void pullToRefresh() {
        show(pullLabel);
    }

    void releaseToRefresh() {
        show(releaseLabel);
    }

    void refreshing() {
        show(refreshingLabel);
    }

    void reset() {
        content.setVisibility(View.GONE);
    }

    private void show(CharSequence text) {
        label.setText(text);
        content.setVisibility(View.VISIBLE);
    }
}
