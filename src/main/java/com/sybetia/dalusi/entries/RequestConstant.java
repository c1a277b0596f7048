package com.sybetia.dalusi.entries;

/**
 * Extra keys and payment types for the Alipay (GetAlipayInfo) and WeChat (U_GetWxPrepayId) pay
 * requests. The keys are the extras the payment screens read; the types are sent as "Type".
 */
public class RequestConstant {

    public static final String KEY_GET_ALIPAY_INFO = "requestType_alipay";
    public static final String KEY_GET_WX_INFO = "requestType_wx";

    /** Alipay types, read back with getInt. */
    public static final int TYPE_GET_ALIPAY_INFO_ORDER = 1;
    public static final int TYPE_GET_ALIPAY_INFO_EARNEST = 2;
    public static final int TYPE_GET_ALIPAY_INFO_FINAL = 3;
    public static final int TYPE_GET_ALIPAY_INFO_RECHARGE = 4;
    public static final int TYPE_GET_ALIPAY_INFO_INVOICE = 5;

    /** WeChat types, read back with getString; same numbering as the Alipay ones. */
    public static final String TYPE_GET_WX_INFO_ORDER = "1";
    public static final String TYPE_GET_WX_INFO_EARNEST = "2";
    public static final String TYPE_GET_WX_INFO_FINAL = "3";
    public static final String TYPE_GET_WX_INFO_RECHARGE = "4";
    public static final String TYPE_GET_WX_INFO_INVOICE = "5";
}
