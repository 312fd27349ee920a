/*
 * Plain bean for one search result: identity and profile strings, gender, map coordinates and six
 * int privacy settings, each returned by its getter exactly as its setter stored it.
 */
package com.alvezo.poondiappsdk.model;

/**
 * A user found by the nearby search, with the coordinates the map shows the marker at.
 * Privacy values: 0 = everybody, 1 = contacts only, 2 = nobody.
 */
public class NearbyUser {

    private int userId;
    private String userName;
    private String profilePhoto;
    /**
     * male defaults to false, so a result whose gender was never set reads as not male.
     */
    private boolean male;
    /**
     * Both coordinates default to 0.0 until set, so an unset result sits at 0,0 on a map rather
     * than being absent.
     */
    private double lat;
    private double lng;
    /**
     * phone, activityStatus and location are plain strings that stay null until set; the getters
     * return them whatever the matching privacy setting holds.
     */
    private String phone;
    private String activityStatus;
    private String location;

    /**
     * Each privacy field reads 0 until set, which the scale above counts as everybody. The class
     * never checks that a value lies in 0 to 2, so a value of 5 is stored and returned as 5.
     */
    private int lastSeenPrivacy;
    private int profilePhotoPrivacy;
    private int activityStatusPrivacy;
    private int locationPrivacy;
    private int messagingPrivacy;
    private int momentsStuffPrivacy;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(String activityStatus) {
        this.activityStatus = activityStatus;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getLastSeenPrivacy() {
        return lastSeenPrivacy;
    }

    public void setLastSeenPrivacy(int lastSeenPrivacy) {
        this.lastSeenPrivacy = lastSeenPrivacy;
    }

    public int getProfilePhotoPrivacy() {
        return profilePhotoPrivacy;
    }

    public void setProfilePhotoPrivacy(int profilePhotoPrivacy) {
        this.profilePhotoPrivacy = profilePhotoPrivacy;
    }

    public int getActivityStatusPrivacy() {
        return activityStatusPrivacy;
    }

    public void setActivityStatusPrivacy(int activityStatusPrivacy) {
        this.activityStatusPrivacy = activityStatusPrivacy;
    }

    public int getLocationPrivacy() {
        return locationPrivacy;
    }

    public void setLocationPrivacy(int locationPrivacy) {
        this.locationPrivacy = locationPrivacy;
    }

    public int getMessagingPrivacy() {
        return messagingPrivacy;
    }

    public void setMessagingPrivacy(int messagingPrivacy) {
        this.messagingPrivacy = messagingPrivacy;
    }

    public int getMomentsStuffPrivacy() {
        return momentsStuffPrivacy;
    }

    public void setMomentsStuffPrivacy(int momentsStuffPrivacy) {
        this.momentsStuffPrivacy = momentsStuffPrivacy;
    }
}
