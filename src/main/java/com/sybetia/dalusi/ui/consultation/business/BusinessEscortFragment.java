/*
 * A consultation fragment over BusinessItem whose only behaviour is returning
 * CATEGORY_ESCORT_BUSINESS as its request code.
 */
package com.sybetia.dalusi.ui.consultation.business;

import com.sybetia.dalusi.gson.bean.BusinessItem;
import com.sybetia.dalusi.ui.consultation.AbsConsultationFragment;

/**
 * 律师护航Fragment
 * */
public class BusinessEscortFragment extends AbsConsultationFragment<BusinessItem> {

    @Override
    protected int initRequestCode() {
        return CATEGORY_ESCORT_BUSINESS;
    }

}
