/*
 * Stand-in for the Facebook SDK's LoginManager: one shared instance that logs in with the
 * Facebook account a run sets for this device (setDeviceAccount, as the run sets the GPS position)
 * and answers the registered callback on the main thread; with no account set the log-in fails.
 * logOut forgets the log-in.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;
    private static JSONObject deviceAccount;

    private boolean loggedIn;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The stand-in's own: the Facebook account signed in on this device, in the Graph API's shape
     * ({"id", "name", "email", "gender", "friends": {"data": [{"id", "name"}, ...]}}), or null.
     */
    public static void setDeviceAccount(JSONObject account) {
        deviceAccount = account;
    }

    /**
     * The callbackManager argument is ignored here, whereas the SDK registers the callback with
     * it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The activity and permissions are ignored and no log-in screen opens, unlike the SDK.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final JSONObject account = deviceAccount;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account == null) {
                callback.onError(new FacebookException("No Facebook account is signed in on this device"));
            } else {
                loggedIn = true;
                callback.onSuccess(new LoginResult(new AccessToken(account)));
            }
        });
    }

    public void logOut() {
        loggedIn = false;
    }
}
