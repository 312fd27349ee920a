// Stand-in for Google Play services' LocationSettingsStates: PoondiMapFragment fetches it from a
// LocationSettingsResult but reads nothing from it, so it carries nothing.
package com.google.android.gms.location;

/**
 * Empty here; the Play services class reports whether each location setting is usable.
 */
public class LocationSettingsStates {
}
