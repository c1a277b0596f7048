/*
 * Reuses the legal consultation screen and only sets request code 3 when its view is initialized.
 */
package com.sybetia.dalusi.fragments;

import android.view.View;

/**
 * 
 * lawyers letter fragment
 *
 */
public class LawyersLetterFragment extends LegalConsultationFragment {
    
    @Override
    protected void initView(View rootView) {
        setRequestCode(3);
    }
}
