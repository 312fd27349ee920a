/*
 * Plain bean with no logic: each getter returns exactly what its setter stored, and all four
 * strings stay null until set.
 */
package com.alvezo.poondiappsdk.model;

import java.io.Serializable;

/**
 * An advertisement shown on the home page. Serializable because it is passed to AdActivity as the
 * "selected_ad" extra.
 */
public class Ad implements Serializable {

    /**
     * No serialVersionUID is declared, so adding, removing or retyping a field changes the
     * computed one, and an instance serialized with the old shape no longer deserializes.
     */
    private String adId;
    private String title;
    private String imageUrl;
    private String adUrl;

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }
}
