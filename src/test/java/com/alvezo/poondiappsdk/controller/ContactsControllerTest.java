package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.FriendRequest;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsControllerTest extends BackendTestSupport {

    private final ContactsController contacts = new ContactsController(context, listener);
    private final DBHelper db = new DBHelper(context);
    private final UserPreferences preferences = new UserPreferences(context);

    private FriendRequest loadTheOneRequest() throws Exception {
        contacts.loadFriendRequests();
        ok(ApiTask.LOAD_FRIEND_REQUESTS);
        assertTrue(preferences.isFriendRequestSynced());
        List<FriendRequest> requests = db.getAllFriendRequest();
        assertEquals(1, requests.size());
        return requests.get(0);
    }

    @Test
    public void anAcceptedRequestMakesContacts() throws Exception {
        User ann = signUpAndLogin("Ann", "female");
        User bob = signUpAndLogin("Bob", "male");

        useAs(ann);
        contacts.canFriendRequest(bob.getUserId());
        ok(ApiTask.CAN_FRIEND_REQUEST);
        contacts.sendFriendRequest(bob.getUserId());
        ok(ApiTask.SEND_FRIEND_REQUEST);
        contacts.canFriendRequest(bob.getUserId());
        Answer pending = await(ApiTask.CAN_FRIEND_REQUEST);
        assertFalse(pending.status);
        assertEquals("requested", pending.message);

        useAs(bob);
        FriendRequest request = loadTheOneRequest();
        assertEquals(ann.getUserId(), request.getUserId());
        assertEquals("Ann", request.getUserName());
        contacts.acceptFriendRequest(ann.getUserId(), request.getRequestId());
        ok(ApiTask.ACCEPT_FRIEND_REQUEST);
        assertTrue(db.getAllFriendRequest().isEmpty());
        List<User> stored = db.getAllContacts();
        assertEquals(1, stored.size());
        assertEquals(ann.getUserId(), stored.get(0).getUserId());
        assertEquals("Ann", stored.get(0).getUserName());
        assertFalse(stored.get(0).isMale());

        contacts.canFriendRequest(ann.getUserId());
        assertEquals("contact", await(ApiTask.CAN_FRIEND_REQUEST).message);

        db.deleteAllContacts();
        contacts.loadContacts();
        ok(ApiTask.LOAD_CONTACTS);
        assertTrue(preferences.isContactsSynced());
        assertEquals("Ann", db.getAllContacts().get(0).getUserName());
        useAs(ann);
        db.deleteAllContacts();
        contacts.loadContacts();
        ok(ApiTask.LOAD_CONTACTS);
        assertEquals(bob.getUserId(), db.getAllContacts().get(0).getUserId());
    }

    @Test
    public void aRejectedRequestIsGoneOnBothSides() throws Exception {
        User ann = signUpAndLogin("Ann", "female");
        User cy = signUpAndLogin("Cy", "male");
        contacts.sendFriendRequest(ann.getUserId());
        ok(ApiTask.SEND_FRIEND_REQUEST);

        useAs(ann);
        FriendRequest request = loadTheOneRequest();
        contacts.rejectFriendRequest(cy.getUserId(), request.getRequestId());
        assertEquals(request.getRequestId(), ok(ApiTask.REJECT_FRIEND_REQUEST).data(0));
        assertTrue(db.getAllFriendRequest().isEmpty());

        contacts.acceptFriendRequest(cy.getUserId(), request.getRequestId());
        Answer stale = await(ApiTask.ACCEPT_FRIEND_REQUEST);
        assertFalse(stale.status);
        assertEquals("This friend request no longer exists", stale.message);
        assertTrue(db.getAllContacts().isEmpty());
        contacts.canFriendRequest(cy.getUserId());
        ok(ApiTask.CAN_FRIEND_REQUEST);
    }

    @Test
    public void facebookSyncAddsTheFriendsWhoUseTheApp() throws Exception {
        User ann = signUpAndLogin("Ann", "female");
        new UserController(context, listener).updateFBID("fb-ann");
        ok(ApiTask.UPDATE_FBID);
        signUpAndLogin("Bob", "male");
        db.insertFBFriend("Ann", "fb-ann");
        db.insertFBFriend("Not here", "fb-none");

        contacts.syncFbContacts();
        ok(ApiTask.SYNC_FB_CONTACTS);
        assertTrue(preferences.isFbContactsSynced());
        List<User> stored = db.getAllContacts();
        assertEquals(1, stored.size());
        assertEquals(ann.getUserId(), stored.get(0).getUserId());

        // Phone contacts are not synced yet: the call does nothing
        contacts.syncPhoneContacts();
        assertTrue(noAnswers());
    }
}
