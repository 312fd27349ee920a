/*
 * Checks that NearByController finds other users around a fixed point and honours the gender,
 * people and login-time filters saved in SearchPreferences. Users are placed with
 * UserController.updateLocation. Each search writes its result to the local DBHelper table, which
 * found reads back. A friend request accepted between two users makes Max a contact. The last-seen
 * time kept by the test backend is shifted by reflection to exercise the login window.
 */
package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.NearbyUser;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NearByControllerTest extends BackendTestSupport {

    /**
     * All three share the inherited context, so the filters saved through search are the ones
     * findNearBy is expected to apply, and db reads the rows it stored.
     */
    private final NearByController nearBy = new NearByController(context, listener);
    private final SearchPreferences search = new SearchPreferences(context);
    private final DBHelper db = new DBHelper(context);

    /**
     * Logs a new user in and stores the given position for them; that user stays logged in, so
     * later searches run as the last one placed.
     */
    private User userAt(String name, String gender, String lat, String lng) throws Exception {
        User user = signUpAndLogin(name, gender);
        new UserController(context, listener).updateLocation(lat, lng);
        ok(ApiTask.UPDATE_LOCATION);
        return user;
    }

    /** Names of the users found near Marina Beach with the filters saved in SearchPreferences. */
    private List<String> found(String gender, String people, int loginWithin) throws Exception {
        search.setGenderSearch(gender);
        search.setPeopleSearch(people);
        search.setLoginWithinIndex(loginWithin);
        search.savePrefs();
        // 13.05, 80.28 is where Me is placed, and the searching user is not expected in the list.
        // Far, at 12.97, 77.59, lies hundreds of kilometres away and never matches here.
        nearBy.findNearBy(13.05, 80.28);
        ok(ApiTask.FIND_NEAR_BY);
        List<String> names = new ArrayList<>();
        for (NearbyUser user : db.getAllNearbyUsers()) {
            names.add(user.getUserName());
        }
        return names;
    }

    // The stand-in keeps no clock of its own: move the user's last log in back in time
    @SuppressWarnings("unchecked")
    private void lastSeenHoursAgo(User user, int hours) throws Exception {
        // Reads the server's private users map, keyed by user id, then the kept record's seen
        // field. For two hours it becomes now minus 7,200,000 ms.
        Field users = BackendServer.class.getDeclaredField("users");
        users.setAccessible(true);
        Object kept = ((Map<Integer, Object>) users.get(server)).get(user.getUserId());
        Field seen = kept.getClass().getDeclaredField("seen");
        seen.setAccessible(true);
        seen.setLong(kept, System.currentTimeMillis() - hours * 3600 * 1000L);
    }

    @Test
    public void nearbyUsersWithTheGenderPeopleAndLoginFilters() throws Exception {
        User fay = userAt("Fay", "female", "13.06", "80.28");
        User max = userAt("Max", "male", "13.04", "80.27");
        userAt("Far", "female", "12.97", "77.59");
        User me = userAt("Me", "male", "13.05", "80.28");

        assertEquals(List.of("Fay", "Max"), found(SearchPreferences.GENDER_ANY, SearchPreferences.PEOPLE_EVERYBODY, 4));
        NearbyUser stored = db.getAllNearbyUsers().get(0);
        assertEquals(fay.getUserId(), stored.getUserId());
        assertFalse(stored.isMale());
        assertEquals(13.06, stored.getLat(), 1e-9);
        assertEquals("5553", stored.getPhone());

        assertEquals(List.of("Max"), found(SearchPreferences.GENDER_BOYS, SearchPreferences.PEOPLE_EVERYBODY, 4));
        assertEquals(List.of("Fay"), found(SearchPreferences.GENDER_GIRLS, SearchPreferences.PEOPLE_EVERYBODY, 4));

        ContactsController contacts = new ContactsController(context, listener);
        // Me sends Max a request. Max loads it into the local table and accepts it with the stored
        // request id, and then Me is the current user again.
        contacts.sendFriendRequest(max.getUserId());
        ok(ApiTask.SEND_FRIEND_REQUEST);
        useAs(max);
        contacts.loadFriendRequests();
        ok(ApiTask.LOAD_FRIEND_REQUESTS);
        contacts.acceptFriendRequest(me.getUserId(), db.getAllFriendRequest().get(0).getRequestId());
        ok(ApiTask.ACCEPT_FRIEND_REQUEST);
        useAs(me);
        assertEquals(List.of("Max"), found(SearchPreferences.GENDER_ANY, SearchPreferences.PEOPLE_CONTACTS, 4));

        // With Max last seen two hours ago, login index 1 leaves him out while index 2 still finds
        // him. So index 1 covers less than two hours and index 2 at least two.
        lastSeenHoursAgo(max, 2);
        assertEquals(List.of("Fay"), found(SearchPreferences.GENDER_ANY, SearchPreferences.PEOPLE_EVERYBODY, 1));
        assertTrue(found(SearchPreferences.GENDER_ANY, SearchPreferences.PEOPLE_EVERYBODY, 2).contains("Max"));
    }
}
