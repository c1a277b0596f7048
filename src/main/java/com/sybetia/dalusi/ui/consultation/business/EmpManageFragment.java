/*
 * A consultation fragment over BusinessItem whose only behaviour is returning
 * CATEGORY_EMPLOYEE_BUSINESS as its request code.
 */
package com.sybetia.dalusi.ui.consultation.business;

import com.sybetia.dalusi.gson.bean.BusinessItem;
import com.sybetia.dalusi.ui.consultation.AbsConsultationFragment;

/**
 * 员工管理Fragment
 * */
public class EmpManageFragment extends AbsConsultationFragment<BusinessItem> {

    @Override
    protected int initRequestCode() {
        return CATEGORY_EMPLOYEE_BUSINESS;
    }

}
