/*
 * Amount entry dialog built from six digit wheels (ten-thousands down to tenths), each offering
 * "0" to "9", so the value ranges from 0 to 99999.9. When a wheel's selection changes, onSelect
 * stores the digit in arr by wheel id, recomputes amount and refreshes the label. Confirm
 * recomputes once more, hands the amount to the OnConfirmPayListener if one is set, and dismisses.
 * Cancel only dismisses.
 */
package com.sybetia.dalusi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.view.PickerView;

import java.util.ArrayList;
import java.util.List;

public class ScrollerNumberDialog extends Dialog implements PickerView.onSelectListener {

    @Bind(R.id.scroller_man)
    PickerView scrollerMan;
    @Bind(R.id.scroller_sen)
    PickerView scrollerSen;
    @Bind(R.id.scroller_hyaku)
    PickerView scrollerHyaku;
    @Bind(R.id.scroller_jyuu)
    PickerView scrollerJyuu;
    @Bind(R.id.scroller_ko)
    PickerView scrollerKo;
    @Bind(R.id.scroller_ten)
    PickerView scrollerTen;
    @Bind(R.id.tv_cancel)
    TextView tvCancel;
    @Bind(R.id.tv_confirm)
    TextView tvConfirm;
    @Bind(R.id.label)
    TextView label;

    //ten = 0.1
    //ko = 1
    //hyaku = 100
    //jyuu = 10
    //sen = 1000
    //man = 10000
    private int arr[] = new int[6];//0-man 1-sen 2-hyaku 3-jyuu 4-ko 5 - ten
    /**
     * Last value computed from arr; starts at 0 to match the all-zero wheels.
     */
    private float amount = 0f;

    private OnConfirmPayListener onConfirmPayListener;

    public OnConfirmPayListener getOnConfirmPayListener() {
        return onConfirmPayListener;
    }

    public void setOnConfirmPayListener(OnConfirmPayListener onConfirmPayListener) {
        this.onConfirmPayListener = onConfirmPayListener;
    }


    public ScrollerNumberDialog(Context context) {
        // Default constructor, which uses a light no-action-bar platform dialog theme.
        this(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
    }

    protected ScrollerNumberDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ScrollerNumberDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_srcoller_number);
        // Must come before initView and initData, because both use the bound fields.
        ButterKnife.bind(this);

        initView();
        initData();
    }

    private void initView() {
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                computeAmount();
                // With no listener set, confirm still computes and dismisses, but the amount goes
                // nowhere.
                if (onConfirmPayListener != null)
                    onConfirmPayListener.onConfirmPay(amount);
                dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void computeAmount() {
        // Sums the place values with the tenth as a float fraction: arr {1,2,0,5,3,7} gives 10000
        // + 2000 + 0 + 50 + 3 + 0.7 = 12053.7.
        amount = arr[0] * 10000 + arr[1] * 1000 + arr[2] * 100 + arr[3] * 10 + arr[4] + arr[5] / 10.0f;
    }

    private void initData() {
        List<String> list = new ArrayList<String>();
        for (int i=0; i<10; i++) {
            list.add(String.valueOf(i));
        }
        // Each wheel gets its own shallow copy of the digit list, so no two wheels share one list
        // object.
        scrollerMan.setData((List<String>) ((ArrayList<String>)list).clone());
        scrollerSen.setData((List<String>) ((ArrayList<String>)list).clone());
        scrollerHyaku.setData((List<String>) ((ArrayList<String>)list).clone());
        scrollerJyuu.setData((List<String>) ((ArrayList<String>)list).clone());
        scrollerKo.setData((List<String>) ((ArrayList<String>)list).clone());
        // The tenths wheel gets a separate text color, set before its data.
        scrollerTen.setTextColor(getContext().getResources().getColor(R.color.textColor_tab_label_selected));
        scrollerTen.setData((List<String>) ((ArrayList<String>)list).clone());
        // Starts every wheel at "0", which matches the zero-filled arr.
        scrollerMan.setSelected("0");
        scrollerSen.setSelected("0");
        scrollerHyaku.setSelected("0");
        scrollerJyuu.setSelected("0");
        scrollerKo.setSelected("0");
        scrollerTen.setSelected("0");

        scrollerMan.setOnSelectListener(this);
        scrollerSen.setOnSelectListener(this);
        scrollerHyaku.setOnSelectListener(this);
        scrollerJyuu.setOnSelectListener(this);
        scrollerKo.setOnSelectListener(this);
        scrollerTen.setOnSelectListener(this);
    }

    /**
     * Moves every wheel back to "0" so the dialog can be reused; arr and amount change only
     * through onSelect.
     */
    public void invalidateData() {
        scrollerMan.setSelected("0");
        scrollerSen.setSelected("0");
        scrollerHyaku.setSelected("0");
        scrollerJyuu.setSelected("0");
        scrollerKo.setSelected("0");
        scrollerTen.setSelected("0");
    }

    @Override
    public void onSelect(int id, String text) {
        // Wheel texts are only "0" to "9", so parseInt always succeeds here.
        int num = Integer.parseInt(text);
        // The wheel's view id picks the arr slot; an unknown id leaves arr unchanged, but the
        // amount is still recomputed.
        switch (id) {
            case R.id.scroller_man:
                arr[0] = num;
                break;
            case R.id.scroller_sen:
                arr[1] = num;
                break;
            case R.id.scroller_hyaku:
                arr[2] = num;
                break;
            case R.id.scroller_jyuu:
                arr[3] = num;
                break;
            case R.id.scroller_ko:
                arr[4] = num;
                break;
            case R.id.scroller_ten:
                arr[5] = num;
                break;
        }
        computeAmount();
        showLabel();
    }

    private void showLabel() {
        // A zero amount clears the label; any other amount shows the float's text with the
        // currency suffix, so 100 appears as "100.0元".
        if (amount <=0) {
            label.setText("");
        } else {
            label.setText(amount+"元");
        }

    }

    @Override
    public void show() {
        super.show();
    }

    public interface OnConfirmPayListener {
        void onConfirmPay(float payAmount);
    }
}
