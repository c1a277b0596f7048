package com.sybetia.dalusi.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sybetia.dalusi.entries.UserConstants;
import com.sybetia.dalusi.model.LawyerBean;

import java.sql.SQLException;

public class LawyerDao extends BaseDao {

    private static LawyerDao mInstantce;
    /**
     * Static, so every instance shares it, and each onCreate replaces it.
     */
    private static Dao<LawyerBean,Integer> opr;
    public LawyerDao(Context context) {
        super(context);
    }

    public static LawyerDao getInstance(Context context) {
        if (mInstantce == null) {
            mInstantce = new LawyerDao(context);
        }
        return mInstantce;
    }

    @Override
    protected void onCreate() {
        opr=  getDao(LawyerBean.class);
    }

    public int add(Object obj) throws SQLException {
        return 0;
    }


    /**
     * Returns the existing row if the id is already stored, or null on error.
     */
    public LawyerBean addLawyerForUser(LawyerBean iLawyer) {

        LawyerBean lawyer = null;
        try {
            lawyer = opr
                    .createIfNotExists(iLawyer);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lawyer;
    }

    /**
     * Looks only at rows owned by the current user. Returns null when none match or on error.
     */
    public LawyerBean findLawyerByLawyerId(String lawyerId) {


        LawyerBean lawyer=null;
        try {
            lawyer = opr
                    .queryBuilder().where().eq("lawyerId", lawyerId).and().eq("userId",UserConstants.getCurrentUserId())
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lawyer;
    }

    /**
     * Looks only at rows owned by the current user. Returns null when none match or on error.
     */
    public LawyerBean findLawyerByLawyerVoIPAccount(String lawyerVoIPAccount) {

        LawyerBean lawyer=null;
        try {
            lawyer = opr
                    .queryBuilder().where().eq("lawyerVoIPAccount", lawyerVoIPAccount).and().eq("userId",UserConstants.getCurrentUserId())
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lawyer;
    }

    public void update(LawyerBean lawyer) {
        try {
            opr.update(lawyer);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
