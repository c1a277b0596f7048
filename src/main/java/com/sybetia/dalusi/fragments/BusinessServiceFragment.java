/*
 * Reuses the legal consultation screen with request code 4; its initView does nothing but set that
 * code.
 */
package com.sybetia.dalusi.fragments;

import android.view.View;

public class BusinessServiceFragment extends LegalConsultationFragment {

    @Override
    protected void initView(View rootView) {
        setRequestCode(4);
    }

}
