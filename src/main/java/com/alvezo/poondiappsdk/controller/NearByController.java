/*
 * Looks up users near a location and stores the result in the local database rather than returning
 * it. findNearBy sends the coordinates and the saved search filters through AsyncHTTPClient with
 * this controller as listener. On success handleNearByUserResponse replaces all stored nearby
 * users with the server's list and then notifies the delegate with a null payload, so callers read
 * the users back from DBHelper after the callback.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.NearbyUser;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to communicate with "NearBy service"
 */
public class NearByController implements AsyncTaskListener {

    private static final String TAG = NearByController.class.getSimpleName();

    private ServiceListener delegate;

    private Context context;

    /**
     * Holds the nearby-users table that each successful response rewrites.
     */
    private DBHelper poondiAppDB;

    private UserPreferences userPreferences;

    /**
     * Supplies the gender, people and login-within filters, read at request time.
     */
    private SearchPreferences searchPreferences;

    public NearByController(Context context, ServiceListener listener) {
        this.delegate = listener;
        this.context = context;
        poondiAppDB = new DBHelper(context);
        userPreferences = new UserPreferences(context);
        searchPreferences = new SearchPreferences(context);
    }

    /**
     * find near by of app to other users
     *
     * @param lat
     * @param lng
     */
    public void findNearBy(double lat, double lng) {
        if (Utils.isConnected(context)) {
            // Coordinates go through String.valueOf, so 12.5 becomes "12.5"; the filters reflect
            // the SearchPreferences values at the moment of the call.
            String url = Utils.getServerUrl() + Enums.ApiTask.FIND_NEAR_BY.getTask() +
                    "user_id=" + userPreferences.getUser().getUserId() +
                    "&lat=" + String.valueOf(lat) +
                    "&lng=" + String.valueOf(lng) +
                    "&gender_filter=" + searchPreferences.getGenderSearch() +
                    "&people_filter=" + searchPreferences.getPeopleSearch() +
                    "&login_filter=" + searchPreferences.getLoginWithinIndex();
            Log.e(TAG, Enums.ApiTask.FIND_NEAR_BY.getTask() + " request: " + url);
            // The reply returns to onTaskComplete as FIND_NEAR_BY.
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.FIND_NEAR_BY, NearByController.this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.FIND_NEAR_BY, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }


    /**
     * handle near by user response here and save into db.
     *
     * @param response
     * @param payload
     */
    private void handleNearByUserResponse(Enums.ApiTask task, String response, Object... payload) {
        // Reads data.nearest as an array of user objects, each mapped to a NearbyUser and inserted
        // one by one.
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");

            if (ack == 1) {
                JSONObject userJsonObject = jsonObject.getJSONObject("data");
                if(userJsonObject != null){
                    // Existing rows are deleted before any inserts, so the table ends up holding
                    // only this response. If a later entry lacks a key, the JSONException stops
                    // the loop: the rows inserted so far stay and the delegate is told the call
                    // failed.
                    poondiAppDB.deleteAllNearbyUsers();
                    JSONArray nearBYUsersArray = userJsonObject.getJSONArray("nearest");
                    for(int i = 0; i < nearBYUsersArray.length(); i++){
                        JSONObject jsonNearByUser =  nearBYUsersArray.getJSONObject(i);
                        NearbyUser nearby = new NearbyUser();
                        nearby.setUserName(jsonNearByUser.getString("user_name"));
                        nearby.setLat(jsonNearByUser.getDouble("lat"));
                        nearby.setLng(jsonNearByUser.getDouble("lng"));
                        nearby.setProfilePhoto(jsonNearByUser.getString("profile_photo"));
                        nearby.setUserId(jsonNearByUser.getInt("id"));
                        // Only the exact string "male" sets male to true; any other value sets it
                        // to false.
                        nearby.setMale(jsonNearByUser.getString("gender").equals("male") ? true: false);
                        nearby.setPhone(jsonNearByUser.getString("user_phone"));
                        nearby.setActivityStatus(jsonNearByUser.getString("activity_status"));
                        nearby.setLocation(jsonNearByUser.getString("location"));
                        // The six privacy fields are stored as the integers the server sends, with
                        // no mapping.
                        nearby.setLastSeenPrivacy(jsonNearByUser.getInt("last_seen_privacy"));
                        nearby.setProfilePhotoPrivacy(jsonNearByUser.getInt("profile_photo_privacy"));
                        nearby.setActivityStatusPrivacy(jsonNearByUser.getInt("activity_status_privacy"));
                        nearby.setLocationPrivacy(jsonNearByUser.getInt("location_privacy"));
                        nearby.setMessagingPrivacy(jsonNearByUser.getInt("messaging_privacy"));
                        nearby.setMomentsStuffPrivacy(jsonNearByUser.getInt("moments_stuff_privacy"));
                        poondiAppDB.insertNearbyUser(nearby);
                     }
                }
              // Success carries no payload; the data is in the database by the time this callback
              // runs.
              delegate.onResponse(task, true, message, null);

            } else {
                delegate.onResponse(task, false, message, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }


    @Override
    public void onTaskComplete(Enums.ApiTask task, String response, Object... payload) {
        switch (task) {
            // FIND_NEAR_BY is the only task handled here.
            case FIND_NEAR_BY:
                handleNearByUserResponse(task, response, payload);
                break;


        }
    }

    @Override
    public void onTaskError(Enums.ApiTask task, String errorMessage, int errorCode, Object... payload) {
        Log.d(TAG, task.getTask() + ": " + errorMessage);
        // errorCode is dropped; only the message reaches the delegate.
        delegate.onResponse(task, false, errorMessage, null);
    }

}
