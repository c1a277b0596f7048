/*
 * Binds the coupon_lv view from the source into the activity's couponLv field for ButterKnife,
 * throwing if the view is missing, and nulls the field again on unbind.
 */
package com.sybetia.dalusi.ui.payment;

import android.view.View;

import butterknife.ButterKnife;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.R;

public class CouponListActivity$$ViewBinder<T extends com.sybetia.dalusi.ui.payment.CouponListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.coupon_lv, "field 'couponLv'");
    target.couponLv = (PullToRefreshListView) finder.castView(view, R.id.coupon_lv, "field 'couponLv'");
  }

  @Override public void unbind(T target) {
    target.couponLv = null;
  }
}
