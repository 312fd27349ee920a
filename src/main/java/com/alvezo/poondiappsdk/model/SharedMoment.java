/*
 * Plain bean with no logic: ten fields describing the media, its creator and where it was shared.
 * Each is returned exactly as its setter stored it and stays null until set.
 */
package com.alvezo.poondiappsdk.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A picture or video ("image" or "video" media type) a user shared at a place. Serializable
 * because moments travel inside the Poondi and TrendingCity intent extras.
 */
public class SharedMoment implements Serializable {

    private String momentId;
    /**
     * mediaType is a free string; nothing here limits it to "image" or "video", so any value set
     * is returned unchanged.
     */
    private String mediaType;
    private String contentUrl;
    /**
     * The Date is stored by reference, so changing that object after setCreationDate also changes
     * the moment.
     */
    private Date creationDate;
    /**
     * creatorId is a string while User keeps userId as an int, so matching a moment to a User
     * needs a conversion.
     */
    private String creatorId;
    private String creatorName;
    private String creatorImageUrl;
    /**
     * cityName, placeName and placeId are set separately from any Poondi or TrendingCity holding
     * the moment; nothing here keeps them in step with that container.
     */
    private String cityName;
    private String placeName;
    private String placeId;

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorImageUrl() {
        return creatorImageUrl;
    }

    public void setCreatorImageUrl(String creatorImageUrl) {
        this.creatorImageUrl = creatorImageUrl;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }
}
