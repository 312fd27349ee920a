// Stand-in for Google Play services' FusedLocationProviderApi: the GPS and network providers of
// android.location.LocationManager, with updates delivered on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known location of the GPS and network providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        List<String> allProviders = locationManager.getAllProviders();
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (allProviders.contains(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    /**
     * Asks the GPS and network providers for updates at the request's interval; a provider that
     * is off delivers once it is switched on.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        LocationManager locationManager = getLocationManager(client);
        android.location.LocationListener providerListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, providerListener);
        List<String> allProviders = locationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (allProviders.contains(provider)) {
                // Only the interval is used, so priority and fastest interval have no effect here,
                // unlike the fused provider, which honours them.
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0,
                        providerListener, Looper.getMainLooper());
            }
        }
    }

    /**
     * Returns nothing, where the real API returns a PendingResult<Status>, and
     * requestLocationUpdates does the same.
     */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener providerListener = listeners.remove(listener);
        if (providerListener != null) {
            getLocationManager(client).removeUpdates(providerListener);
        }
    }
}
