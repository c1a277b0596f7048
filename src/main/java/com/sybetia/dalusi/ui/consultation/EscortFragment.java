/*
 * List for CATEGORY_ESCORT (3); its orders carry request type "1".
 */
package com.sybetia.dalusi.ui.consultation;

import com.sybetia.dalusi.gson.bean.BusinessItem;

public class EscortFragment extends AbsConsultationFragment<BusinessItem> {

    @Override
    protected int initRequestCode() {
        return CATEGORY_ESCORT;
    }
}
