/*
 * Keeps the search filters for gender, people scope and the login-within index in the private
 * SEARCH_PREFS SharedPreferences file. Setters only stage values in one shared editor, so nothing
 * is stored until savePrefs or deletePrefs commits. Until then the getters keep returning the
 * stored values or their defaults.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class SearchPreferences {
    private Context mContext;
    private static final String PEOPLE_INFO = "SEARCH_PREFS";

    public static final String PEOPLE_EVERYBODY = "everybody";
    public static final String PEOPLE_CONTACTS = "contacts";

    public static final String GENDER_BOYS = "boys";
    public static final String GENDER_GIRLS = "girls";
    public static final String GENDER_ANY = "any";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public SearchPreferences(Context context) {
        mContext = context;
        sharedPreferences = mContext.getSharedPreferences(PEOPLE_INFO,
                Context.MODE_PRIVATE);
        // A single editor, created once, collects the edits from every setter. Each commit writes
        // everything staged since the last one.
        editor = sharedPreferences.edit();

    }

    public void setGenderSearch(String gender) {
        editor.putString("gender_filter", gender);
    }

    public String getGenderSearch() {
        return sharedPreferences.getString("gender_filter", GENDER_ANY);
    }

    public void setLoginWithinIndex(int index)
    {
        editor.putInt("login_within", index);
    }

    public int getLoginWithinIndex()
    {
        // When no index has been saved yet, the getter returns 4.
        return sharedPreferences.getInt("login_within", 4);
    }

    public void setPeopleSearch(String people) {
        editor.putString("people_filter", people);
    }

    public String getPeopleSearch() {
        return sharedPreferences.getString("people_filter", PEOPLE_EVERYBODY);
    }


    public void deletePrefs() {
        // On commit, SharedPreferences applies the clear before any staged puts. Values set but
        // not yet saved are therefore still written after the wipe.
        editor.clear();
        editor.commit();
    }

    public void savePrefs() {
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
