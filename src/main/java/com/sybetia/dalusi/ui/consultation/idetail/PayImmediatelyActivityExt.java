package com.sybetia.dalusi.ui.consultation.idetail;

import com.sybetia.dalusi.ui.consultation.PayImmediatelyActivity;

/**
 * The price picker started from a business row (BusinessPileAdapter) with the extras
 * "BussinessId" and "CategoryId"; PayImmediatelyActivity does all the work.
 */
public class PayImmediatelyActivityExt extends PayImmediatelyActivity {
}
