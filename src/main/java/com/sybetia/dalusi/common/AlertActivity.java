/*
 * Activity that only runs the default creation and sets no content view.
 */
package com.sybetia.dalusi.common;

import android.app.Activity;
import android.os.Bundle;

public class AlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
