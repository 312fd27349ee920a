/*
 * Checks StatusController between two logged-in users. Asking about a user who has not called
 * makeMeActive fails and carries her last-seen date; once she has, the same question answers
 * "online".
 */
package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;
import com.alvezo.poondiappsdk.utils.Utils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusControllerTest extends BackendTestSupport {

    private final StatusController status = new StatusController(context, listener);

    @Test
    public void aFriendIsOnlineAfterMakeMeActiveElseLastSeenIsGiven() throws Exception {
        User ann = signUpAndLogin("Ann", "female");
        User bob = signUpAndLogin("Bob", "male");

        // Bob, logged in last, asks about Ann. The failed answer's first data item is her
        // last-seen time as text, expected within a minute of now because she logged in moments
        // ago.
        status.getOnlineStatus(String.valueOf(ann.getUserId()));
        Answer offline = await(ApiTask.GET_ONLINE_STATUS);
        assertFalse(offline.status);
        Date lastSeen = Utils.getDate((String) offline.data(0));
        assertTrue(Math.abs(lastSeen.getTime() - System.currentTimeMillis()) < 60000);

        useAs(ann);
        status.makeMeActive();
        ok(ApiTask.MAKE_ME_ACTIVE);

        useAs(bob);
        status.getOnlineStatus(String.valueOf(ann.getUserId()));
        assertEquals("online", ok(ApiTask.GET_ONLINE_STATUS).message);
    }
}
