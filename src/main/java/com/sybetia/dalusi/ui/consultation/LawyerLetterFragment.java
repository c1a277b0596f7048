/*
 * List for CATEGORY_LETTER (2); its orders carry request type "1".
 */
package com.sybetia.dalusi.ui.consultation;

import com.sybetia.dalusi.gson.bean.BusinessItem;

public class LawyerLetterFragment extends AbsConsultationFragment<BusinessItem> {

    @Override
    protected int initRequestCode() {
        return CATEGORY_LETTER;
    }
}
