/*
 * Callback for a location result: success flag, message and the location.
 */
package com.alvezo.poondiappsdk.utils;

import android.location.Location;

public interface SdkLocationListener {

    void onLocationUpdate(boolean status, String message, Location location);
}
