/*
 * Turns a payment result that arrives as a Message into a toast and a listener callback.
 * getInstance builds one shared handler on its first call and returns that handler afterwards.
 * handleMessage reacts only to what == 1: it wraps the String in msg.obj in a PayResult and
 * chooses success, pending or failure from its result status.
 */
package com.sybetia.dalusi.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.sybetia.dalusi.util.PayResult;

public class AlipayHandler extends Handler {
    private Context context;
    private OnPayResultListener onPayResultListener;

    private static AlipayHandler mInstance;

    private AlipayHandler(Context context, OnPayResultListener onPayResultListener) {

        this.context = context;
        this.onPayResultListener = onPayResultListener;
    }

    /**
     * The context and listener passed on the first call are kept, and those passed on every later
     * call are ignored.
     */
    public static AlipayHandler getInstance(Context context, OnPayResultListener onPayResultListener) {
        if (mInstance == null) {
            mInstance = new AlipayHandler(context, onPayResultListener);
        }
        return mInstance;
    }

    public interface OnPayResultListener {
        void onSuccess();

        void onPending();

        void onFailed();
    }

    /**
     * This is the only message code handled; any other what value falls through the switch with no
     * effect.
     */
    private final int SDK_PAY_RESULT = 1;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case SDK_PAY_RESULT:
                // msg.obj must be the raw result String; any other type throws ClassCastException
                // here.
                PayResult payResult = new PayResult((String) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为"9000"则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                    // The listener is optional; when it is null, only the toast is shown.
                    if (onPayResultListener != null) {
                        onPayResultListener.onSuccess();
                    }
                } else {
                    // 判断resultStatus 为非"9000"则代表可能支付失败
                    // "8000"代表支付结果还在等待确认
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        if (onPayResultListener != null) {
                            onPayResultListener.onPending();
                        }
                    } else {
                        // 其他值判断为支付失败
                        Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                        if (onPayResultListener != null) {
                            onPayResultListener.onFailed();
                        }
                    }
                }
                break;
        }
    }
}
