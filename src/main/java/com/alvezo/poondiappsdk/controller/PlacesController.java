/*
 * Calls the places service to list nearby places within a radius and to set the user's place. Both
 * public methods check connectivity, build a query URL with the stored user id and start
 * AsyncHTTPClient with this controller as listener. onTaskComplete then routes by ApiTask to a
 * handler that reads the success/message/data envelope. Place lists are parsed into Place objects
 * and filtered before they reach the delegate.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.model.Place;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to communicate with "Places service"
 */
public class PlacesController implements AsyncTaskListener {

    private static final String TAG = PlacesController.class.getSimpleName();

    private ServiceListener delegate;

    private Context context;

    private UserPreferences userPreferences;

    public PlacesController(Context context, ServiceListener listener){
        this.delegate = listener;
        this.context = context;
        userPreferences = new UserPreferences(context);
    }

    /**
     * Get places here
     *
     * @param radius
     */
    public void getPlaces(int radius){
        if(Utils.isConnected(context)){
            // The radius is appended as a plain integer, so 500 becomes "&radius=500".
            String url = Utils.getServerUrl() + Enums.ApiTask.GET_PLACES.getTask()+
                    "user_id=" + userPreferences.getUser().getUserId() +
                    "&radius=" + radius;
            Log.e(TAG,  Enums.ApiTask.GET_PLACES.getTask() + " request: "+url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.GET_PLACES, PlacesController.this, url);
            client.execute("");
        }else{
            delegate.onResponse(Enums.ApiTask.GET_PLACES, false, context.getResources().getString(R.string.err_txt_no_network));
        }

    }

    /**
     * Update Place
     * @param placeId
     */
    public void updatePlace(String placeId){
        if(Utils.isConnected(context)){
            // placeId is appended as given, with no encoding.
            String url = Utils.getServerUrl() + Enums.ApiTask.UPDATE_PLACE.getTask()+
                    "user_id=" + userPreferences.getUser().getUserId() +
                    "&place_id=" + placeId;
            Log.e(TAG,  Enums.ApiTask.UPDATE_PLACE.getTask() + " request: "+url);
            AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.UPDATE_PLACE, PlacesController.this, url);
            client.execute("");
        }else{
            delegate.onResponse(Enums.ApiTask.UPDATE_PLACE, false, context.getResources().getString(R.string.err_txt_no_network));
        }

    }

    /**
     * Handle Get places response here.
     *
     * @param response
     * @param payload
     */
    private void handleGetPlacesResponse(Enums.ApiTask task, String response, Object... payload) {
        // Reads data.nearest as an array of places with place_id, photo_url, name and distance.
        Log.e(TAG,  task.getTask() + " response: "+response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");

            if (ack == 1) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                List<Place> placeList = new ArrayList<>();
                if(jsonData != null){
                    JSONArray pArray = jsonData.getJSONArray("nearest");
                    for (int i = 0; i < pArray.length(); i++) {
                        JSONObject json = pArray.getJSONObject(i);
                        Place place = new Place();
                        place.setPlaceId(json.getString("place_id"));
                        // photo_url arrives percent-encoded and is decoded as UTF-8, so "%2F"
                        // becomes "/". If the encoding is unsupported, the trace is printed and
                        // the place keeps no image.
                        try {
                            place.setPlaceImg(URLDecoder.decode(
                                    json.getString("photo_url"),
                                    "UTF-8")
                            );
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        place.setPlace(json.getString("name"));
                        // distance is read as a double and narrowed to float.
                        place.setDistance((float) json.getDouble("distance"));
                        // A place whose name contains "???" is left out of the list, but the log
                        // line below still records it.
                        if(!place.getPlace().contains("???")) {
                            placeList.add(place);
                        }
                        Log.d(TAG, "Adding place "+place.getPlace());
                    }
                }

                // An empty nearest array, or one where every place is filtered out, still reports
                // success with an empty list.
                delegate.onResponse(task, true, message, placeList);
            } else {
                delegate.onResponse(task, false, message, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Handle update place response her.
     *
     * @param response
     * @param payload
     */
    private void handleUpdatePlaceResponse(Enums.ApiTask task, String response, Object... payload) {
        // Only the success flag and message matter here; data is never read.
        Log.e(TAG,  task.getTask() + " response: "+response);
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

    @Override
    public void onTaskComplete(Enums.ApiTask task, String response, Object... payload) {
        // Any task other than these two gets no callback.
        switch (task){
            // Get places
            case GET_PLACES:
                handleGetPlacesResponse(task, response, payload);
                break;
            // update places
            case UPDATE_PLACE:
                handleUpdatePlaceResponse(task, response, payload);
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
