/*
 * Connects each view field of RefundActivity to the view with the matching id, and releases them
 * again. For each field, bind calls findRequiredView to look up the id in the source, and castView
 * then converts that view to the field's declared type. The quoted field name is used in the error
 * raised when a required view is absent. unbind sets the same ten fields back to null, so the
 * activity no longer holds its views.
 */
package com.sybetia.dalusi.ui.user.refund;

import android.view.View;

import butterknife.ButterKnife;

import com.sybetia.dalusi.R;

public class RefundActivity$$ViewBinder<T extends RefundActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup, and each field is assigned before the next lookup.
        // A missing id therefore stops binding partway, with the earlier fields already set.
        View view;
        view = finder.findRequiredView(source, R.id.refund_order_id, "field 'refundOrderId'");
        target.refundOrderId = finder.castView(view, R.id.refund_order_id, "field 'refundOrderId'");
        view = finder.findRequiredView(source, R.id.refund_selector, "field 'refundSelector'");
        target.refundSelector =
                finder.castView(view, R.id.refund_selector, "field 'refundSelector'");
        view = finder.findRequiredView(source, R.id.invoice_price, "field 'invoicePrice'");
        target.invoicePrice = finder.castView(view, R.id.invoice_price, "field 'invoicePrice'");
        view = finder.findRequiredView(source, R.id.refund_lawyer_name, "field 'refundLawyerName'");
        target.refundLawyerName =
                finder.castView(view, R.id.refund_lawyer_name, "field 'refundLawyerName'");
        view = finder.findRequiredView(source, R.id.invoice_postage, "field 'invoicePostage'");
        target.invoicePostage = finder.castView(view, R.id.invoice_postage, "field 'invoicePostage'");
        view = finder.findRequiredView(source, R.id.refund_note, "field 'refundNote'");
        target.refundNote = finder.castView(view, R.id.refund_note, "field 'refundNote'");
        view = finder.findRequiredView(source, R.id.order_body, "field 'orderBody'");
        target.orderBody = finder.castView(view, R.id.order_body, "field 'orderBody'");
        view = finder.findRequiredView(source, R.id.earnest_submit, "field 'submitView'");
        target.submitView = finder.castView(view, R.id.earnest_submit, "field 'submitView'");
        view = finder.findRequiredView(source, R.id.platform_bottom, "field 'platformBottom'");
        target.platformBottom = finder.castView(view, R.id.platform_bottom, "field 'platformBottom'");
        view = finder.findRequiredView(source, R.id.order_editor_content, "field 'orderEditorContent'");
        target.orderEditorContent = finder.castView(view, R.id.order_editor_content, "field 'orderEditorContent'");
    }

    @Override public void unbind(T target) {
        // The fields cleared here match those bound above, one for one. A field added to bind
        // without a matching line here would keep its view after unbind.
        target.refundOrderId = null;
        target.refundSelector = null;
        target.invoicePrice = null;
        target.refundLawyerName = null;
        target.invoicePostage = null;
        target.refundNote = null;
        target.orderBody = null;
        target.submitView = null;
        target.platformBottom = null;
        target.orderEditorContent = null;
    }
}
