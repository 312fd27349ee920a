/*
 * Stores one integer setting for each Privacy constant in the private SharedPreferences file
 * "PRIVACY_PREFS". Each setting is keyed by the constant's name, so LOCATION is stored under
 * "LOCATION". Every setter commits at once.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivacyPreferences {

	private Context mContext;
	
	/** Shared Preference constants **/
    private static final String PRIVACY_INFO = "PRIVACY_PREFS";

    /** List of privacies **/
	public enum Privacy {
		/**
		 * Each constant's name is used as its preference key, so renaming a constant orphans the
		 * value already stored under the old name.
		 */
		LAST_SEEN, PROFILE_PHOTO, ACTIVITY_STATUS, LOCATION, MESSAGING, MOMENTS_STUFF
	}

	private SharedPreferences sharedPreferences;
    /**
     * One editor is created in the constructor and shared by all writes.
     */
    private SharedPreferences.Editor editor;
	
    /** Constructor **/
	public PrivacyPreferences(Context context){
    	mContext = context;

        sharedPreferences = mContext.getSharedPreferences(PRIVACY_INFO, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }
    
    public int getPrivacy(Privacy privacy) {
    	// A privacy that has never been set reads as 0.
    	return sharedPreferences.getInt(privacy.toString(), 0);
    }
    
    public void setPrivacy(Privacy privacy, int value) {
    	editor.putInt(privacy.toString(), value);
        // commit writes synchronously, so a following getPrivacy sees the new value.
        editor.commit();
	}

    /**
     * Clear all preferences
     */
    public void deletePrefs() {
        // Clears every privacy value, and afterwards each one reads back as 0.
        editor.clear();
        editor.commit();
    }
    
    /**
     * Changes are committed as they are set, so nothing is left to save here.
     */
    public void savePrefs() {
    }
    
	
}
