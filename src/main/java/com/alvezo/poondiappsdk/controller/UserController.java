/*
 * Builds query-string URLs for account operations and sends each through AsyncHTTPClient, then
 * turns the JSON replies into ServiceListener callbacks. The operations are sign-up, email login,
 * Facebook login, verification, device registration, and profile and privacy updates. Every
 * request method checks connectivity, appends URL-encoded parameters to the server URL plus the
 * task path, and hands the URL to a new AsyncHTTPClient with this object as its listener. Replies
 * come back to onTaskComplete, which picks a handler by ApiTask; each handler reads the 'success'
 * flag and 'message' and, for some tasks, builds a User or a single string. Login, Facebook login
 * and privacy updates also write six privacy levels to PrivacyPreferences before the delegate is
 * told. Calls that send a user id read it from UserPreferences, so a user must already be stored
 * there.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own AsyncTaskListener: every client it starts reports back to this instance, and
 * replies are told apart only by the ApiTask each one carries.
 */
public class UserController implements AsyncTaskListener {

    private final static String TAG = UserController.class.getSimpleName();
    /**
     * Receives every outcome as onResponse(task, success, message, payload), including the
     * no-network case, which is reported synchronously from inside the request method before it
     * returns.
     */
    private ServiceListener delegate;
    /**
     * Used for the connectivity check, the no-network message text, each AsyncHTTPClient and both
     * preference stores; held for the life of this object.
     */
    private Context context;
    /**
     * Source of the current user's id for the update and registration calls; nothing in this class
     * writes to it, since the handlers only hand a User to the delegate.
     */
    private UserPreferences userPreferences;
    /**
     * Written by the email login, Facebook login and privacy-update handlers, always from values
     * in the server reply.
     */
    private PrivacyPreferences privacyPreferences;

    /**
     * Both preference objects are built once from the given context, so every request of this
     * instance shares them.
     */
    public UserController(Context context, ServiceListener listener){
        this.delegate = listener;
        this.context = context;
        userPreferences = new UserPreferences(context);
        privacyPreferences = new PrivacyPreferences(context);
    }

    /**
     * All six values pass through encodeParam, so a null argument is sent as the text 'null'
     * rather than failing; the reply reaches handleSignUpResponse through onTaskComplete.
     */
    public void signUp(String email, String username, String phoneNumber, String password, String gender, String deviceId) {
        if (Utils.isConnected(context)) {
            // The first parameter is appended directly after the task string, with no separator
            // added here.
            String url = Utils.getServerUrl() + Enums.ApiTask.SIGN_UP.getTask() +  "name=" + encodeParam(username) +
                    "&email=" + encodeParam(email) + "&pass=" + encodeParam(password) + "&phone_number="+encodeParam(phoneNumber)+"&device_token="+encodeParam(deviceId)+"&gender="+encodeParam(gender);
            // Encoded parameters already contain no spaces, so this only touches spaces in the
            // base URL, the task path or any value appended unencoded.
            url = url.replace(" ", "%20");
            // The URL carries the password, so it is not logged
            Log.e(TAG, Enums.ApiTask.SIGN_UP.getTask() + " request");
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.SIGN_UP, this, url);
            // The empty string is the only argument to execute; the URL itself travels through the
            // constructor.
            client.execute("");
        } else {
            // Offline, no client is created and the delegate gets a failure carrying the localized
            // no-network text, with no payload.
            delegate.onResponse(Enums.ApiTask.SIGN_UP, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * Sends the email login; its reply fills a User and the stored privacy levels in
     * handleLoginResponse.
     */
    public void login(String email, String password, String deviceId){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.LOGIN.getTask() +
                    "email_address=" + encodeParam(email) + "&password=" + encodeParam(password) + "&device_token="+encodeParam(deviceId);
            url = url.replace(" ", "%20");
            // The URL carries the password, so it is not logged
            Log.e(TAG, Enums.ApiTask.LOGIN.getTask() + " request");
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.LOGIN, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.LOGIN, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    public void loginWithFacebook(String email, String displayName, String fbId, String gender, String deviceId){
        if (Utils.isConnected(context)) {
            // The picture URL is built from the raw fbId; its characters are percent-encoded only
            // in the next step, together with the rest of this string.
            String imageUrl = "fb_url://graph.facebook.com/"+fbId+"/picture?type=large";
            // Encoded once here and then appended directly, so it is not encoded twice: ':'
            // becomes %3A, '/' %2F, '?' %3F and '=' %3D, which keeps the whole picture URL inside
            // the single image_url parameter.
            imageUrl = encodeURIComponent(imageUrl);
            String url = Utils.getServerUrl() + Enums.ApiTask.FACEBOOK_LOGIN.getTask() +
                    "user_fb_email=" + encodeParam(email) + "&user_fbid=" + encodeParam(fbId) + "&gender="+encodeParam(gender)+"&device_token="+encodeParam(deviceId)+"&user_displayname="+encodeParam(displayName)+
                    "&image_url="+imageUrl;
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.FACEBOOK_LOGIN.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.FACEBOOK_LOGIN, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.FACEBOOK_LOGIN, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    // URL-encodes like JavaScript's encodeURIComponent
    public static String encodeURIComponent(String component) {
        // URLEncoder applies form encoding, which writes a space as '+' and escapes ( ) ' ! and ~;
        // the chain undoes those five escapes and turns '+' into %20. A literal '+' in the input
        // is already %2B by then, so only spaces are affected. Example: "a b(c)!" gives
        // "a+b%28c%29%21" from URLEncoder and "a%20b(c)!" after the replacements.
        String result;
        try {
            // Each pattern is a regular expression, so '+' must be escaped; the escaped '%' simply
            // matches itself.
            result = URLEncoder.encode(component, "UTF-8")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback, which sends the text
            // unencoded, is not expected to run.
            result = component;
        }
        return result;
    }

    /**
     * String.valueOf turns null into the four characters 'null', so URLEncoder is never given null
     * and such a value is sent as the word 'null'.
     */
    private static String encodeParam(String value) {
        return encodeURIComponent(String.valueOf(value));
    }

    /**
     * Sends the email and verification code; the reply carries only the success flag and message
     * back to the delegate.
     */
    public void accountVerification(String email, String code){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.ACCOUNT_VERIFICATION.getTask() +
                    "email_address=" + encodeParam(email) + "&code="+encodeParam(code);
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.ACCOUNT_VERIFICATION.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.ACCOUNT_VERIFICATION, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.ACCOUNT_VERIFICATION, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * Reads the user id from userPreferences at call time and appends that number unencoded; only
     * the device id is encoded.
     */
    public void registerGCMId(String gcmId){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.REGISTER_DEVICE.getTask() +
                    "user_id=" + userPreferences.getUser().getUserId() + "&device_id="+encodeParam(gcmId);
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.REGISTER_DEVICE.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.REGISTER_DEVICE, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.REGISTER_DEVICE, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * Coordinates travel as strings; a value such as '-12.5' passes through encoding unchanged,
     * because URLEncoder leaves '-' and '.' as they are.
     */
    public void updateLocation(String lat, String lng){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.UPDATE_LOCATION.getTask() +
                    "user_id=" + userPreferences.getUser().getUserId() + "&lat="+encodeParam(lat)+"&lng="+encodeParam(lng);
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.UPDATE_LOCATION.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.UPDATE_LOCATION, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.UPDATE_LOCATION, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * On success the delegate receives the 'name' the server sends back, not the argument given
     * here.
     */
    public void updateUsername(String username){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.UPDATE_USERNAME.getTask() +
                    "user_id=" + userPreferences.getUser().getUserId() + "&name="+encodeParam(username);
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.UPDATE_USERNAME.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.UPDATE_USERNAME, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.UPDATE_USERNAME, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * On success the delegate receives the 'activity_status' string from the reply, not this
     * argument.
     */
    public void updateActivityStatus(String status){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.UPDATE_ACTIVITY_STATUS.getTask() +
                    "user_id=" + userPreferences.getUser().getUserId() + "&activity_status="+encodeParam(status);
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.UPDATE_ACTIVITY_STATUS.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.UPDATE_ACTIVITY_STATUS, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.UPDATE_ACTIVITY_STATUS, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * The delegate's payload on success is the 'phone' value read from the reply.
     */
    public void updatePhoneNumber(String phoneNumber){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.UPDATE_PHONE.getTask() + "&user_id=" + userPreferences.getUser().getUserId() + "&phone=" + encodeParam(phoneNumber);
            Log.e(TAG, Enums.ApiTask.UPDATE_PHONE.getTask() + " request: " + url);
            url = url.replace(" ", "%20");
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.UPDATE_PHONE, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.UPDATE_PHONE, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * Links a Facebook id to the stored user; the reply passes no payload to the delegate.
     */
    public void updateFBID(String fbid){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.UPDATE_FBID.getTask() +
                    "&user_id=" + userPreferences.getUser().getUserId() + "&fbid="+encodeParam(fbid);
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.UPDATE_FBID.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.UPDATE_FBID, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.UPDATE_FBID, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * The six levels are sent as plain integers without encoding. PrivacyPreferences changes only
     * if the reply succeeds, and then from the values the server returns, not from these
     * arguments.
     */
    public void updatePrivacy(int lastSeen, int profilePhoto, int activityStatus, int location, int messaging, int momentsStuff){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.UPDATE_PRIVACY.getTask() +
                    "user_id="+userPreferences.getUser().getUserId()+"&last_seen="+lastSeen+"&profile_photo="+profilePhoto+"&activity_status="+activityStatus+"&location="+location+
                    "&messaging="+messaging+"&moments_stuff="+momentsStuff;
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.UPDATE_PRIVACY.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.UPDATE_PRIVACY, this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.UPDATE_PRIVACY, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }



    /**
     * Hands each finished request to its handler by ApiTask; a task with no case here falls into
     * default, and the delegate is never called for it.
     */
    @Override
    public void onTaskComplete(Enums.ApiTask task, String response, Object... payload) {
        switch (task) {
            case SIGN_UP:
                handleSignUpResponse(task, response, payload);
                break;

            case LOGIN:
                handleLoginResponse(task, response, payload);
                break;

            case ACCOUNT_VERIFICATION:
                handleVerifyResponse(task, response, payload);
                break;

            case FACEBOOK_LOGIN:
                handleFbLoginResonse(task, response, payload);
                break;

            case REGISTER_DEVICE:
                handleRegisterDeviceResponse(task, response, payload);
                break;

            case UPDATE_LOCATION:
                handleUpdateLocationResponse(task, response, payload);
                break;

            case UPDATE_USERNAME:
                handleUpdateUsernameResponse(task, response, payload);
                break;

            case UPDATE_ACTIVITY_STATUS:
                handleUpdateActivityStatusResponse(task, response, payload);
                break;

            case UPDATE_PHONE:
                handleUpdatePhoneResponse(task, response, payload);
                break;

            case UPDATE_FBID:
                handleUpdateFBIDResponse(task, response, payload);
                break;

            case UPDATE_PRIVACY:
                handleUpdatePrivacyResponse(task, response, payload);
                break;

            default:
                break;
        }

    }

    /**
     * Every handler has the same shape: parse the reply, read the integer 'success' and the
     * 'message', treat only 1 as success, and report any parse failure or missing key as 'json
     * exception'. Here success builds a User from 'data' without location or activity status,
     * marked as not a Facebook user.
     */
    private void handleSignUpResponse(Enums.ApiTask task, String response, Object[] payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Any value other than 1, such as 0 or 2, counts as failure, and the server's message
            // is passed on with a null payload.
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                // getJSONObject throws rather than returning null when 'data' is missing or not an
                // object, so that case ends in the catch block and no partial User is sent.
                JSONObject userJson = jsonObject.getJSONObject("data");
                User user = null;
                if(userJson != null){
                    user = new User();
                    user.setUserId(userJson.getInt("id"));
                    user.setUserName(userJson.getString("name"));
                    user.setPhone(userJson.getString("user_phone"));
                    user.setFbUser(false);
                    user.setProfile_image(userJson.getString("profile_image"));
                    // Case-sensitive: only the exact text 'male' gives true; 'Male', 'female' or
                    // an empty string give false.
                    user.setMale(userJson.getString("gender").equals("male"));
                }
                delegate.onResponse(task, true, message, user);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            // The fixed text 'json exception' replaces the server's message, so the delegate
            // cannot tell which key failed; the detail is only in the printed stack trace.
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Builds the sign-up User fields plus location and activity status, and saves the six privacy
     * levels before the delegate hears of success, so a listener reading PrivacyPreferences sees
     * the new values.
     */
    private void handleLoginResponse(Enums.ApiTask task, String response, Object[] payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                JSONObject userJson = jsonObject.getJSONObject("data");
                User user = null;
                if(userJson != null){
                    user = new User();
                    user.setUserId(userJson.getInt("id"));
                    user.setUserName(userJson.getString("name"));
                    user.setPhone(userJson.getString("user_phone"));
                    user.setFbUser(false);
                    user.setProfile_image(userJson.getString("profile_image"));
                    user.setMale(userJson.getString("gender").equals("male"));
                    // An empty string from the server is stored as null, so callers must test for
                    // null rather than ''; the value is read once for the test and again to store
                    // it.
                    user.setLocation(userJson.getString("location").equals("") ? null : userJson.getString("location"));
                    user.setActivityStatus(userJson.getString("activity_status").equals("") ? null : userJson.getString("activity_status"));
                    // All six levels are read before any is written, so a missing key throws
                    // before PrivacyPreferences changes and no partial set is saved.
                    int lastSeen = userJson.getInt("last_seen_privacy");
                    int profilePhoto = userJson.getInt("profile_photo_privacy");
                    int activityStatus = userJson.getInt("activity_status_privacy");
                    int location = userJson.getInt("location_privacy");
                    int messaging = userJson.getInt("messaging_privacy");
                    int momentsStuff = userJson.getInt("moments_stuff_privacy");
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.LAST_SEEN, lastSeen);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.PROFILE_PHOTO, profilePhoto);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.ACTIVITY_STATUS, activityStatus);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.LOCATION, location);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.MESSAGING, messaging);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.MOMENTS_STUFF, momentsStuff);
                }
                delegate.onResponse(task, true, message, user);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * The Facebook reply uses different keys from email login ('user_id', 'username', 'phone') and
     * also carries the email and fbid; phone, location and activity status map '' to null.
     */
    private void handleFbLoginResonse(Enums.ApiTask task, String response, Object[] payload){
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                JSONObject userJson = jsonObject.getJSONObject("data");
                User user = null;
                if(userJson != null){
                    user = new User();
                    user.setFbUser(true);
                    user.setUserId(userJson.getInt("user_id"));
                    user.setUserName(userJson.getString("username"));
                    user.setEmail_address(userJson.getString("email_address"));
                    user.setFbId(userJson.getString("user_fbid"));
                    user.setMale(userJson.getString("gender").equals("male"));
                    user.setLocation(userJson.getString("location").equals("") ? null : userJson.getString("location"));
                    user.setActivityStatus(userJson.getString("activity_status").equals("") ? null : userJson.getString("activity_status"));
                    user.setPhone(userJson.getString("phone").equals("") ? null : userJson.getString("phone"));
                    String imageUrl = userJson.getString("profile_image");
                    imageUrl = imageUrl.replace("fb_profile_image_replace", "https");
                    user.setProfile_image(imageUrl);
                    int lastSeen = userJson.getInt("last_seen_privacy");
                    int profilePhoto = userJson.getInt("profile_photo_privacy");
                    int activityStatus = userJson.getInt("activity_status_privacy");
                    int location = userJson.getInt("location_privacy");
                    int messaging = userJson.getInt("messaging_privacy");
                    int momentsStuff = userJson.getInt("moments_stuff_privacy");
                    // Written only after all six reads above succeed, matching the email login
                    // handler.
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.LAST_SEEN, lastSeen);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.PROFILE_PHOTO, profilePhoto);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.ACTIVITY_STATUS, activityStatus);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.LOCATION, location);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.MESSAGING, messaging);
                    privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.MOMENTS_STUFF, momentsStuff);
                }
                delegate.onResponse(task, true, message, user);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Only the flag and message matter here; the payload is null either way.
     */
    private void handleVerifyResponse(Enums.ApiTask task, String response, Object[] payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                delegate.onResponse(task, true, message, null);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Same flag-and-message check as verification; no device data is read from the reply.
     */
    private void handleRegisterDeviceResponse(Enums.ApiTask task, String response, Object[] payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                delegate.onResponse(task, true, message, null);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * The reply's location is not read or stored; only the outcome reaches the delegate.
     */
    private void handleUpdateLocationResponse(Enums.ApiTask task, String response, Object[] payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                delegate.onResponse(task, true, message, null);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    private void handleUpdateUsernameResponse(Enums.ApiTask task, String response, Object[] payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                // 'name' is read from the top level of the reply, not from a 'data' object; if it
                // is absent, an accepted change still reaches the delegate as a 'json exception'
                // failure.
                String username = jsonObject.getString("name");
                delegate.onResponse(task, true, message, username);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    private void handleUpdateActivityStatusResponse(Enums.ApiTask task, String response, Object[] payload){
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                // Read from the top level and passed on as is; unlike the login handlers, '' is
                // not turned into null here.
                String activityStatus = jsonObject.getString("activity_status");
                delegate.onResponse(task, true, message, activityStatus);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    private void handleUpdatePhoneResponse(Enums.ApiTask task, String response, Object[] payload){
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                // Also read from the top level; a missing 'phone' turns the outcome into 'json
                // exception'.
                String phone = jsonObject.getString("phone");
                delegate.onResponse(task, true, message, phone);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * The new fbid is not echoed back; the delegate gets a null payload.
     */
    private void handleUpdateFBIDResponse(Enums.ApiTask task, String response, Object[] payload){
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                delegate.onResponse(task, true, message, null);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * The stored levels come from the reply's 'data' object rather than from what updatePrivacy
     * sent, so the preferences match what the server confirmed.
     */
    private void handleUpdatePrivacyResponse(Enums.ApiTask task, String response, Object[] payload){
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if(ack == 1){
                // All six reads happen before the first write, so a missing key leaves
                // PrivacyPreferences untouched and yields 'json exception'.
                JSONObject dataJson = jsonObject.getJSONObject("data");
                int lastSeen = dataJson.getInt("last_seen_privacy");
                int profilePhoto = dataJson.getInt("profile_photo_privacy");
                int activityStatus = dataJson.getInt("activity_status_privacy");
                int location = dataJson.getInt("location_privacy");
                int messaging = dataJson.getInt("messaging_privacy");
                int momentsStuff = dataJson.getInt("moments_stuff_privacy");
                privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.LAST_SEEN, lastSeen);
                privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.PROFILE_PHOTO, profilePhoto);
                privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.ACTIVITY_STATUS, activityStatus);
                privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.LOCATION, location);
                privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.MESSAGING, messaging);
                privacyPreferences.setPrivacy(PrivacyPreferences.Privacy.MOMENTS_STUFF, momentsStuff);
                // The delegate is told only after all six writes have completed.
                delegate.onResponse(task, true, message, null);
            }
            else{
                delegate.onResponse(task, false, message, null);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Transport errors skip JSON parsing: the error text goes to the delegate with success false
     * and a null payload, and errorCode is not passed on.
     */
    @Override
    public void onTaskError(Enums.ApiTask task, String errorMessage, int errorCode, Object... payload) {
        Log.d(TAG, task.getTask() + ": " + errorMessage);
        delegate.onResponse(task, false, errorMessage, null);
    }
}
