/*
 * Plain bean for a listed place: id, name, image URL and distance, each returned exactly as set.
 */
package com.alvezo.poondiappsdk.model;

/**
 * A place near the user as listed by PlacesActivity, where a moment can be shared or the user's
 * location set.
 */
public class Place {

    private String placeId;
    private String place;
    private String placeImg;
    /**
     * distance is a float that defaults to 0 until set, in whatever unit the caller supplies; the
     * class does no conversion or rounding.
     */
    private float distance;

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getPlaceImg() {
        return placeImg;
    }

    public void setPlaceImg(String placeImg) {
        this.placeImg = placeImg;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
