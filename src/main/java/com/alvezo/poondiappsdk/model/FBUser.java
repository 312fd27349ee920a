/*
 * Holds a friend's display name and Facebook id as plain strings; both are null until set, and no
 * validation or formatting is done.
 */
package com.alvezo.poondiappsdk.model;

/**
 * A Facebook friend of the signed-in user, kept in the fb_friends table until it is synced.
 */
public class FBUser {

    private String name;
    private String fbId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }
}
