/*
 * Shows and hides the soft keyboard for a view through the system InputMethodManager.
 */
package com.melvivia.utility;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class IMEUtils {

    public static void popupSoftInputMethod(Context context, View view) {
        InputMethodManager imeMgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput acts on the focused view, so the view takes focus first.
        view.requestFocus();
        imeMgr.showSoftInput(view, 0);
    }

    public static void hiddenSoftInputMethod(Context context, View view) {
        InputMethodManager imeMgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imeMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Focus is dropped only after the keyboard has been told to hide.
        view.clearFocus();
    }
}
