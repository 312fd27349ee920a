/*
 * Checks PlacesController. Without a stored location getPlaces fails with a message. After
 * updateLocation it lists places within the given radius, nearest first. updatePlace moves the
 * position used by later searches to the picked place, or fails on an unknown id.
 */
package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.model.Place;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacesControllerTest extends BackendTestSupport {

    private final PlacesController places = new PlacesController(context, listener);

    /**
     * Runs one search and returns the place list from the answer's first data item.
     */
    @SuppressWarnings("unchecked")
    private List<Place> placesWithin(int radius) throws Exception {
        places.getPlaces(radius);
        return (List<Place>) ok(ApiTask.GET_PLACES).data(0);
    }

    @Test
    public void placesNearMyLocationAndPickingOne() throws Exception {
        signUpAndLogin("Ann", "female");
        places.getPlaces(10);
        Answer unknown = await(ApiTask.GET_PLACES);
        assertFalse(unknown.status);
        assertEquals("Your location is not known yet", unknown.message);

        new UserController(context, listener).updateLocation("13.05", "80.2824");
        ok(ApiTask.UPDATE_LOCATION);
        // From 13.05, 80.2824, Marina Beach is at distance about 0 and Kapaleeshwarar Temple about
        // 2.2, both inside radius 5.
        List<Place> near = placesWithin(5);
        assertEquals(2, near.size());
        assertEquals("Marina Beach", near.get(0).getPlace());
        assertEquals(0, near.get(0).getDistance(), 0.01);
        assertEquals("Kapaleeshwarar Temple", near.get(1).getPlace());
        assertEquals(2.2, near.get(1).getDistance(), 0.2);
        assertTrue(fetch(near.get(0).getPlaceImg()).length > 0);

        // Picking p6 relocates the user, so the same radius now returns Cubbon Park and Lalbagh
        // instead.
        places.updatePlace("p6");
        ok(ApiTask.UPDATE_PLACE);
        near = placesWithin(5);
        assertEquals("Cubbon Park", near.get(0).getPlace());
        assertEquals("Lalbagh Botanical Garden", near.get(1).getPlace());

        places.updatePlace("nowhere");
        assertEquals("Unknown place", await(ApiTask.UPDATE_PLACE).message);
    }
}
