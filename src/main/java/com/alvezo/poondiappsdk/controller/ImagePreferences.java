/*
 * Maps a remote image URL to a local file path in the private SharedPreferences file
 * "IMAGE_PREFS", using the URL string itself as the key, so callers can reuse a local copy.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class ImagePreferences {

	private Context mContext;
	
	/** Shared Preference constants **/
    private static final String IMAGE_INFO = "IMAGE_PREFS";
    private SharedPreferences sharedPreferences;
    /**
     * One editor is created in the constructor and reused for every write.
     */
    private SharedPreferences.Editor editor;
	
    /** Constructor **/
	public ImagePreferences(Context context){
    	mContext = context;

        sharedPreferences = mContext.getSharedPreferences(IMAGE_INFO, Context.MODE_PRIVATE);

        editor = sharedPreferences.edit();
    }
	

	/**
     * Get local path from preferences using url 
     * @return local path
     */
    public String getLocalImage(String url) {
    	// Returns null when no path has been stored for this URL.
    	return sharedPreferences.getString(url, null);
    }

    /**
     * Update local path for given url
     * @param path
     */
    public void setLocalImage(String url, String path){
    	editor.putString(url, path);
    	// commit writes synchronously, so the path is readable as soon as this returns.
    	editor.commit();
	}

    
    /**
     * Clear all preferences
     */
    public void deletePrefs(){
        // Removes every cached URL-to-path entry in this preferences file only.
        editor.clear();
        editor.commit();
    }
    
	
}
