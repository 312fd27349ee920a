/*
 * Plain bean pairing the request's own id with the sender's id, name and picture URL.
 */
package com.alvezo.poondiappsdk.model;

/**
 * A friend request received from another user.
 */
public class FriendRequest {

    /**
     * Both int ids read 0 until set, so 0 can't be told apart from an unset id.
     */
    private int requestId;
    private int userId;
    private String userName;
    private String profileImageUrl;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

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

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
