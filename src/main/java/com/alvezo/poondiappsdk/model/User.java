/*
 * Plain bean with no logic: identity, contact and profile strings, two flags and six int privacy
 * settings. Each is returned by its getter exactly as its setter stored it.
 */
package com.alvezo.poondiappsdk.model;

import java.io.Serializable;

/**
 * A user of the app: the signed-in user kept in UserPreferences, contacts, and the people at a
 * place. Serializable because it travels inside a Poondi intent extra.
 * Privacy values: 0 = everybody, 1 = contacts only, 2 = nobody.
 */
public class User implements Serializable {

    /**
     * userId reads 0 until set, so 0 can't be told apart from a missing id. No serialVersionUID is
     * declared, so adding, removing or retyping any field changes the computed one, and older
     * serialized instances stop deserializing.
     */
    private int userId;
    private String userName;
    /**
     * Field names mix snake_case and camelCase, and the accessors follow each field's name, as in
     * getEmail_address.
     */
    private String email_address;
    private String phone;
    private String profile_image;
    /**
     * location and activityStatus are returned whatever locationPrivacy and activityStatusPrivacy
     * hold; this class applies no privacy setting itself.
     */
    private String location;
    private String activityStatus;
    /**
     * fbId and fbUser are set separately; nothing keeps fbUser true exactly when fbId is non-null.
     */
    private String fbId;
    private boolean fbUser;
    /**
     * male defaults to false, so an unset gender reads as not male.
     */
    private boolean male;

    /**
     * Each privacy field reads 0, the most open value on the scale above, until set. No setter
     * checks the 0 to 2 range, so a value of 3 is stored and returned as 3.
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

    public String getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(String activityStatus) {
        this.activityStatus = activityStatus;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public boolean isFbUser() {
        return fbUser;
    }

    public void setFbUser(boolean fbUser) {
        this.fbUser = fbUser;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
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
