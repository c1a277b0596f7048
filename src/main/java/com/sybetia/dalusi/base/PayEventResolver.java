/*
 * Listens for the pay-success and recharge-success actions on behalf of one activity and moves it
 * on to the next screen. A pay success adds one pending order, opens the home screen on page 0
 * with the order id taken from the activity's "Result" extra, and finishes the activity. A
 * recharge success opens the consuming-records screen with "direct" set to 1 and finishes the
 * activity. Any other action is ignored.
 */
package com.sybetia.dalusi.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybetia.dalusi.gson.bean.NewOrderBean;

public class PayEventResolver extends BroadcastReceiver {

    private Activity activity;

    public PayEventResolver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BroadcastHandler.ACTION_ON_WX_PAY_SUCCESS.equals(action)) {
            // Nothing happens once the activity is finishing, so a late broadcast does not start
            // screens from a closed activity.
            if (activity != null && !activity.isFinishing()) {
                redirectAfterPay(activity);
            }
        } else if (BroadcastHandler.ACTION_ON_WX_RECHARGE_SUCCESS.equals(action)) {
            if (activity != null && !activity.isFinishing()) {
                viewCosRecords(activity);
            }
        }
    }

    private void redirectAfterPay(Activity activity) {
        DLSApplication.persistPendingOrderCount(activity);
        Intent it = new Intent("com.sybetia.dalusi.home");
        it.putExtra("requestPage", 0);
        // The order id is added only when the activity was started with a "Result" parcelable, so
        // the home screen can receive no "orderId" extra.
        NewOrderBean order = activity.getIntent().getParcelableExtra("Result");
        if (order != null) {
            it.putExtra("orderId", order.getOrderId());
        }
        activity.startActivity(it);
        activity.finish();
    }

    private void viewCosRecords(Activity activity) {
        Intent it = new Intent("com.sybetia.dalusi.action.view.cosuming.records");
        it.putExtra("direct", 1);
        activity.startActivity(it);
        activity.finish();
    }
}
