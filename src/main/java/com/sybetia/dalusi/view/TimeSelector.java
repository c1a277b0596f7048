/*
 * Shows a dialog with a scroll picker of counts, prices each count at 199 per unit, keeps the
 * running total in a text label, and hands the count and total to a listener on confirm. onCreate
 * inflates the layout, then initView binds the views and the click handler, then initData fills
 * the picker and wires its selection callbacks. Those callbacks write the shared fields mSelectNum
 * and totalPrice. The confirm click reads both fields, raises them to at least 2 and 398, calls
 * the listener if one is set, and dismisses.
 */
package com.sybetia.dalusi.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.dialogs.ScrollerNumberPicker;

import java.util.ArrayList;

public class TimeSelector extends Dialog implements Runnable {
    /**
     * Starts at 2, the first picker value; totalPrice starts at 0.0 until a selection callback
     * runs.
     */
    private int mSelectNum = 2;
    private double totalPrice;
    private View cancel;
    private View confirm;
    private ScrollerNumberPicker timeSelector;
    private OnConfirmListener mOnConfirmListener;
    private TextView price;

    public TimeSelector(Context context, int theme) {
        super(context, theme);
    }

    protected TimeSelector(Context context, boolean cancelable,
                           DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public OnConfirmListener getOnConfirmListener() {
        return this.mOnConfirmListener;
    }

    public void setOnConfirmListener(OnConfirmListener mOnConfirmListener) {
        this.mOnConfirmListener = mOnConfirmListener;
    }

    public TimeSelector(Context context) {
        this(context, R.style.my_dialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_selector);

        // initView must run first, because initData calls methods on timeSelector, which stays
        // null until initView finds it.
        initView();
        initData();
    }

    private ArrayList<String> initData() {
        ArrayList<String> arr = new ArrayList<String>();
        // Builds 2 through 23, then 24, 36 and so on up to 168 in steps of 12, giving 35 entries
        // in that order.
        for (int i = 2; i < 24; i++) {
            arr.add(String.valueOf(i));
        }
        for (int i = 2; i <= 14; i++) {
            arr.add(String.valueOf(i * 12));
        }
        this.timeSelector.setData(arr);
        this.timeSelector.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
            public void endSelect(int id, String text) {
                // The text comes from the numeric list built above, so parsing succeeds; picking
                // "36" gives count 36 and total 36 * 199 = 7164.0.
                mSelectNum = Integer.parseInt(text);
                totalPrice = Double.valueOf(text) * 199;
                // Posts this Runnable to the label, so run() sets the text on the UI thread with
                // the total just stored.
                TimeSelector.this.price.post(TimeSelector.this);
            }

            public void selecting(int id, String text) {
                mSelectNum = Integer.parseInt(text);
                totalPrice = Double.valueOf(text) * 199;
                // While scrolling, the label is set directly; concatenating the double gives text
                // such as "￥398.0".
                price.setText("￥" + totalPrice);
            }
        });
        this.timeSelector.setDefault(0);
        return arr;
    }

    private void initView() {
        this.timeSelector = ((ScrollerNumberPicker) findViewById(R.id.selector));

        this.price = (TextView) findViewById(R.id.price);
        this.cancel = findViewById(R.id.cancel);
        this.confirm = findViewById(R.id.confirm);

        this.cancel.setOnClickListener(this.mOnClickListener);
        this.confirm.setOnClickListener(this.mOnClickListener);
    }

    /**
     * Reads totalPrice as last written by the picker callbacks.
     */
    public synchronized void run() {
        this.price.setText("￥" + this.totalPrice);
    }

    public double getTotalPrice() {
        return this.totalPrice;
    }

    /**
     * Created along with the instance, before onCreate runs, so it is non-null when initView
     * attaches it to both buttons.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    // Uses cancel() rather than dismiss(), so any cancel listener given to the
                    // protected constructor is notified.
                    TimeSelector.this.cancel();
                    break;
                case R.id.confirm:
                    if (TimeSelector.this.mOnConfirmListener != null) {
                        // A count below 2 is sent as 2 and a total below 398 as 398; confirming
                        // before any selection, while totalPrice is still 0.0, reports 2 and 398.
                        TimeSelector.this.mOnConfirmListener
                                .OnConfirm(TimeSelector.this.mSelectNum >= 2 ? mSelectNum : 2, totalPrice < 398 ? 398 : totalPrice);
                    }
                    TimeSelector.this.dismiss();
                    break;
            }
        }
    };

    public interface OnConfirmListener {
        void OnConfirm(int count, double totalPrice);
    }
}
