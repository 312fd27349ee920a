/*
 * Sends two status requests to the server: one marks the current user active, the other fetches a
 * friend's online status. Each public method builds a GET URL from the server URL, the task path
 * and the stored user id. It then runs an AsyncHTTPClient with this object as the listener.
 * onTaskComplete routes the reply by task to a handler that parses the JSON and reports to the
 * ServiceListener. onTaskError forwards failures to the same listener.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusController implements AsyncTaskListener {

    private static final String TAG = StatusController.class.getSimpleName();
    private ServiceListener delegate;
    private Context context;
    private UserPreferences userPreferences;

    public StatusController(Context context,
                            ServiceListener listener) {
        this.delegate = listener;
        this.context = context;
        this.userPreferences = new UserPreferences(context);
    }

    public void makeMeActive() {
        if (Utils.isConnected(context)) {
            // The URL is the server URL, then the task string, then user_id=<id>. For user id 42
            // the URL ends in user_id=42.
            StringBuilder sb = new StringBuilder();
            sb.append(Utils.getServerUrl());
            sb.append(Enums.ApiTask.MAKE_ME_ACTIVE.getTask());
            sb.append("user_id=");
            sb.append(userPreferences.getUser().getUserId());
            String url = sb.toString();

            AsyncHTTPClient asyncHTTPClient = new AsyncHTTPClient(context, Enums.ApiTask.MAKE_ME_ACTIVE,
                    this, url);

            // The URL is already held by the client from its constructor, so the empty execute
            // argument carries nothing.
            asyncHTTPClient.execute("");

        } else {
            // When offline, failure is reported at once with the localized no-network text and no
            // request is made. This uses the three-argument onResponse, unlike the handlers.
            delegate.onResponse(Enums.ApiTask.MAKE_ME_ACTIVE, false,
                    context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    public void getOnlineStatus(String friendId) {
        if (Utils.isConnected(context)) {
            StringBuilder sb = new StringBuilder();
            sb.append(Utils.getServerUrl());
            sb.append(Enums.ApiTask.GET_ONLINE_STATUS.getTask());
            sb.append("user_id=");
            sb.append(userPreferences.getUser().getUserId());
            sb.append("&friend_id=");
            // The friend id is appended exactly as passed, after the user id.
            sb.append(friendId);
            String url = sb.toString();

            AsyncHTTPClient asyncHTTPClient = new AsyncHTTPClient(context, Enums.ApiTask.GET_ONLINE_STATUS,
                    this, url);

            asyncHTTPClient.execute("");

        } else {
            delegate.onResponse(Enums.ApiTask.GET_ONLINE_STATUS, false,
                    context.getResources().getString(R.string.err_txt_no_network));
        }
    }

    private void handleMakeMeActiveResponse(Enums.ApiTask task, String response, Object... vars) {
        try {
            JSONObject jObject = new JSONObject(response);

            // getInt and getString throw JSONException if a key is missing. The catch below turns
            // that into a failure report.
            int ack = jObject.getInt("success");
            String message = jObject.getString("message");

            // Only success equal to 1 counts as success. Any other value reports false with the
            // server's message.
            if (ack == 1) {

                delegate.onResponse(task, true, message, null);

            } else {
                delegate.onResponse(task, false, message, null);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed body or a missing key is reported with the fixed text json exception
            // instead of the server message.
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    private void handleGetOnlineStatusResponse(Enums.ApiTask task, String response, Object... vars) {
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jObject = new JSONObject(response);

            int ack = jObject.getInt("success");
            String message = jObject.getString("message");

            if (ack == 1) {

                // On success the extra argument is null.
                delegate.onResponse(task, true, message, null);

            } else {
                // On failure the data string is read and passed as the fourth argument. If data is
                // missing, the catch reports json exception instead.
                String time = jObject.getString("data");

                delegate.onResponse(task, false, message, time);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }


    @Override
    public void onTaskComplete(Enums.ApiTask task, String response, Object... vars) {

        // Tasks other than these two are ignored, so the delegate is never called for them.
        switch (task) {
            case MAKE_ME_ACTIVE:
                handleMakeMeActiveResponse(task, response, vars);
                break;
            case GET_ONLINE_STATUS:
                handleGetOnlineStatusResponse(task, response, vars);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskError(Enums.ApiTask task, String error, int responseCode, Object... vars) {
        Log.d(TAG, task.getTask() + ": " + error);
        // The response code is logged nowhere and not passed on. The delegate gets only the error
        // text, false, and null data.
        delegate.onResponse(task, false, error, null);
    }

}
