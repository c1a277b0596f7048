/*
 * Lets a row holder take a click listener for its failure icon.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;

public interface RetryHandler {
    void setOnFailedButtonClicked(View.OnClickListener listener);
}
