/*
 * Holds the widgets of one coupon row, resolved once from the row view and returned by the
 * getters. They are a front container with its mark, price, type and deadline texts, plus a dashed
 * line.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.view.DashLine;

public class ItemCouponHolder {
    private RelativeLayout couponFront;
    private TextView couponMark;
    private DashLine view;
    private TextView couponPrice;
    private TextView couponType;
    private TextView couponDeadline;

    public ItemCouponHolder(View view) {
        // Every other widget is looked up inside this container, so the layout must contain
        // coupon_front or the following lookups throw a NullPointerException.
        couponFront = (RelativeLayout) view.findViewById(R.id.coupon_front);
        couponMark = (TextView) couponFront.findViewById(R.id.coupon_mark);
        couponPrice = (TextView) couponFront.findViewById(R.id.coupon_price);
        // The field shares its name with the constructor parameter, so the this prefix is what
        // stores the dashed line instead of reassigning the parameter.
        this.view = (DashLine) couponFront.findViewById(R.id.view);
        couponDeadline = (TextView) couponFront
                .findViewById(R.id.coupon_deadline);
        couponType = (TextView) couponFront.findViewById(R.id.coupon_type);
    }

    public TextView getCouponDeadline() {
        return couponDeadline;
    }

    public RelativeLayout getCouponFront() {
        return couponFront;
    }

    public TextView getCouponType() {
        return couponType;
    }

    public TextView getCouponMark() {
        return couponMark;
    }

    public DashLine getView() {
        return view;
    }

    public TextView getCouponPrice() {
        return couponPrice;
    }
}
