// Stand-in for Google Play services' LocationServices: the fused location and settings APIs, both
// handing on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationServices {

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();
}
