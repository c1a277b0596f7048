/*
 * Shows toasts from any thread by posting them to the main looper. One static Toast is reused, so
 * a new message replaces the text and duration of the current one instead of queuing another
 * toast.
 */
package com.melvivia.utility;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sybetia.dalusi.base.DLSApplication;

public class ToastUtil {
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Toast toast = null;
    private static Object synObj = new Object();

    public static void showMessage(final String msg) {
        ToastUtil.showMessage(msg, Toast.LENGTH_SHORT);
    }

    public static void showMessage(final int msg) {
        ToastUtil.showMessage(msg, Toast.LENGTH_SHORT);
    }

    public static void showMessage(final CharSequence msg,
                                   final int len) {
        // Null and empty String messages are dropped before anything is posted.
        if (msg != null && !msg.equals("")) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The shared toast is created on first use with the activity that is current
                    // at that moment. Later calls only change its text and duration.
                    synchronized (synObj) {
                        if (toast != null) {
                            toast.setText(msg);
                            toast.setDuration(len);
                        } else {
                            toast = Toast
                                    .makeText(DLSApplication.getActivity(),
                                            msg, len);
                        }

                        PkgUtil.isRunningForeground(DLSApplication.getActivity());
                        toast.show();
                    }
                }
            });
        }
    }

    /**
     * Here msg is a string resource id, so there is no empty check. The id is resolved when
     * setText or makeText runs.
     */
    public static void showMessage(final int msg, final int len) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (synObj) {
                    if (toast != null) {
                        toast.setText(msg);
                        toast.setDuration(len);
                    } else {
                        toast = Toast.makeText(DLSApplication.getActivity(), msg, len);
                    }
                    toast.show();
                }
            }
        });
    }
}
