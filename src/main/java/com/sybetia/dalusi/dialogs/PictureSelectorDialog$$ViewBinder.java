/*
 * ButterKnife view binder for PictureSelectorDialog: bind looks up four views by id on the source
 * and assigns them to the dialog's package-visible fields. findRequiredView fails when an id is
 * absent, naming the quoted field in the error. unbind clears the same four fields.
 */
package com.sybetia.dalusi.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.sybetia.dalusi.R;

public class PictureSelectorDialog$$ViewBinder<T extends PictureSelectorDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.camera, "field 'camera'");
    target.camera = finder.castView(view, R.id.camera, "field 'camera'");
    view = finder.findRequiredView(source, R.id.album, "field 'album'");
    target.album = finder.castView(view, R.id.album, "field 'album'");
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel'");
    target.cancel = finder.castView(view, R.id.cancel, "field 'cancel'");
    view = finder.findRequiredView(source, R.id.pic_selector, "field 'picSelector'");
    target.picSelector = finder.castView(view, R.id.pic_selector, "field 'picSelector'");
  }

  /**
   * Nulls every field that bind assigned, so the dialog keeps no view references after unbinding.
   */
  @Override public void unbind(T target) {
    target.camera = null;
    target.album = null;
    target.cancel = null;
    target.picSelector = null;
  }
}
