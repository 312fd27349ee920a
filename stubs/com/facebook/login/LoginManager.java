/*
 * Stand-in for the Facebook SDK's LoginManager: one shared instance whose logOut forgets the
 * Facebook log in. Nothing in this build logs in through Facebook.
 */
package com.facebook.login;

public class LoginManager {

    private static LoginManager instance;

    private boolean loggedIn;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        loggedIn = false;
    }
}
