/*
 * Runs one HTTP request per task instance. doInBackground opens the connection and lets
 * sendRequest configure and write it. It then stores either the 2xx body or an error code and
 * message in fields, and onPostExecute reads them on the UI thread. A null errorMessage is the
 * only success signal, so every failure path must set it. Subclasses change only sendRequest;
 * status handling, body reading and listener dispatch stay shared.
 */
package com.alvezo.poondiappsdk.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL off the main thread and hands the body, or the failure, to the listener on the
 * main thread. Started with execute("").
 */
public class AsyncHTTPClient extends AsyncTask<String, Void, Void> {

    /** Error code given for a request that failed before any HTTP status came back. */
    public static final int IO_ERROR = -1;

    private Context context;
    private Enums.ApiTask task;
    private AsyncTaskListener listener;
    private String url;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders those two calls, so no
     * locking is used.
     */
    private String response;
    private String errorMessage;
    private int errorCode;

    public AsyncHTTPClient(Context context, Enums.ApiTask task, AsyncTaskListener listener, String url) {
        this.context = context;
        this.task = task;
        this.listener = listener;
        this.url = url;
    }

    /**
     * Sends the request on the connection; GET here.
     */
    protected void sendRequest(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("GET");
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode below is what actually sends the request, so anything sendRequest
            // sets or writes must happen before it.
            sendRequest(connection);
            int code = connection.getResponseCode();
            // Any 2xx counts as success, so 204 gives an empty body string; 404 instead stores 404
            // and a message such as "HTTP 404 Not Found".
            if (code >= 200 && code < 300) {
                response = readAll(connection.getInputStream());
            } else {
                errorCode = code;
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            }
        } catch (IOException e) {
            // This branch is also reached when reading a 2xx body fails, so the listener gets
            // onTaskError even though a status arrived.
            errorCode = IO_ERROR;
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (errorMessage == null) {
            listener.onTaskComplete(task, response);
        } else {
            listener.onTaskError(task, errorMessage, errorCode);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
