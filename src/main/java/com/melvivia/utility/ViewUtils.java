package com.melvivia.utility;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewUtils {

    /**
     * Takes a kept view out of its old parent, so that it can be returned again from
     * onCreateView and added to a new container. A view without a parent is left as it is.
     */
    public static void reAttachView(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
