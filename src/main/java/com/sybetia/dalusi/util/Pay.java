package com.sybetia.dalusi.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * Pays an order with the Alipay SDK. The order fields come from the server (GetAlipayInfo); the
 * SDK's answer is posted to the caller's handler as a message with what == 1 and the answer
 * string as obj (see PayResult).
 */
public class Pay {

    private static final int SDK_PAY_FLAG = 1;

    private static Pay instance;

    private Handler handler;

    private Pay() {
    }

    /**
     * The shared instance, now answering to the given handler.
     */
    public static synchronized Pay getInstatnce(Handler handler) {
        if (instance == null) {
            instance = new Pay();
        }
        instance.handler = handler;
        return instance;
    }

    /**
     * Runs the SDK call on a background thread, as the SDK blocks until the user is done.
     */
    public void pay(final Activity activity, String outTradeNo, String subject, String body,
                    String totalFee, String notifyUrl) {
        final String orderInfo = getOrderInfo(outTradeNo, subject, body, totalFee, notifyUrl);
        final Handler target = handler;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask task = new PayTask(activity);
                String result = task.pay(orderInfo, true);
                Message msg = target.obtainMessage(SDK_PAY_FLAG, result);
                target.sendMessage(msg);
            }
        }).start();
    }

    /**
     * The order string in the SDK's key="value"&... form.
     */
    private String getOrderInfo(String outTradeNo, String subject, String body, String totalFee,
                                String notifyUrl) {
        return "out_trade_no=\"" + outTradeNo + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + totalFee + "\""
                + "&notify_url=\"" + notifyUrl + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\"";
    }
}
