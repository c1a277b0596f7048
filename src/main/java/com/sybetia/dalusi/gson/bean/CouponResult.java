/*
 * Coupon list response: Gson fills CouponList with CouponItem entries, leaving it null when the
 * key is absent.
 */
package com.sybetia.dalusi.gson.bean;

import java.util.List;

/**
 * 优惠券列表结果
 */

public class CouponResult extends Result {

    private List<CouponItem> CouponList;

    public List<CouponItem> getCouponList() {
        return CouponList;
    }

    public void setCouponList(List<CouponItem> couponList) {
        CouponList = couponList;
    }
}
