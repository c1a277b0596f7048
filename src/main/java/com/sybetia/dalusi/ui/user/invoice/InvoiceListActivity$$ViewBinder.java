/*
 * Butter Knife binder for InvoiceListActivity: bind looks up the list and the submit button by id,
 * failing if either is missing, and assigns them to the activity's package-private fields; unbind
 * nulls both fields.
 */
package com.sybetia.dalusi.ui.user.invoice;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.view.CustomListView;

public class InvoiceListActivity$$ViewBinder<T extends InvoiceListActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
    view = finder.findRequiredView(source, R.id.pricewar_publish, "field 'submitView'");
    target.submitView = finder.castView(view, R.id.pricewar_publish, "field 'submitView'");
  }

  @Override
  public void unbind(T target) {
    target.list = null;
    target.submitView = null;
  }
}
