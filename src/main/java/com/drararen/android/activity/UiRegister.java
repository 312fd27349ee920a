/*
 * Entry screen that either forwards a signed-in user to UiDashboard or offers four actions through
 * UserController: sign up, verify the emailed code, log in, and Facebook login. Each answer
 * arrives in onResponse. Only a successful LOGIN or FACEBOOK_LOGIN stores the User, clears the
 * logout flag and opens the dashboard; every other answer is shown as a toast. Facebook login runs
 * through LoginManager: its result comes back via callbackManager in onActivityResult, and then a
 * Graph request fetches the profile and the friend list before the backend login.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.drararen.android.R;
import com.drararen.android.adapters.LoginSpinnerAdapter;
import com.drararen.android.utils.GCMPrefrences;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The launcher: sign up, verify the code sent by email, and log in, or log in with Facebook. A
 * user who is already signed in goes straight to the dashboard.
 */
public class UiRegister extends Activity implements ServiceListener, View.OnClickListener,
        FacebookCallback<LoginResult> {

    private EditText etEmail, etPassword, etName, etPhone, etCode;
    private Spinner spnGender;
    private UserController userController;
    private UserPreferences userPreferences;
    /**
     * Supplies the push registration id that goes with sign-up and with both logins.
     */
    private GCMPrefrences gcmPrefrences;
    /**
     * Receives the Facebook login result forwarded from onActivityResult; it exists only when the
     * form is shown.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userPreferences = new UserPreferences(this);
        // Returns before setContentView, so on this path none of the fields or listeners below are
        // set up.
        if (!userPreferences.isLogout()) {
            openDashboard();
            return;
        }
        setContentView(R.layout.activity_ui_register);
        userController = new UserController(this, this);
        gcmPrefrences = new GCMPrefrences(this);

        etEmail = (EditText) findViewById(R.id.et_register_email);
        etPassword = (EditText) findViewById(R.id.et_register_password);
        etName = (EditText) findViewById(R.id.et_register_name);
        etPhone = (EditText) findViewById(R.id.et_register_phone);
        etCode = (EditText) findViewById(R.id.et_register_code);
        spnGender = (Spinner) findViewById(R.id.spn_register_gender);
        // The server reads the gender as "male" or "female".
        spnGender.setAdapter(new LoginSpinnerAdapter(this, Arrays.asList("male", "female")));

        findViewById(R.id.btn_register_sign_up).setOnClickListener(this);
        findViewById(R.id.btn_register_verify).setOnClickListener(this);
        findViewById(R.id.btn_register_login).setOnClickListener(this);
        findViewById(R.id.btn_register_facebook).setOnClickListener(this);
        callbackManager = CallbackManager.Factory.create();
        // Makes this activity the FacebookCallback, so onSuccess, onCancel and onError below
        // receive the login results.
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result never reaches LoginManager and none
        // of the callbacks fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Read once for all the buttons; the Facebook button ignores them.
        String email = etEmail.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        String password = etPassword.getText().toString();
        switch (v.getId()) {
            case R.id.btn_register_sign_up:
                String name = etName.getText().toString().trim();
                String phone = etPhone.getText().toString().trim();
                // Each button checks only the fields its request needs; verify, for example, needs
                // just email and code.
                if (isAnyEmpty(email, password, name, phone))
                    return;
                userController.signUp(email, name, phone, password, (String) spnGender.getSelectedItem(),
                        gcmPrefrences.getRegistrationId());
                break;
            case R.id.btn_register_verify:
                String code = etCode.getText().toString().trim();
                if (isAnyEmpty(email, code))
                    return;
                userController.accountVerification(email, code);
                break;
            case R.id.btn_register_login:
                if (isAnyEmpty(email, password))
                    return;
                userController.login(email, password, gcmPrefrences.getRegistrationId());
                break;
            case R.id.btn_register_facebook:
                // The result comes back through onActivityResult and callbackManager to onSuccess
                // or onError.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
                break;
        }
    }

    /**
     * Shows a toast and returns true when one of the values is empty.
     */
    private boolean isAnyEmpty(String... values) {
        for (String value : values) {
            // Stops at the first empty value, so one toast covers any number of empty fields;
            // callers pass strings from toString, so none of them is null.
            if (value.isEmpty()) {
                Toast.makeText(this, R.string.register_err_empty_field, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Facebook logged in: reads the profile and the friends, keeps the friends for the contacts
     * page's sync and logs in to the backend with the profile.
     */
    @Override
    public void onSuccess(LoginResult result) {
        // The backend login happens only inside this callback, after the Graph request has
        // completed.
        GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                DBHelper db = new DBHelper(UiRegister.this);
                // Old friends are cleared first, so the table holds only the current list of this
                // account.
                db.deleteAllFBFriends();
                JSONObject friends = me.optJSONObject("friends");
                // When the response has no friends field, the list is empty and nothing is
                // inserted.
                JSONArray list = friends == null ? new JSONArray() : friends.optJSONArray("data");
                for (int i = 0; i < list.length(); i++) {
                    // Each friend is stored as a name and a Facebook id.
                    db.insertFBFriend(list.optJSONObject(i).optString("name"), list.optJSONObject(i).optString("id"));
                }
                // optString never throws on a missing field, so the login is still attempted with
                // whatever the profile holds.
                userController.loginWithFacebook(me.optString("email"), me.optString("name"), me.optString("id"),
                        me.optString("gender"), gcmPrefrences.getRegistrationId());
            }
        });
        Bundle parameters = new Bundle();
        // Every field read in onCompleted has to be requested here, or it comes back absent.
        parameters.putString("fields", "id,name,email,gender,friends");
        request.setParameters(parameters);
        // Asynchronous: onSuccess returns at once, and the backend call follows later.
        request.executeAsync();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
        Toast.makeText(this, R.string.register_err_facebook, Toast.LENGTH_SHORT).show();
    }

    private void openDashboard() {
        startActivity(new Intent(this, UiDashboard.class));
        finish();
    }

    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {
        if ((task == Enums.ApiTask.LOGIN || task == Enums.ApiTask.FACEBOOK_LOGIN) && status) {
            // For these two tasks, data[0] carries the User that was logged in.
            userPreferences.setUser((User) data[0]);
            userPreferences.setLogout(false);
            openDashboard();
        } else {
            // Sign-up, verification and failed logins all end here, showing the message that came
            // back.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
