/*
 * Hands screen tests GoogleMap's package-private marker list and listeners, so a test can inspect
 * markers and fire the callbacks the app registered.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * For screen tests: the markers the Google Maps stand-in holds, and a person's taps and drags on
 * them, handed to the listeners the app set as the real map would.
 */
public final class MapTestAccess {

    private MapTestAccess() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.markers;
    }

    public static void clickInfoWindow(GoogleMap map, Marker marker) {
        // Throws NullPointerException when the map's info-window click listener field is null.
        map.infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Drags the marker to the place; the real map only lets draggable markers be dragged. */
    public static void drag(GoogleMap map, Marker marker, LatLng to) {
        if (!marker.isDraggable()) throw new AssertionError("marker can't be dragged");
        // Start, move, drag, end: the position is set before onMarkerDrag and onMarkerDragEnd, so
        // both see the new place.
        map.markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        map.markerDragListener.onMarkerDrag(marker);
        map.markerDragListener.onMarkerDragEnd(marker);
    }
}
