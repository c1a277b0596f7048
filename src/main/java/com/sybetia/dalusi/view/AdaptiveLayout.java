package com.sybetia.dalusi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A root layout whose listener is told when the soft keyboard opens or closes.
 */
public class AdaptiveLayout extends LinearLayout {

    public AdaptiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface onSoftKeyboardShownListener {
        void onSoftKeyboardShown(boolean isShowing, int keyboardHeight);
    }
}
