// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask). Alipay here is an Alipay whose user never pays:
// every order is answered "user cancelled" (resultStatus 6001) in the SDK's result format.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String RESULT_USER_CANCEL = "resultStatus={6001};memo={用户取消};result={}";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks until the payment ends, so like the SDK's it must not run on the main thread. */
    public String pay(String orderInfo, boolean showLoading) {
        if (activity.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("PayTask.pay must not be called on the main thread");
        }
        return RESULT_USER_CANCEL;
    }
}
