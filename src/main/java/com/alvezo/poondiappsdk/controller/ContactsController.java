/*
 * Keeps the signed-in user's contacts and friend requests in step with the server: public methods
 * build GET query URLs from the stored user id and hand them to an AsyncHTTPClient with this
 * object as listener. When a call finishes, onTaskComplete routes the raw JSON to a handler chosen
 * by the ApiTask value. The handler parses a "success" code and "message", updates the DBHelper
 * tables and UserPreferences sync flags, and reports back to the ServiceListener. Every request
 * method first checks connectivity and, when offline, reports failure at once without starting a
 * client.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.FBUser;
import com.alvezo.poondiappsdk.model.FriendRequest;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AsyncTaskListener for every client it starts, so each response comes back through
 * onTaskComplete or onTaskError on this instance. The handlers share the same local database and
 * preferences objects.
 */
public class ContactsController implements AsyncTaskListener {

    private static final String TAG = ContactsController.class.getSimpleName();

    private Context context;
    /**
     * Receives every outcome, whether success, server refusal, JSON parse failure, transport error
     * or the offline message, as a call to onResponse tagged with the ApiTask it belongs to.
     */
    private ServiceListener delegate;
    /**
     * Each request reads the current user id from here at call time, so a stored user must exist
     * before any request method is called.
     */
    private UserPreferences userPreferences;
    /**
     * The local store for contacts and pending friend requests; the response handlers write into
     * it before notifying the delegate.
     */
    private DBHelper poondiAppDB;

    /**
     * Both helpers are built from the given context here, so one controller holds a single
     * preferences object and a single database helper for all of its calls.
     */
    public ContactsController(Context context, ServiceListener serviceListener){
        this.delegate = serviceListener;
        this.context = context;
        userPreferences = new UserPreferences(context);
        poondiAppDB = new DBHelper(context);
    }

    /**
     * Puts the sender id (the stored user) and the target id into the query. The result arrives
     * later in handleSendFriendRerquestResponse through onTaskComplete.
     */
    public void sendFriendRequest(int userId){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.SEND_FRIEND_REQUEST.getTask()
                    + "user_id=" + userPreferences.getUser().getUserId() + "&user_id_to=" + userId;
            Log.e(TAG, Enums.ApiTask.SEND_FRIEND_REQUEST.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.SEND_FRIEND_REQUEST, ContactsController.this, url);
            client.execute("");
        }else
            delegate.onResponse(Enums.ApiTask.SEND_FRIEND_REQUEST, false, context.getResources().getString(R.string.err_txt_no_network));
    }

    /**
     * The request id goes into the query alongside both user ids. On success the handler moves the
     * requester from the local friend-request table into contacts.
     */
    public void acceptFriendRequest(int userId, int request_id){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.ACCEPT_FRIEND_REQUEST.getTask()
                    + "user_id=" + userPreferences.getUser().getUserId() +
                    "&user_id_to=" + userId + "&request_id=" + request_id;
            Log.e(TAG, Enums.ApiTask.ACCEPT_FRIEND_REQUEST.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.ACCEPT_FRIEND_REQUEST, ContactsController.this, url);
            client.execute("");
        }else
            delegate.onResponse(Enums.ApiTask.ACCEPT_FRIEND_REQUEST, false, context.getResources().getString(R.string.err_txt_no_network));
    }

    /**
     * Uses the same query shape as acceptFriendRequest. The handler removes the local request row
     * using the id the server sends back in "data", not the request_id passed in here.
     */
    public void rejectFriendRequest(int userId, int request_id){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.REJECT_FRIEND_REQUEST.getTask()
                    + "user_id=" + userPreferences.getUser().getUserId() +
                    "&user_id_to=" + userId + "&request_id=" + request_id;
            Log.e(TAG, Enums.ApiTask.REJECT_FRIEND_REQUEST.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.REJECT_FRIEND_REQUEST, ContactsController.this, url);
            client.execute("");
        }else
            delegate.onResponse(Enums.ApiTask.REJECT_FRIEND_REQUEST, false, context.getResources().getString(R.string.err_txt_no_network));
    }

    /**
     * Only the stored user's id is sent; the handler inserts every returned request locally and
     * then marks friend requests as synced in preferences.
     */
    public void loadFriendRequests(){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.LOAD_FRIEND_REQUESTS.getTask()
                    + "user_id=" + userPreferences.getUser().getUserId();
            Log.e(TAG, Enums.ApiTask.LOAD_FRIEND_REQUESTS.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.LOAD_FRIEND_REQUESTS, ContactsController.this, url);
            client.execute("");
        }else
            delegate.onResponse(Enums.ApiTask.LOAD_FRIEND_REQUESTS, false, context.getResources().getString(R.string.err_txt_no_network));
    }

    /**
     * The handler stores every returned contact locally and sets the contacts-synced flag only
     * after the whole list has been inserted.
     */
    public void loadContacts(){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.LOAD_CONTACTS.getTask()
                    + "user_id=" + userPreferences.getUser().getUserId();
            Log.e(TAG, Enums.ApiTask.LOAD_CONTACTS.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.LOAD_CONTACTS, ContactsController.this, url);
            client.execute("");
        }else
            delegate.onResponse(Enums.ApiTask.LOAD_CONTACTS, false, context.getResources().getString(R.string.err_txt_no_network));
    }



    /**
     * Sends the same two ids as sendFriendRequest. The handler only relays the server's success
     * flag and message; nothing is written locally.
     */
    public void canFriendRequest(int userId){
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.CAN_FRIEND_REQUEST.getTask()
                    + "user_id=" + userPreferences.getUser().getUserId() + "&user_id_to=" + userId;
            Log.e(TAG, Enums.ApiTask.CAN_FRIEND_REQUEST.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.CAN_FRIEND_REQUEST, ContactsController.this, url);
            client.execute("");
        }else
            delegate.onResponse(Enums.ApiTask.CAN_FRIEND_REQUEST, false, context.getResources().getString(R.string.err_txt_no_network));
    }


    /**
     * A "success" value of 1 maps to true; any other number maps to false with the server's
     * message. A body without "success" or "message" throws JSONException and is reported as "json
     * exception".
     */
    private void handleSendFriendRerquestResponse(Enums.ApiTask task, String response, Object... payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if (ack == 1) {
                delegate.onResponse(task, true, message, null);
            } else {
                delegate.onResponse(task, false, message, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Parses the response exactly like the send handler and never touches the database, so the
     * boolean and message passed to the listener are its whole result.
     */
    private void handleCanFriendRerquestResponse(Enums.ApiTask task, String response, Object... payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if (ack == 1) {
                delegate.onResponse(task, true, message, null);
            } else {
                delegate.onResponse(task, false, message, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * All user fields are read before any database write, so a missing key aborts with no local
     * change. Gender is true only for the exact lowercase string "male".
     */
    private void handleAcceptFriendRerquestResponse(Enums.ApiTask task, String response, Object... payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            int requestId;
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if (ack == 1) {
                JSONObject userJson = jsonObject.getJSONObject("data");
                User user = new User();
                user.setUserId(userJson.getInt("user_id"));
                user.setUserName(userJson.getString("full_name"));
                user.setMale(userJson.getString("gender").equals("male"));
                user.setLocation(userJson.getString("location"));
                user.setActivityStatus(userJson.getString("activity_status"));
                user.setProfile_image(userJson.getString("profile_image"));
                user.setPhone(userJson.getString("phone"));
                user.setLastSeenPrivacy(userJson.getInt("last_seen_privacy"));
                user.setProfilePhotoPrivacy(userJson.getInt("profile_photo_privacy"));
                user.setActivityStatusPrivacy(userJson.getInt("activity_status_privacy"));
                user.setLocationPrivacy(userJson.getInt("location_privacy"));
                user.setMessagingPrivacy(userJson.getInt("messaging_privacy"));
                user.setMomentsStuffPrivacy(userJson.getInt("moments_stuff_privacy"));
                // The request row is deleted before the contact is inserted, using the request_id
                // inside the returned user object, so an accepted request leaves the pending list
                // and the user appears in contacts.
                poondiAppDB.deleteFriendRequest(userJson.getInt("request_id"));
                poondiAppDB.insertContact(user);
                delegate.onResponse(task, true, message, null);
            } else if (ack == 2) {
                requestId = jsonObject.getInt("data");
                poondiAppDB.deleteFriendRequest(requestId);
                delegate.onResponse(task, false, message, null);
            } else
                delegate.onResponse(task, false, message, null);
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    // Percent-encodes a query value so it cannot add or alter other parameters.
    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            // URLEncoder turns spaces into "+", so they are swapped for "%20"; a literal plus is
            // already "%2B" by then and is untouched. For example "Ann Lee&Co" becomes
            // "Ann+Lee%26Co" and then "Ann%20Lee%26Co".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Returns the value unencoded only when UTF-8 is rejected, which the Java platform
            // requires it to support.
            return text;
        }
    }

    /**
     * The cached Facebook friends are read from the database before the connectivity check, so
     * this read runs even when offline. They are sent as indexed name and fb_id pairs in the query
     * string.
     */
    public void syncFbContacts(){
        List<FBUser> fbUserList = poondiAppDB.getAllFBFriends();
        String userContacts = "";
        // Builds bracketed keys with the brackets percent-encoded. With two friends the result is
        // "&fb_user_list%5B0%5D%5Bname%5D=...&fb_user_list%5B0%5D%5Bfb_id%5D=...&fb_user_list%5B1%5D..."
        // and so on. An empty list adds nothing, leaving only user_id.
        for (int i = 0; i < fbUserList.size(); i++) {
            userContacts += "&fb_user_list%5B" + i + "%5D%5Bname%5D=" + encodeParam(fbUserList.get(i).getName()) + "&";
            userContacts += "fb_user_list%5B" + i + "%5D%5Bfb_id%5D=" + encodeParam(fbUserList.get(i).getFbId());
        }
        // After encodeParam the values hold no raw spaces, so this only affects spaces in the
        // fixed key text.
        userContacts = userContacts.replace(" ", "%20");
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.SYNC_FB_CONTACTS.getTask()
                    + "&user_id=" + userPreferences.getUser().getUserId() + userContacts;
            // Converts any spaces left in the server URL, task path or user id part, since the
            // whole string is passed to the client as is.
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.SYNC_FB_CONTACTS.getTask() + " request: " + url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.SYNC_FB_CONTACTS, ContactsController.this, url);
            client.execute("");
        }else
            delegate.onResponse(Enums.ApiTask.SYNC_FB_CONTACTS, false, context.getResources().getString(R.string.err_txt_no_network));
    }

    public void syncPhoneContacts() {

    }

    /**
     * Code 1 deletes the request named in "data" and hands that id to the listener as payload.
     * Code 2 also deletes it but reports failure. Any other code changes nothing locally.
     */
    private void handleRejectFriendRerquestResponse(Enums.ApiTask task, String response, Object... payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            int requestId;
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if (ack == 1) {
                requestId = jsonObject.getInt("data");
                poondiAppDB.deleteFriendRequest(requestId);
                delegate.onResponse(task, true, message, requestId);
            } else if (ack == 2) {
                poondiAppDB.deleteFriendRequest(jsonObject.getInt("data"));
                delegate.onResponse(task, false, message, null);
            }else
                delegate.onResponse(task, false, message, null);
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Each entry in data.requests becomes a FriendRequest row keyed by its request_id. The
     * requester's id comes from "user_id_from", not "user_id".
     */
    private void handleLoadFriendRerquestResponse(Enums.ApiTask task, String response, Object... payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if (ack == 1) {
                JSONObject userJson = jsonObject.getJSONObject("data");
                JSONArray userJsonArray = userJson.getJSONArray("requests");
                // Rows are inserted one at a time, so a malformed entry at index j leaves entries
                // 0 to j-1 stored. The synced flag below is then not set.
                for (int j = 0; j < userJsonArray.length(); j++) {
                    JSONObject arrayItem = userJsonArray.getJSONObject(j);

                    FriendRequest friendRequest = new FriendRequest();
                    friendRequest.setUserId(arrayItem.getInt("user_id_from"));
                    friendRequest.setRequestId(arrayItem.getInt("request_id"));
                    friendRequest.setUserName(arrayItem.getString("full_name"));
                    friendRequest.setProfileImageUrl(arrayItem.getString("profile_image_url"));
                    poondiAppDB.insertFriendRequest(friendRequest);
                }
                // Set only after every request has been inserted; on any failure the flag keeps
                // its previous value.
                userPreferences.setIsFriendRequestSynced(true);
                delegate.onResponse(task, true, message, null);
            } else
                delegate.onResponse(task, false, message, null);
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Reads data.users, not data.contacts, and uses "phone_number" and "profile_image_url", which
     * differ from the keys in the accept handler. On success the full raw response string is
     * passed back as payload.
     */
    private void handleSyncFBContactsResponse(Enums.ApiTask task, String response, Object... payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if (ack == 1) {
                JSONObject userJson = jsonObject.getJSONObject("data");
                JSONArray userJsonArray = userJson.getJSONArray("users");
                for (int j = 0; j < userJsonArray.length(); j++) {
                    User user = new User();
                    JSONObject arrayItem = userJsonArray.getJSONObject(j);
                    user.setUserId(arrayItem.getInt("user_id"));
                    user.setUserName(arrayItem.getString("full_name"));
                    user.setPhone(arrayItem.getString("phone_number"));
                    user.setLocation(arrayItem.getString("location"));
                    user.setActivityStatus(arrayItem.getString("activity_status"));
                    // Gender is a boolean here: "male" gives true, and every other value,
                    // including "Male", gives false.
                    user.setMale(arrayItem.getString("gender").equals("male"));
                    user.setProfile_image(arrayItem.getString("profile_image_url"));
                    user.setLastSeenPrivacy(arrayItem.getInt("last_seen_privacy"));
                    user.setProfilePhotoPrivacy(arrayItem.getInt("profile_photo_privacy"));
                    user.setActivityStatusPrivacy(arrayItem.getInt("activity_status_privacy"));
                    user.setLocationPrivacy(arrayItem.getInt("location_privacy"));
                    user.setMessagingPrivacy(arrayItem.getInt("messaging_privacy"));
                    user.setMomentsStuffPrivacy(arrayItem.getInt("moments_stuff_privacy"));
                    poondiAppDB.insertContact(user);
                }
                // Marks Facebook contacts as synced only after the loop completes. A JSONException
                // mid-list leaves the earlier contacts stored and the flag unchanged.
                userPreferences.setIsFbContactsSynced(true);
                delegate.onResponse(task, true, message, response);
            } else
                delegate.onResponse(task, false, message, null);
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Only the success code is interpreted; on success the listener gets the raw response string
     * to parse itself, and nothing is stored locally.
     */
    private void handleSyncPhoneContactsResponse(Enums.ApiTask task, String response, Object... payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if (ack == 1) {
                delegate.onResponse(task, true, message, response);
            } else
                delegate.onResponse(task, false, message, null);
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Uses the same field mapping as the Facebook sync handler but reads the array from
     * data.contacts. Each element is written with insertContact as soon as it is parsed.
     */
    private void handleLoadContactsResponse(Enums.ApiTask task, String response, Object... payload) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");
            if (ack == 1) {
                JSONObject userJson = jsonObject.getJSONObject("data");
                JSONArray userJsonArray = userJson.getJSONArray("contacts");
                for (int j = 0; j < userJsonArray.length(); j++) {
                    JSONObject arrayItem = userJsonArray.getJSONObject(j);

                    User user = new User();
                    user.setUserId(arrayItem.getInt("user_id"));
                    user.setUserName(arrayItem.getString("full_name"));
                    user.setPhone(arrayItem.getString("phone_number"));
                    user.setLocation(arrayItem.getString("location"));
                    user.setActivityStatus(arrayItem.getString("activity_status"));
                    user.setMale(arrayItem.getString("gender").equals("male"));
                    user.setProfile_image(arrayItem.getString("profile_image_url"));
                    user.setLastSeenPrivacy(arrayItem.getInt("last_seen_privacy"));
                    user.setProfilePhotoPrivacy(arrayItem.getInt("profile_photo_privacy"));
                    user.setActivityStatusPrivacy(arrayItem.getInt("activity_status_privacy"));
                    user.setLocationPrivacy(arrayItem.getInt("location_privacy"));
                    user.setMessagingPrivacy(arrayItem.getInt("messaging_privacy"));
                    user.setMomentsStuffPrivacy(arrayItem.getInt("moments_stuff_privacy"));
                    poondiAppDB.insertContact(user);
                }
                // Sets the contacts-synced flag and then returns the raw JSON as payload, so the
                // listener can rebuild its list from the response or from the database.
                userPreferences.setIsContactsSynced(true);
                        delegate.onResponse(task, true, message, response);
            } else
                delegate.onResponse(task, false, message, null);
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }


    /**
     * Every client this controller starts reports here; the task value alone decides which handler
     * parses the body. Each handler ends with exactly one delegate.onResponse call, including on
     * parse failure.
     */
    @Override
    public void onTaskComplete(Enums.ApiTask task, String response, Object... payload) {
        switch (task){
            case SEND_FRIEND_REQUEST:
                handleSendFriendRerquestResponse(task, response, payload);
                break;
            case CAN_FRIEND_REQUEST:
                handleCanFriendRerquestResponse(task, response, payload);
                break;
            case ACCEPT_FRIEND_REQUEST:
                handleAcceptFriendRerquestResponse(task, response, payload);
                break;
            case REJECT_FRIEND_REQUEST:
                handleRejectFriendRerquestResponse(task, response, payload);
                break;
            case LOAD_FRIEND_REQUESTS:
                handleLoadFriendRerquestResponse(task, response, payload);
                break;
            case SYNC_FB_CONTACTS:
                handleSyncFBContactsResponse(task, response, payload);
                break;
            case SYNC_PHONE_CONTACTS:
                handleSyncPhoneContactsResponse(task, response, payload);
                break;
            case LOAD_CONTACTS:
                handleLoadContactsResponse(task, response, payload);
                break;
            // Tasks with no case here produce no callback, so a new ApiTask started from this
            // controller needs its own case or the listener never hears back.
            default:
                break;
        }
    }

    /**
     * Transport-level failures skip JSON parsing entirely and reach the listener as a failure
     * carrying the client's error message with no payload, even for tasks whose handlers would
     * also touch the database.
     */
    @Override
    public void onTaskError(Enums.ApiTask task, String errorMessage, int errorCode, Object... payload) {
        Log.d(TAG, task.getTask() + ": " + errorMessage);
        delegate.onResponse(task, false, errorMessage, null);

    }
}
