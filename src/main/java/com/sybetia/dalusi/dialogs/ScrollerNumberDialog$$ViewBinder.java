/*
 * ButterKnife view binder for ScrollerNumberDialog: bind looks up the six digit PickerViews, the
 * cancel and confirm texts and the amount label by id, and assigns them to the dialog's
 * package-visible fields. The dialog calls ButterKnife.bind in onCreate before it touches any of
 * these fields, so this has to run first. A missing id makes findRequiredView fail, and the quoted
 * field name appears in the error.
 */
package com.sybetia.dalusi.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.view.PickerView;

public class ScrollerNumberDialog$$ViewBinder<T extends ScrollerNumberDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One lookup-and-cast pair per field; castView checks that the found view matches the field's
    // declared type.
    view = finder.findRequiredView(source, R.id.scroller_man, "field 'scrollerMan'");
    target.scrollerMan = finder.castView(view, R.id.scroller_man, "field 'scrollerMan'");
    view = finder.findRequiredView(source, R.id.scroller_sen, "field 'scrollerSen'");
    target.scrollerSen = finder.castView(view, R.id.scroller_sen, "field 'scrollerSen'");
    view = finder.findRequiredView(source, R.id.scroller_hyaku, "field 'scrollerHyaku'");
    target.scrollerHyaku = finder.castView(view, R.id.scroller_hyaku, "field 'scrollerHyaku'");
    view = finder.findRequiredView(source, R.id.scroller_jyuu, "field 'scrollerJyuu'");
    target.scrollerJyuu = finder.castView(view, R.id.scroller_jyuu, "field 'scrollerJyuu'");
    view = finder.findRequiredView(source, R.id.scroller_ko, "field 'scrollerKo'");
    target.scrollerKo = finder.castView(view, R.id.scroller_ko, "field 'scrollerKo'");
    view = finder.findRequiredView(source, R.id.scroller_ten, "field 'scrollerTen'");
    target.scrollerTen = finder.castView(view, R.id.scroller_ten, "field 'scrollerTen'");
    view = finder.findRequiredView(source, R.id.tv_cancel, "field 'tvCancel'");
    target.tvCancel = finder.castView(view, R.id.tv_cancel, "field 'tvCancel'");
    view = finder.findRequiredView(source, R.id.tv_confirm, "field 'tvConfirm'");
    target.tvConfirm = finder.castView(view, R.id.tv_confirm, "field 'tvConfirm'");
    // Label that the dialog fills with the running amount.
    view = finder.findRequiredView(source, R.id.label, "field 'label'");
    target.label = finder.castView(view, R.id.label, "field 'label'");
  }

  /**
   * Clears all nine fields that bind set.
   */
  @Override public void unbind(T target) {
    target.scrollerMan = null;
    target.scrollerSen = null;
    target.scrollerHyaku = null;
    target.scrollerJyuu = null;
    target.scrollerKo = null;
    target.scrollerTen = null;
    target.tvCancel = null;
    target.tvConfirm = null;
    target.label = null;
  }
}
