/*
 * Assigns RefundListActivity's list and submit button from the views with matching ids in bind,
 * failing with the quoted field name when one is absent, and sets both fields back to null in
 * unbind.
 */
package com.sybetia.dalusi.ui.user.refund;

import android.view.View;

import butterknife.ButterKnife;

import com.sybetia.dalusi.R;

public class RefundListActivity$$ViewBinder<T extends RefundListActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list, "field 'list'");
        target.list = finder.castView(view, R.id.list, "field 'list'");
        view = finder.findRequiredView(source, R.id.pricewar_publish, "field 'submitView'");
        target.submitView = finder.castView(view, R.id.pricewar_publish, "field 'submitView'");
    }

    @Override public void unbind(T target) {
        target.list = null;
        target.submitView = null;
    }
}
