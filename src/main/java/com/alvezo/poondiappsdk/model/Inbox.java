/*
 * Plain bean: every getter returns what its setter stored, with no copying or checks.
 */
package com.alvezo.poondiappsdk.model;

import java.util.Date;

/**
 * One chat thread in the recent chats list: the other user and the latest message.
 */
public class Inbox {

    /**
     * threadId is a string while messageId and fromId are ints; Message keeps all of these as
     * strings, so moving values between the two needs parsing.
     */
    private String threadId;
    private int messageId;
    private int fromId;
    private String fromName;
    private String profileImage;
    /**
     * The Date is stored by reference, so changing the object passed to setDate or returned by
     * getDate also changes this entry.
     */
    private Date date;
    private String message;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
