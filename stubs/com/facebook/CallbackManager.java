/*
 * Stand-in for the Facebook SDK's CallbackManager, which hands the result of Facebook's log-in
 * screen on to the registered callbacks. No Facebook screen runs here: the LoginManager stand-in
 * answers its callback itself, so no activity result is ever this manager's.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always returns false, unlike the SDK's manager, which passes the result on to its
            // callbacks and returns true when one takes it.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
