/*
 * Lawyer list fragment that reports the follow type to its base class.
 */
package com.sybetia.dalusi.fragments;

public class LawyerFollowFragment extends AbsLawyerFragment {

    @Override
    protected int getLawyerType() {
        return TYPE_LAWYER_FOLLOW;
    }

}
