/*
 * Business adviser lawyer tab; its only behaviour is supplying TYPE_LAWYER_ADVISER to
 * AbsLawyerFragment.
 */
package com.sybetia.dalusi.ui.consultation.business;

import com.sybetia.dalusi.fragments.AbsLawyerFragment;

public class BusinessAdviserFragment extends AbsLawyerFragment {

    @Override
    protected int getLawyerType() {
        return TYPE_LAWYER_ADVISER;
    }
}
