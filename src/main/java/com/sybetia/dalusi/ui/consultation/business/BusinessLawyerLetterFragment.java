/*
 * A consultation fragment over BusinessItem whose only behaviour is returning
 * CATEGORY_LETTER_BUSINESS as its request code to AbsConsultationFragment.
 */
package com.sybetia.dalusi.ui.consultation.business;

import com.sybetia.dalusi.gson.bean.BusinessItem;
import com.sybetia.dalusi.ui.consultation.AbsConsultationFragment;

/**
 * 律师函Fragment
 * */
public class BusinessLawyerLetterFragment extends
        AbsConsultationFragment<BusinessItem> {

    @Override
    protected int initRequestCode() {
        return CATEGORY_LETTER_BUSINESS;
    }

}
