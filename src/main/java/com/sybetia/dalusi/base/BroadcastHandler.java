/*
 * Holds the two action strings that PayEventResolver compares against incoming broadcast actions.
 */
package com.sybetia.dalusi.base;

public class BroadcastHandler {

    public static final String ACTION_ON_WX_PAY_SUCCESS = "on_wx_pay_success";
    public static final String ACTION_ON_WX_RECHARGE_SUCCESS = "on_wx_recharge_success";
    
}
