/*
 * Checks how MomentsController groups uploaded image moments into trending cities. Two users post
 * from three places, and Bob then picks a place in another city. The loaded list is then expected
 * to order the cities, count their moments and mark the caller's own city. One moment's fields are
 * read back, and stopping the server at the end shows the task answering a failure.
 */
package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.TrendingCity;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MomentsControllerTest extends BackendTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void trendingCitiesFromTheMoments() throws Exception {
        User ann = signUpAndLogin("Ann", "female");
        uploadImageMoment("p6");
        String marina = uploadImageMoment("p1");
        signUpAndLogin("Bob", "male");
        String temple = uploadImageMoment("p2");
        // Bob, the user logged in last, moves to p6, where Ann posted first, so the second city
        // becomes his and Chennai does not.
        new PlacesController(context, listener).updatePlace("p6");
        ok(ApiTask.UPDATE_PLACE);

        new MomentsController(context, listener).loadTrendingCities();
        List<TrendingCity> cities = (List<TrendingCity>) ok(ApiTask.LOAD_TRENDING_CITIES).data(0);
        assertEquals(2, cities.size());
        TrendingCity chennai = cities.get(0);
        assertEquals("Chennai", chennai.getName());
        assertEquals(2, chennai.getMomentsCount());
        // Chennai's image is its newest moment, the temple upload, and its list runs newest first,
        // so index 1 is Ann's marina moment.
        assertEquals(temple, chennai.getImageUrl());
        assertFalse(chennai.isMyCity());
        assertTrue(cities.get(1).isMyCity());

        SharedMoment older = chennai.getMomentList().get(1);
        assertEquals(marina, older.getContentUrl());
        assertEquals("Ann", older.getCreatorName());
        assertEquals(String.valueOf(ann.getUserId()), older.getCreatorId());
        assertEquals("Marina Beach", older.getPlaceName());
        assertEquals("p1", older.getPlaceId());
        assertEquals("image", older.getMediaType());
        assertTrue(older.getCreationDate() != null);

        server.stop();
        new MomentsController(context, listener).loadTrendingCities();
        assertFalse(await(ApiTask.LOAD_TRENDING_CITIES).status);
    }
}
