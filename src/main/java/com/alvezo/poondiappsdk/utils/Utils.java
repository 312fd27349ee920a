/*
 * Static helpers used across the app: the backend base URL, a network check, UTC date parsing and
 * formatting, relative time labels, one shared progress dialog, and conversion between Bitmaps and
 * PNG bytes. Every date passes through getDateFormat, so parsing and formatting always use the
 * same pattern and zone. The progress dialog lives in a single static slot: ShowProgressDialog
 * replaces whatever HideDialog has not yet closed, and both touch a Dialog, so they belong on the
 * UI thread.
 */
package com.alvezo.poondiappsdk.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /** System property that points the app at its backend; read when a request is made. */
    public static final String SERVER_URL_PROPERTY = "poondi.server.url";
    /**
     * Fallback that getServerUrl returns when the system property is not set.
     */
    public static final String DEFAULT_SERVER_URL = "http://203.0.113.10/poondi/";

    /** The one format of dates from and to the server and in the local database, in UTC. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Set when a screen is left so that the dashboard comes back on the home page. */
    public static boolean screenFlag = false;

    /**
     * The one dialog opened by ShowProgressDialog and closed by HideDialog; null when none is up.
     */
    private static ProgressDialog progressDialog;

    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that case counts
        // as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private static SimpleDateFormat getDateFormat() {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Without UTC, a time written on a device at UTC+2 and read on one at UTC would come out
        // two hours off.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    /**
     * Parses a date written in DATE_FORMAT; null when the text is not such a date.
     */
    public static Date getDate(String date) {
        try {
            return getDateFormat().parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDateString(Date date) {
        return getDateFormat().format(date);
    }

    public static String getTimeSpan(String date) {
        return getTimeSpan(getDate(date));
    }

    /**
     * How long ago the date was: "just now", "1 min ago", "5 mins ago", "2 hours ago", "3 days ago".
     */
    public static String getTimeSpan(Date date) {
        // Whole minutes, truncated: 119 seconds gives 1. A date in the future gives a negative
        // count, which falls into "just now".
        long minutes = (System.currentTimeMillis() - date.getTime()) / (60 * 1000);
        if (minutes < 1) {
            return "just now";
        }
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " min ago" : " mins ago");
        }
        // Worked case: 150 minutes gives 2 hours, so "2 hours ago"; 1500 minutes gives 25 hours,
        // which becomes 1 day, so "1 day ago".
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        long days = hours / 24;
        return days + (days == 1 ? " day ago" : " days ago");
    }

    /**
     * Shows a progress dialog with the message; a dialog already shown is closed first.
     */
    public static void ShowProgressDialog(Context context, String message) {
        // Closing the old dialog first means the static slot never loses track of a dialog that is
        // still on screen.
        HideDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // Back cannot cancel it; only HideDialog removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void HideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when nothing was showing, so the old dialog and its Context are no longer
        // held here.
        progressDialog = null;
    }

    public static boolean IsNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The loadable full-size form of a profile image URL: Facebook pictures are stored under the
     * "fb_url" scheme (already at type=large) and load over https; own uploads are full size.
     */
    public static String getHighResImage(String imageUrl) {
        // Every occurrence is replaced; a URL without the marker comes back unchanged.
        return imageUrl.replace("fb_url", "https");
    }

    public static Bitmap getImage(byte[] data) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; getImage can decode the result
        // back.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
