/*
 * Connects the order detail screen's fields to views in its inflated layout. bind looks up each of
 * 25 ids in the source through the Finder, casts each view to its field's declared type and stores
 * it on the target. unbind clears the same 25 fields to null. OrderDetailActivity.initView reaches
 * this class through ButterKnife.bind(this), so bind runs only after setContentView has inflated
 * the layout.
 */
package com.sybetia.dalusi.ui.consultation.idetail;

import android.view.View;

import butterknife.ButterKnife;

import com.sybetia.dalusi.R;

/**
 * The class is generic over T, so the same binder also serves subclasses of the activity. The
 * fields it writes have no access modifier on the activity, so the binder has to sit in the same
 * package to reach them.
 */
public class OrderDetailActivity$$ViewBinder<T extends com.sybetia.dalusi.ui.consultation.idetail.OrderDetailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the object the views are searched in, which for an activity is the activity itself;
   * finder hides whether that is an Activity, a View or a Dialog. Each pair of calls first
   * requires the view, failing with the quoted field description when the id is absent, and then
   * casts it to the field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Scratch holder reused for every lookup; only the cast result is kept on the target.
    View view;
    // The string argument only feeds error messages by naming the field that has no view. For
    // example, a layout without order_details_avatar fails with a message naming field
    // 'orderDetailsAvatar'.
    view = finder.findRequiredView(source, R.id.order_details_avatar, "field 'orderDetailsAvatar'");
    target.orderDetailsAvatar = finder.castView(view, R.id.order_details_avatar, "field 'orderDetailsAvatar'");
    view = finder.findRequiredView(source, R.id.order_details_name, "field 'orderDetailsName'");
    target.orderDetailsName = finder.castView(view, R.id.order_details_name, "field 'orderDetailsName'");
    view = finder.findRequiredView(source, R.id.order_details_lawyer_business, "field 'orderDetailsLawyerBusiness'");
    target.orderDetailsLawyerBusiness = finder.castView(view, R.id.order_details_lawyer_business, "field 'orderDetailsLawyerBusiness'");
    view = finder.findRequiredView(source, R.id.order_details_rate, "field 'orderDetailsRate'");
    target.orderDetailsRate = finder.castView(view, R.id.order_details_rate, "field 'orderDetailsRate'");
    // lawyerInfo is cast to LinearLayout here; the activity makes it visible only once the order
    // carries a lawyer VoIP account.
    view = finder.findRequiredView(source, R.id.lawyerInfo, "field 'lawyerInfo'");
    target.lawyerInfo = finder.castView(view, R.id.lawyerInfo, "field 'lawyerInfo'");
    view = finder.findRequiredView(source, R.id.order_details_specialty, "field 'orderDetailsSpecialty'");
    target.orderDetailsSpecialty = finder.castView(view, R.id.order_details_specialty, "field 'orderDetailsSpecialty'");
    view = finder.findRequiredView(source, R.id.order_details_profession_label, "field 'orderDetailsProfessionLabel'");
    target.orderDetailsProfessionLabel = finder.castView(view, R.id.order_details_profession_label, "field 'orderDetailsProfessionLabel'");
    view = finder.findRequiredView(source, R.id.order_details_profession, "field 'orderDetailsProfession'");
    target.orderDetailsProfession = finder.castView(view, R.id.order_details_profession, "field 'orderDetailsProfession'");
    view = finder.findRequiredView(source, R.id.order_details_location, "field 'orderDetailsLocation'");
    target.orderDetailsLocation = finder.castView(view, R.id.order_details_location, "field 'orderDetailsLocation'");
    view = finder.findRequiredView(source, R.id.order_details_region_label, "field 'orderDetailsRegionLabel'");
    target.orderDetailsRegionLabel = finder.castView(view, R.id.order_details_region_label, "field 'orderDetailsRegionLabel'");
    view = finder.findRequiredView(source, R.id.order_details_region, "field 'orderDetailsRegion'");
    target.orderDetailsRegion = finder.castView(view, R.id.order_details_region, "field 'orderDetailsRegion'");
    view = finder.findRequiredView(source, R.id.order_details_partment_label, "field 'orderDetailsPartmentLabel'");
    target.orderDetailsPartmentLabel = finder.castView(view, R.id.order_details_partment_label, "field 'orderDetailsPartmentLabel'");
    view = finder.findRequiredView(source, R.id.order_details_partment, "field 'orderDetailsPartment'");
    target.orderDetailsPartment = finder.castView(view, R.id.order_details_partment, "field 'orderDetailsPartment'");
    view = finder.findRequiredView(source, R.id.order_details_price_label, "field 'orderDetailsPriceLabel'");
    target.orderDetailsPriceLabel = finder.castView(view, R.id.order_details_price_label, "field 'orderDetailsPriceLabel'");
    view = finder.findRequiredView(source, R.id.order_details_price, "field 'orderDetailsPrice'");
    target.orderDetailsPrice = finder.castView(view, R.id.order_details_price, "field 'orderDetailsPrice'");
    view = finder.findRequiredView(source, R.id.order_details_remark, "field 'orderDetailsRemark'");
    target.orderDetailsRemark = finder.castView(view, R.id.order_details_remark, "field 'orderDetailsRemark'");
    // orderBody is cast to ScrollView, so the view with id order_body in the layout must be one or
    // a subclass, or castView fails.
    view = finder.findRequiredView(source, R.id.order_body, "field 'orderBody'");
    target.orderBody = finder.castView(view, R.id.order_body, "field 'orderBody'");
    view = finder.findRequiredView(source, R.id.order_details_push, "field 'orderDetailsPush'");
    target.orderDetailsPush = finder.castView(view, R.id.order_details_push, "field 'orderDetailsPush'");
    view = finder.findRequiredView(source, R.id.platform_bottom, "field 'platformBottom'");
    target.platformBottom = finder.castView(view, R.id.platform_bottom, "field 'platformBottom'");
    view = finder.findRequiredView(source, R.id.comment_name, "field 'commentName'");
    target.commentName = finder.castView(view, R.id.comment_name, "field 'commentName'");
    view = finder.findRequiredView(source, R.id.comment_time, "field 'commentTime'");
    target.commentTime = finder.castView(view, R.id.comment_time, "field 'commentTime'");
    view = finder.findRequiredView(source, R.id.comment_content, "field 'commentContent'");
    target.commentContent = finder.castView(view, R.id.comment_content, "field 'commentContent'");
    // commentView holds the three comment TextViews bound just above; the activity shows it only
    // for an order that already has a comment.
    view = finder.findRequiredView(source, R.id.commentView, "field 'commentView'");
    target.commentView = finder.castView(view, R.id.commentView, "field 'commentView'");
    view = finder.findRequiredView(source, R.id.order_details_order_id_label, "field 'orderDetailsOrderIdLabel'");
    target.orderDetailsOrderIdLabel = finder.castView(view, R.id.order_details_order_id_label, "field 'orderDetailsOrderIdLabel'");
    view = finder.findRequiredView(source, R.id.order_details_order_id, "field 'orderDetailsOrderId'");
    target.orderDetailsOrderId = finder.castView(view, R.id.order_details_order_id, "field 'orderDetailsOrderId'");
  }

  /**
   * Nulls exactly the fields that bind set, in the same order, so the target stops holding its
   * views; bind must run again before any of them is used.
   */
  @Override public void unbind(T target) {
    target.orderDetailsAvatar = null;
    target.orderDetailsName = null;
    target.orderDetailsLawyerBusiness = null;
    target.orderDetailsRate = null;
    target.lawyerInfo = null;
    target.orderDetailsSpecialty = null;
    target.orderDetailsProfessionLabel = null;
    target.orderDetailsProfession = null;
    target.orderDetailsLocation = null;
    target.orderDetailsRegionLabel = null;
    target.orderDetailsRegion = null;
    target.orderDetailsPartmentLabel = null;
    target.orderDetailsPartment = null;
    target.orderDetailsPriceLabel = null;
    target.orderDetailsPrice = null;
    target.orderDetailsRemark = null;
    target.orderBody = null;
    target.orderDetailsPush = null;
    target.platformBottom = null;
    target.commentName = null;
    target.commentTime = null;
    target.commentContent = null;
    target.commentView = null;
    target.orderDetailsOrderIdLabel = null;
    target.orderDetailsOrderId = null;
  }
}
