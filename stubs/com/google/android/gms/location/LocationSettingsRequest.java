// Stand-in for Google Play services' LocationSettingsRequest: the stand-in settings check only asks
// whether a location provider is on, so the request carries nothing.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {

        /**
         * Ignores the request, unlike Play services, whose builder keeps it for the settings
         * check.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
