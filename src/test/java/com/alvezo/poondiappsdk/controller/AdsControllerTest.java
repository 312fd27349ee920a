package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.model.Ad;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsControllerTest extends BackendTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void allTheSeedAdsInOrder() throws Exception {
        signUpAndLogin("Ann", "female");
        new AdsController(context, listener).loadAds();
        List<Ad> ads = (List<Ad>) ok(ApiTask.LOAD_ADS).data(0);
        assertEquals(4, ads.size());
        Ad coffee = ads.get(0);
        assertEquals("1", coffee.getAdId());
        assertEquals("Filter coffee, two for one", coffee.getTitle());
        assertEquals("https://www.example.com/coffee", coffee.getAdUrl());
        assertTrue(fetch(coffee.getImageUrl()).length > 0);
        assertEquals("4", ads.get(3).getAdId());
        assertEquals("New phones in store", ads.get(3).getTitle());
    }
}
