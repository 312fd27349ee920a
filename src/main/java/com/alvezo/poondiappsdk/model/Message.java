/*
 * Carries one chat message through an Intent. writeToParcel writes the ten fields in a fixed
 * order, and the Parcel constructor reads them back in that same order. CREATOR builds instances
 * from a parcel. Apart from the parcelling, the class is a plain bean whose full constructor sets
 * every field at once.
 */
package com.alvezo.poondiappsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One chat message of a thread. Parcelable because a new message reaches MessageActivity as the
 * "message" extra of a broadcast.
 */
public class Message implements Parcelable {

    /**
     * All ids are strings here, including messageId and fromId, which Inbox keeps as ints.
     */
    private String thread_id;
    private String messageId;
    private String fromId;
    private String fromName;
    private String toId;
    private String toName;
    private String msgMediaType;
    /**
     * The Date is shared, not copied, by the constructor, the getter and the setter.
     */
    private Date creationDate;
    private String message;
    private boolean fromMe;

    public Message() {
    }

    public Message(String thread_id, String messageId, String fromId, String fromName, String toId,
                   String toName, String msgMediaType, Date creationDate, String message, boolean fromMe) {
        this.thread_id = thread_id;
        this.messageId = messageId;
        this.fromId = fromId;
        this.fromName = fromName;
        this.toId = toId;
        this.toName = toName;
        this.msgMediaType = msgMediaType;
        this.creationDate = creationDate;
        this.message = message;
        this.fromMe = fromMe;
    }

    /**
     * Must read in exactly the order writeToParcel writes: seven strings, the date as a long, the
     * text, then fromMe as a byte. Adding or moving a field in one method without the other shifts
     * every later value.
     */
    protected Message(Parcel in) {
        thread_id = in.readString();
        messageId = in.readString();
        fromId = in.readString();
        fromName = in.readString();
        toId = in.readString();
        toName = in.readString();
        msgMediaType = in.readString();
        long time = in.readLong();
        // Undoes the -1 marker: a null creationDate goes out as -1 and comes back as null, while
        // any other value, such as 1000, comes back as new Date(1000).
        creationDate = time == -1 ? null : new Date(time);
        message = in.readString();
        // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
        fromMe = in.readByte() != 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            // Only allocates; every slot starts null.
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thread_id);
        dest.writeString(messageId);
        dest.writeString(fromId);
        dest.writeString(fromName);
        dest.writeString(toId);
        dest.writeString(toName);
        dest.writeString(msgMediaType);
        // -1 stands for a missing date.
        dest.writeLong(creationDate == null ? -1 : creationDate.getTime());
        dest.writeString(message);
        dest.writeByte((byte) (fromMe ? 1 : 0));
    }

    public String getThread_id() {
        return thread_id;
    }

    public void setThread_id(String thread_id) {
        this.thread_id = thread_id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getMsgMediaType() {
        return msgMediaType;
    }

    public void setMsgMediaType(String msgMediaType) {
        this.msgMediaType = msgMediaType;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }
}
