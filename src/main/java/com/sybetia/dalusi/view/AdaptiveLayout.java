package com.sybetia.dalusi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A root layout that tells when the soft keyboard opens or closes. With the window resized for
 * the keyboard, the layout shrinks by the keyboard's height when it opens and grows back when
 * it closes; a change of more than a quarter of the old height in one step is taken as that.
 */
public class AdaptiveLayout extends LinearLayout {

    private onSoftKeyboardShownListener softKeyboardShownListener;

    public AdaptiveLayout(Context context) {
        super(context);
    }

    public AdaptiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdaptiveLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSoftKeyboardShownListener(onSoftKeyboardShownListener listener) {
        this.softKeyboardShownListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the first layout and rotations (width changes) are not keyboard moves
        if (softKeyboardShownListener == null || oldh == 0 || w != oldw) {
            return;
        }
        int change = oldh - h;
        if (Math.abs(change) > oldh / 4) {
            softKeyboardShownListener.onSoftKeyboardShown(change > 0, Math.abs(change));
        }
    }

    public interface onSoftKeyboardShownListener {
        /**
         * @param isShowing      true when the keyboard has opened, false when it has closed
         * @param keyboardHeight how far the layout shrank or grew, in pixels
         */
        void onSoftKeyboardShown(boolean isShowing, int keyboardHeight);
    }
}
