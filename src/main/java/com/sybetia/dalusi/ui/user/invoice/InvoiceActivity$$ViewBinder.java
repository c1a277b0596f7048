/*
 * Fills InvoiceActivity's view fields from the source in bind and clears them in unbind. Each
 * lookup goes through findRequiredView and then castView to the field's declared type. The quoted
 * field name travels with each call so a lookup or cast failure can name the field. The same
 * thirteen fields are assigned in bind and nulled in unbind, so a field added to one method must
 * also be added to the other.
 */
package com.sybetia.dalusi.ui.user.invoice;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sybetia.dalusi.R;

public class InvoiceActivity$$ViewBinder<T extends InvoiceActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each pair repeats one pattern: look up the view by id, then cast it to the target
        // field's type, which here is a TextView.
        view = finder.findRequiredView(source, R.id.invoice_order_id, "field 'invoiceOrderId'");
        target.invoiceOrderId = finder.castView(view, R.id.invoice_order_id, "field 'invoiceOrderId'");
        // invoiceSelector is a LinearLayout; InvoiceActivity makes the whole row clickable to open
        // order selection.
        view = finder.findRequiredView(source, R.id.invoice_selector, "field 'invoiceSelector'");
        target.invoiceSelector = finder.castView(view, R.id.invoice_selector, "field 'invoiceSelector'");
        view = finder.findRequiredView(source, R.id.invoice_price, "field 'invoicePrice'");
        target.invoicePrice = finder.castView(view, R.id.invoice_price, "field 'invoicePrice'");
        view = finder.findRequiredView(source, R.id.invoice_title, "field 'invoiceTitle'");
        target.invoiceTitle = finder.castView(view, R.id.invoice_title, "field 'invoiceTitle'");
        // The service field is bound like the other inputs, even though InvoiceActivity fills it
        // with fixed text and disables editing.
        view = finder.findRequiredView(source, R.id.invoice_service, "field 'invoiceService'");
        target.invoiceService = finder.castView(view, R.id.invoice_service, "field 'invoiceService'");
        view = finder.findRequiredView(source, R.id.invoice_name, "field 'invoiceName'");
        target.invoiceName = finder.castView(view, R.id.invoice_name, "field 'invoiceName'");
        view = finder.findRequiredView(source, R.id.invoice_phone_number, "field 'invoicePhoneNumber'");
        target.invoicePhoneNumber = finder.castView(view, R.id.invoice_phone_number, "field 'invoicePhoneNumber'");
        view = finder.findRequiredView(source, R.id.invoice_address, "field 'invoiceAddress'");
        target.invoiceAddress = finder.castView(view, R.id.invoice_address, "field 'invoiceAddress'");
        view = finder.findRequiredView(source, R.id.invoice_postage, "field 'invoicePostage'");
        target.invoicePostage = finder.castView(view, R.id.invoice_postage, "field 'invoicePostage'");
        view = finder.findRequiredView(source, R.id.order_body, "field 'orderBody'");
        target.orderBody = finder.castView(view, R.id.order_body, "field 'orderBody'");
        // The field name differs from its id: submitView is bound to earnest_submit.
        // InvoiceActivity's onClick matches that id.
        view = finder.findRequiredView(source, R.id.earnest_submit, "field 'submitView'");
        target.submitView = finder.castView(view, R.id.earnest_submit, "field 'submitView'");
        view = finder.findRequiredView(source, R.id.platform_bottom, "field 'platformBottom'");
        target.platformBottom = finder.castView(view, R.id.platform_bottom, "field 'platformBottom'");
        // orderEditorContent is the last of the thirteen lookups; unbind clears the same list in
        // the same order.
        view = finder.findRequiredView(source, R.id.order_editor_content, "field 'orderEditorContent'");
        target.orderEditorContent = finder.castView(view, R.id.order_editor_content, "field 'orderEditorContent'");
    }

    @Override
    public void unbind(T target) {
        // Clearing every field drops the activity's references to its views. Any field used after
        // unbind would be null.
        target.invoiceOrderId = null;
        target.invoiceSelector = null;
        target.invoicePrice = null;
        target.invoiceTitle = null;
        target.invoiceService = null;
        target.invoiceName = null;
        target.invoicePhoneNumber = null;
        target.invoiceAddress = null;
        target.invoicePostage = null;
        target.orderBody = null;
        target.submitView = null;
        target.platformBottom = null;
        target.orderEditorContent = null;
    }
}
