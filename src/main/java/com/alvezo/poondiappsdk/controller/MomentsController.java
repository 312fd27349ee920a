/*
 * Fetches trending cities for the current user and turns the reply into a list of TrendingCity
 * objects, each holding its SharedMoment list. loadTrendingCities builds the request URL and
 * starts AsyncHTTPClient with this controller as listener. The reply comes back through
 * onTaskComplete to handleLoadTrendingCitiesResponse, which passes the parsed list to the
 * delegate.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.TrendingCity;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to communicate with "Moments service"
 */
public class MomentsController implements AsyncTaskListener {

    private static final String TAG = MomentsController.class.getSimpleName();

    private ServiceListener delegate;

    private Context context;

    /**
     * Opened in the constructor; the shown methods make no calls on it.
     */
    private DBHelper poondiAppDB;

    private UserPreferences userPreferences;

    public MomentsController(Context context, ServiceListener listener) {
        this.delegate = listener;
        this.context = context;
        poondiAppDB = new DBHelper(context);
        userPreferences = new UserPreferences(context);
    }


    /**
     * load trending cities here. Moments list and city will return.
     */
    public void loadTrendingCities() {
        // When offline, the failure goes to the delegate at once and no task is started.
        if (Utils.isConnected(context)) {
            String url = Utils.getServerUrl() + Enums.ApiTask.LOAD_TRENDING_CITIES.getTask() +
                    "user_id=" + userPreferences.getUser().getUserId();
            Log.e(TAG, Enums.ApiTask.LOAD_TRENDING_CITIES.getTask() + " request: " + url);
            // The reply returns to onTaskComplete as LOAD_TRENDING_CITIES.
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.LOAD_TRENDING_CITIES, MomentsController.this, url);
            client.execute("");
        } else {
            delegate.onResponse(Enums.ApiTask.LOAD_TRENDING_CITIES, false, context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    /**
     * handle respose for trending city
     *
     * @param response
     * @param payload
     */
    private void handleLoadTrendingCitiesResponse(Enums.ApiTask task, String response, Object... payload) {
        // Expects data.cities to be an array in which each city has city, count, image_url,
        // is_my_city and a nested moments array. A missing key anywhere throws JSONException, so
        // the delegate gets "json exception" and no partial list.
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");

            if (ack == 1) {
                List<TrendingCity> citiesList = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("cities");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject child = jsonArray.getJSONObject(i);
                    TrendingCity trendingCity = new TrendingCity();
                    trendingCity.setName(child.getString("city"));
                    trendingCity.setMomentsCount(child.getInt("count"));
                    trendingCity.setImageUrl(child.getString("image_url"));
                    // Only the value 1 marks the city as the user's own; 0 or any other number
                    // gives false.
                    trendingCity.setMyCity(child.getInt("is_my_city") == 1 ? true : false);
                    JSONArray momentsJsonArray = child.getJSONArray("moments");
                    List<SharedMoment> momentsList = new ArrayList<>();
                    // Each city's moments are parsed into their own list, so a city with an empty
                    // moments array gets an empty list, not null.
                    for (int j = 0; j < momentsJsonArray.length(); j++) {
                        JSONObject momentJsonObject = momentsJsonArray.getJSONObject(j);
                        SharedMoment moment = new SharedMoment();
                        moment.setMomentId(momentJsonObject.getString("id"));
                        moment.setMediaType(momentJsonObject.getString("media_type"));
                        moment.setCreatorName(momentJsonObject.getString("creator_name"));
                        moment.setCreatorImageUrl(momentJsonObject.getString("creator_image_url"));
                        moment.setCreatorId(momentJsonObject.getString("creator_id"));
                        // The date string is converted by Utils.getDate before it is stored.
                        moment.setCreationDate(Utils.getDate(momentJsonObject.getString("created_date")));
                        moment.setCityName(momentJsonObject.getString("city"));
                        moment.setPlaceName(momentJsonObject.getString("place_name"));
                        moment.setPlaceId(momentJsonObject.getString("place_id"));
                        // The content URL always comes from the moment's "image_url" key, whatever
                        // its media_type.
                        moment.setContentUrl(momentJsonObject.getString("image_url"));
                        momentsList.add(moment);
                    }
                    trendingCity.setMomentList(momentsList);
                    citiesList.add(trendingCity);
                }
                // An empty cities array still counts as success and sends an empty list.
                delegate.onResponse(task, true, message, citiesList);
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
        // LOAD_TRENDING_CITIES is the only task handled; any other task gets no callback.
        switch (task) {
            case LOAD_TRENDING_CITIES:
                handleLoadTrendingCitiesResponse(task, response, payload);
                break;
        }
    }

    @Override
    public void onTaskError(Enums.ApiTask task, String errorMessage, int errorCode, Object... payload) {
        // errorCode is dropped; the delegate receives only the message and a null payload.
        delegate.onResponse(task, false, errorMessage, null);
    }

}
