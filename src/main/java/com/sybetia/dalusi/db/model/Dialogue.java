/*
 * Declares read accessors for avatar, unread count, name, local id and VoIP account.
 */
package com.sybetia.dalusi.db.model;

public interface Dialogue {
    String getAvatar();

    long getUnreadNum();

    String getName();

    int get_Id();

    String getVoIPAccount();
}
