/*
 * Calls must go initializeClient, then startClient, then stopClient. initializeClient builds the
 * client and request, and startClient begins connecting. Once connected, onConnected reads the
 * last known location and subscribes this object to updates. Each update then replaces
 * currentLocation and is passed on. stopClient unsubscribes only while connected, then
 * disconnects.
 */
package com.alvezo.poondiappsdk.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Location updates for the SDK's users: connects a GoogleApiClient, then keeps the newest
 * location and hands each update to the SdkLocationListener on the main thread.
 */
public class LocationClient implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Updates are asked for about every 30000 ms but may arrive as often as every 5000 ms when
     * other requests on the device produce them sooner.
     */
    private static final long UPDATE_INTERVAL = 30 * 1000;
    private static final long FASTEST_UPDATE_INTERVAL = 5 * 1000;

    private Context context;
    private SdkLocationListener listener;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private Location currentLocation;

    public LocationClient(Context context, SdkLocationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void initializeClient() {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .build();
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL);
    }

    /**
     * Returns before connecting finishes; a location becomes available only after onConnected.
     */
    public void startClient() {
        googleApiClient.connect();
    }

    public void stopClient() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
    }

    /**
     * The newest location known, or null before the first one.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // May be null when the device has no last fix, so getCurrentLocation can still return null
        // after connecting; the listener is not told about this value, only about later updates.
        currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        listener.onLocationUpdate(true, "Location updated", location);
    }
}
