/*
 * Stand-in for the Facebook SDK's AccessToken: it stands for the Facebook account that logged in,
 * whose profile a GraphRequest made with it reads.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * AccessToken here holds only the account JSON, while the SDK's AccessToken carries a token
 * string, permissions and expiry.
 */
public class AccessToken {

    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }
}
