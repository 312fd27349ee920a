/*
 * Plain bean: the city's name, image URL, moment count, a myCity flag and a list of moments, each
 * returned exactly as set.
 */
package com.alvezo.poondiappsdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A city with many shared moments, shown on the home page. Serializable because it is passed to
 * ViewMomentsActivity as the "city" extra. The moment list starts empty, never null.
 */
public class TrendingCity implements Serializable {

    private String name;
    private String imageUrl;
    /**
     * momentsCount is stored separately and not derived from momentList, so the two can differ,
     * for example a count of 40 alongside a list of 10.
     */
    private int momentsCount;
    private boolean myCity;
    /**
     * getMomentList returns this live list and setMomentList stores the caller's list itself, so a
     * change on either side shows up on the other.
     */
    private List<SharedMoment> momentList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getMomentsCount() {
        return momentsCount;
    }

    public void setMomentsCount(int momentsCount) {
        this.momentsCount = momentsCount;
    }

    public boolean isMyCity() {
        return myCity;
    }

    public void setMyCity(boolean myCity) {
        this.myCity = myCity;
    }

    public List<SharedMoment> getMomentList() {
        return momentList;
    }

    public void setMomentList(List<SharedMoment> momentList) {
        this.momentList = momentList;
    }
}
