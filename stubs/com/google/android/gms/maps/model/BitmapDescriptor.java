/*
 * Stand-in for Google Play services' BitmapDescriptor: a marker's icon, here only the hue of the
 * default pin.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
