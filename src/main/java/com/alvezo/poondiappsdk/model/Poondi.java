/*
 * Plain bean for one place result: identifiers and counts as simple fields, plus two lists of
 * model beans that are themselves Serializable, so the whole graph can be written as one extra.
 */
package com.alvezo.poondiappsdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A place near the user with the people there and the moments shared there. Serializable because
 * it is passed to ViewMomentsActivity as the "poondi" extra. The user and moment lists start
 * empty, never null.
 */
public class Poondi implements Serializable {

    private String placeId;
    private String place;
    private String placeImg;
    private String city;
    private float distance;
    /**
     * count, numOfBoys and numOfGirls are set independently; nothing here keeps count equal to
     * their sum or to the size of userList.
     */
    private int count;
    private int numOfBoys;
    private int numOfGirls;
    /**
     * Initialised here so a fresh instance returns an empty list rather than null; the getters
     * return the live list, so adding to it changes this object.
     */
    private List<User> userList = new ArrayList<>();
    private List<SharedMoment> momentList = new ArrayList<>();

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /**
     * The place's name, as set by setPlaceName.
     */
    public String getPlace() {
        return place;
    }

    public void setPlaceName(String place) {
        this.place = place;
    }

    public String getPlaceImg() {
        return placeImg;
    }

    public void setPlaceImg(String placeImg) {
        this.placeImg = placeImg;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getNumOfBoys() {
        return numOfBoys;
    }

    public void setNumOfBoys(int numOfBoys) {
        this.numOfBoys = numOfBoys;
    }

    public int getNumOfGirls() {
        return numOfGirls;
    }

    public void setNumOfGirls(int numOfGirls) {
        this.numOfGirls = numOfGirls;
    }

    public List<User> getUserList() {
        return userList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes show up here.
     */
    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    public List<SharedMoment> getMomentList() {
        return momentList;
    }

    public void setMomentList(List<SharedMoment> momentList) {
        this.momentList = momentList;
    }
}
