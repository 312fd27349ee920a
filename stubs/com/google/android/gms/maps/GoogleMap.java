/*
 * Stand-in for Google Play services' GoogleMap: draws nothing; it keeps its markers, camera
 * position, my-location switch and listeners in package-visible fields.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    final List<Marker> markers = new ArrayList<Marker>();
    CameraPosition cameraPosition;
    boolean myLocationEnabled;
    OnMarkerDragListener markerDragListener;
    OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps to the position at once; GoogleMap moves the camera there gradually.
        cameraPosition = update.cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only records the flag; GoogleMap throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
