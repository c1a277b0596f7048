package com.sybetia.dalusi.entries;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The logged-in user's values, read from the default preferences where login and registration
 * store them (UserLoginActivity.cacheLoginData, U_ViewSelfInfo). A logout clears those
 * preferences, so the id reads null again.
 */
public class UserConstants {

    private static SharedPreferences getSharp() {
        return PreferenceManager.getDefaultSharedPreferences(Constants.getApplicationContext());
    }

    /**
     * Null while no user is logged in.
     */
    public static String getCurrentUserId() {
        return getSharp().getString("key_user_id", null);
    }

    public static String getCurrentUserAvatarUrl() {
        return getSharp().getString("key_user_avatar_url", null);
    }

    public static String getUserName() {
        return getSharp().getString("key_user_name", null);
    }

    public static String getKeyUserInviteCode() {
        return getSharp().getString("key_user_invite_code", null);
    }

    /**
     * The user's push setting (IsPush at login, toggled in MoreOptionActivity); off when unset.
     */
    public static boolean isPushEnable() {
        return getSharp().getBoolean("key_user_is_push", false);
    }
}
