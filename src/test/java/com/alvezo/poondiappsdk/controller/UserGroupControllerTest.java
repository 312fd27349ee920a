/*
 * Checks UserGroupController.findPoondi, which gathers nearby places with the users and moments
 * posted there. It returns them in the answer, stores them through DBHelper and sends a broadcast
 * with UPDATE_POONDI_ACTION. getPlaceImage is checked to return JSON text whose data field is an
 * image URL the test server serves.
 */
package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Poondi;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGroupControllerTest extends BackendTestSupport {

    private final UserGroupController group = new UserGroupController(context, listener);
    private final DBHelper db = new DBHelper(context);

    /**
     * Scans the broadcast intents Robolectric has recorded on the application for one carrying the
     * poondi update action.
     */
    private boolean poondiBroadcastSent() {
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if (UserGroupController.UPDATE_POONDI_ACTION.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void placesNearMeWithThePeopleWhoPostedThere() throws Exception {
        signUpAndLogin("Ann", "female");
        uploadImageMoment("p1");
        String latest = uploadImageMoment("p1");
        User bob = signUpAndLogin("Bob", "male");
        uploadImageMoment("p1");
        // Bob then moves to p2, Kapaleeshwarar Temple. That place is first with count 0, and
        // Marina Beach is about 2260 away.
        new PlacesController(context, listener).updatePlace("p2");
        ok(ApiTask.UPDATE_PLACE);

        group.findPoondi();
        List<Poondi> found = (List<Poondi>) ok(ApiTask.FIND_POONDI).data(0);
        assertEquals(7, found.size());
        assertEquals("Kapaleeshwarar Temple", found.get(0).getPlace());
        assertEquals(0, found.get(0).getCount());
        // Marina's count is its two posting users, one boy and one girl, with Bob listed first;
        // its moment at index 1 is Ann's later upload.
        Poondi marina = found.get(1);
        assertEquals("Marina Beach", marina.getPlace());
        assertEquals(2, marina.getCount());
        assertEquals(1, marina.getNumOfBoys());
        assertEquals(1, marina.getNumOfGirls());
        assertEquals(2260, marina.getDistance(), 100);
        assertEquals(bob.getUserId(), marina.getUserList().get(0).getUserId());
        assertEquals(latest, marina.getMomentList().get(1).getContentUrl());
        assertEquals("Ann", marina.getMomentList().get(1).getCreatorName());
        assertTrue(poondiBroadcastSent());

        // The same seven places are written to the local database, with Marina's two users stored
        // alongside.
        List<Poondi> stored = db.getAllPoondi();
        assertEquals(7, stored.size());
        assertEquals(2, stored.get(1).getUserList().size());
        assertEquals(2, db.getMomentsForPlace("p1").size());

        // With arguments 3 and 1 the answer narrows to the temple alone.
        group.findPoondi(3, 1);
        found = (List<Poondi>) ok(ApiTask.FIND_POONDI).data(0);
        assertEquals(1, found.size());
        assertEquals("Kapaleeshwarar Temple", found.get(0).getPlace());
    }

    @Test
    public void placeImage() throws Exception {
        group.getPlaceImage("p5");
        String answer = (String) ok(ApiTask.PLACE_IMAGE).data(0);
        // The answer is raw JSON text, so the URL is read from its data field.
        String imageUrl = new JSONObject(answer).getString("data");
        assertTrue(imageUrl, imageUrl.startsWith(server.getUrl()) && imageUrl.endsWith("poondi_reservoir.png"));
        assertTrue(fetch(imageUrl).length > 0);
    }
}
