/*
 * Uploads profile images and moments to the app server and turns its JSON replies into
 * ServiceListener callbacks. Each public method checks connectivity, builds a query URL with the
 * stored user id and hands it with a local file path to AsyncHTTPClientFile. This controller is
 * the task listener, so onTaskComplete routes each reply by ApiTask to a handler that reads the
 * success/message/data envelope. A video moment takes two steps: the video first goes to
 * Backendless file storage, then the returned file URL is sent to the server as video_url together
 * with the image file. Every path ends in exactly one delegate.onResponse call.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.UploadCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClientFile;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for profile image and moment uploads
 */
public class FileUploadController implements AsyncTaskListener {

    private static final String TAG = FileUploadController.class.getSimpleName();

    /**
     * Receives every outcome, success or failure, through onResponse.
     */
    private ServiceListener delegate;

    private Context context;

    /**
     * Supplies the current user's id that is appended to every request URL.
     */
    private UserPreferences userPreferences;

    public FileUploadController(Context context, ServiceListener listener){
        this.delegate = listener;
        this.context = context;
        userPreferences = new UserPreferences(context);
    }

    /**
     * upload Profile Image here
     *
     * @param username
     * @param filePath
     */
    public void uploadProfileImage(String username,String filePath) {
        // Checking connectivity first lets the offline case report at once without starting a
        // task.
        if(Utils.isConnected(context)){
            // Only the username is passed through UserController.encodeURIComponent; the user id
            // is appended as it is.
            String url = Utils.getServerUrl() + Enums.ApiTask.UPLOAD_PROFILE_IMAGE.getTask() +
                    "user_id=" + userPreferences.getUser().getUserId() +
                    "&name=" + UserController.encodeURIComponent(username);

            // Escapes any spaces still left, so "a b" becomes "a%20b"; other characters are not
            // changed here.
            url = url.replace(" ", "%20");
            Log.e(TAG, Enums.ApiTask.UPLOAD_PROFILE_IMAGE.getTask() + " request: " + url);
            // Passing this controller as listener means the reply comes back to onTaskComplete as
            // UPLOAD_PROFILE_IMAGE and is parsed by handleUploadProfileImageResponse.
            AsyncHTTPClientFile client = new AsyncHTTPClientFile(context,
                    Enums.ApiTask.UPLOAD_PROFILE_IMAGE, FileUploadController.this, url, filePath);
            // The URL and file path are given to the constructor; execute only starts the task.
            client.execute("");
        }else{
            // No payload is sent on this path, so the three-argument onResponse overload is used.
            delegate.onResponse(Enums.ApiTask.UPLOAD_PROFILE_IMAGE, false,
                    context.getResources().getString(R.string.err_txt_no_network));
        }
    }


    /**
     * Upload moment here
     *
     * @param videoPath
     * @param imagePath
     */
    public void uploadMoment(final String videoPath, final String imagePath, final String placeId,final String mediaType) {

        // Exceptions thrown while the request is being set up, such as a NullPointerException from
        // a null mediaType, are caught below and reported with their message.
        try {
            // Only the exact, case-sensitive value "video" takes the two-step Backendless path;
            // every other media type goes straight to the server.
            if(mediaType.equals("video")){
                //uploading to backendless
                File videoFile = new File(videoPath);
                // A missing video file is reported as a failure and no upload is attempted.
                if(videoFile.exists()){
                    // Remote directory in Backendless file storage that receives moment videos.
                    String path = "MomentVideos";
                    // The upload runs asynchronously; the progress callback only logs, and the
                    // result arrives in handleResponse or handleFault.
                    Backendless.Files.upload(videoFile, path, new UploadCallback() {
                        @Override
                        public void onProgressUpdate(Integer currentProgress) {
                            Log.d("test", "progress: " + currentProgress);
                        }
                    }, new AsyncCallback<BackendlessFile>() {
                        @Override
                        public void handleResponse(BackendlessFile response) {
                            Log.d("test", response.getFileURL());
                            if(Utils.isConnected(context)){
                                String url = Utils.getServerUrl() + Enums.ApiTask.UPLOAD_MOMENT.getTask() +
                                        "user_id=" + userPreferences.getUser().getUserId() +
                                        "&place_id=" + placeId +
                                        "&media_type=" + mediaType+
                                        "&video_url=" + response.getFileURL();
                                Log.d("as",response.getFileURL());
                                url = url.replace(" ", "%20");
                                Log.e(TAG, Enums.ApiTask.UPLOAD_MOMENT.getTask() + " request: " + url);
                                // The image at imagePath is still sent as the file part, while the
                                // video is referenced only by video_url.
                                AsyncHTTPClientFile client = new AsyncHTTPClientFile(context,
                                        Enums.ApiTask.UPLOAD_MOMENT, FileUploadController.this, url, imagePath);
                                client.execute("");
                            }else{
                                delegate.onResponse(Enums.ApiTask.UPLOAD_MOMENT, false,
                                        context.getResources().getString(R.string.err_txt_no_network));
                            }
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            delegate.onResponse(Enums.ApiTask.UPLOAD_MOMENT, false,
                                    "Error on uploading moment", null);
                        }
                    });
                }else{
                    // The image file is not checked here; AsyncHTTPClientFile receives imagePath
                    // only after the video upload succeeds.
                    delegate.onResponse(Enums.ApiTask.UPLOAD_MOMENT, false,
									"Uploading data does not exist", null);
                }
            }
            else{
                // Non-video moments need only one request, which carries the image file and no
                // video_url.
                if(Utils.isConnected(context)){
                    String url = Utils.getServerUrl() + Enums.ApiTask.UPLOAD_MOMENT.getTask() +
                            "user_id=" + userPreferences.getUser().getUserId() +
                            "&place_id=" + placeId +
                            "&media_type=" + mediaType;
                    url = url.replace(" ", "%20");
                    Log.e(TAG, Enums.ApiTask.UPLOAD_MOMENT.getTask() + " request: " + url);
                    AsyncHTTPClientFile client = new AsyncHTTPClientFile(context,
                            Enums.ApiTask.UPLOAD_MOMENT, FileUploadController.this, url, imagePath);
                    client.execute("");
                }else{
                    delegate.onResponse(Enums.ApiTask.UPLOAD_MOMENT, false,
                            context.getResources().getString(R.string.err_txt_no_network));
                }
            }
        }catch(Exception exp){
            exp.printStackTrace();
            // The exception message can be null, and it is forwarded unchanged.
            delegate.onResponse(Enums.ApiTask.UPLOAD_MOMENT, false,
                    exp.getMessage());
        }
    }


    /**
     * Handle upload profile image response here.
     * @param response
     * @param payload
     */
    private void handleUploadProfileImageResponse(Enums.ApiTask task, String response, Object... payload) {
        // For {"success":1,"message":"ok","data":"x"} the delegate gets (task, true, "ok", "x");
        // any other success value sends the message with a null payload, and a missing key or bad
        // JSON throws JSONException, which is reported as "json exception".
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");

            if (ack == 1) {
                String profile_image_url = jsonObject.getString("data");
                delegate.onResponse(task, true, message, profile_image_url);
            } else {
                delegate.onResponse(task, false, message, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onResponse(task, false, "json exception", null);
        }
    }

    /**
     * Handle Upload moment response here.
     * @param response
     * @param payload
     */
    private void handleUploadMomentResponse(Enums.ApiTask task, String response, Object... payload) {
        // Same envelope as the profile image reply; on success the "data" string is forwarded as
        // the moment URL payload.
        Log.e(TAG, task.getTask() + " response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("success");
            String message = jsonObject.getString("message");

            if (ack == 1) {
                String momentUrl = jsonObject.getString("data");
                delegate.onResponse(task, true, message, momentUrl);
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
        // Tasks other than these two fall through the switch, and the delegate is never called for
        // them.
        switch (task) {
            // profile image upload response
            case UPLOAD_PROFILE_IMAGE:
                handleUploadProfileImageResponse(task, response, payload);
                break;
            // moment upload response
            case UPLOAD_MOMENT:
                handleUploadMomentResponse(task, response, payload);
                break;

        }
    }

    @Override
    public void onTaskError(Enums.ApiTask task, String errorMessage, int errorCode, Object... payload) {
        Log.d(TAG, task.getTask() + ": " + errorMessage);
        // The errorCode is logged nowhere and is not forwarded; the delegate gets only the
        // message.
        delegate.onResponse(task, false, errorMessage, null);
    }

}
