/*
 * Decides whether another user's profile info may be shown. It reads the local user's own
 * last-seen setting from PrivacyPreferences and the friend's contact membership from DBHelper,
 * then combines them with the friend's privacy value.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;

import com.alvezo.poondiappsdk.db.DBHelper;

public class PrivacyUtils {

    /**
     * Checks whether the given user may see the requested profile info.
     * Privacy values: 0 = everybody, 1 = contacts only, 2 = nobody.
     */
    public static boolean canAccessInfo(Context context, int friendPrivacy, int friendId,
                                        PrivacyPreferences.Privacy privacyType) {
        boolean canSee = true;

        UserPreferences userPreferences = new UserPreferences(context);
        // When the requested id is the local user's own id, every check is skipped and true is
        // returned.
        if(userPreferences.getUser().getUserId() != friendId) {
            PrivacyPreferences privacyPreferences =
                    new PrivacyPreferences(context);
            DBHelper poondiAppDB = new DBHelper(context);

            // For LAST_SEEN only, the local user's own setting is checked first. A value of 2, or
            // a value of 1 with the friend not in contacts, returns false whatever friendPrivacy
            // says.
            if(privacyType == PrivacyPreferences.Privacy.LAST_SEEN) {
                int mylastSeenPrivacy = privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.LAST_SEEN);
                if (mylastSeenPrivacy == 1) {
                    if(!poondiAppDB.isContactAdded(friendId))
                        return false;
                }
                else if(mylastSeenPrivacy == 2){
                    return false;
                }
            }

            // Values outside 0 to 2 match no case and leave canSee true. Example: friendPrivacy 1
            // with a friend who is not a contact gives false.
            switch (friendPrivacy) {
                case 0:
                    break;
                case 1:
                    if (!poondiAppDB.isContactAdded(friendId)) canSee = false;
                    break;
                case 2:
                    canSee = false;
                    break;
            }
        }
        return canSee;
    }



}
