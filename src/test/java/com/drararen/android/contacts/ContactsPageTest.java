/*
 * Checks that the contacts page, opened on an empty local cache, loads accepted contacts and
 * pending friend requests from the backend, shows the pending count on a banner, and opens the
 * friend-request screen when the banner is tapped. Each test starts the backend through AppHost in
 * setUp and stops it in tearDown. All data is built with ContactsController calls made as
 * different signed-in users before the dashboard is created.
 */
package com.drararen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.ContactsController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.User;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.FriendRequestsActivity;
import com.drararen.android.activity.UiDashboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsPageTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        // the banner's endless fade loop would otherwise run inside every looper idle
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void tearDown() {
        // The animation flag is static in Robolectric, so it is put back after every test to keep
        // it out of other tests.
        ShadowView.setUseRealViewAnimations(false);
        AppHost.stop(backend);
    }

    /** The contacts page of a dashboard, once loaded. */
    public static View contactsPage(UiDashboard dashboard) {
        // Looks up the fragment by the tag a FragmentPagerAdapter gives the page at position 1 of
        // the R.id.container pager; the fragment exists only once the activity has been set up, so
        // callers use this only after setup().
        return dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1").getView();
    }

    @Test
    public void contactsFromTheBackendWithTheFriendRequestBanner() throws Exception {
        User dan = AppHost.signIn("Dan", "dan@example.com", "male");
        User cara = AppHost.signIn("Cara", "cara@example.com", "female");
        User ann = AppHost.signIn("Ann", "ann@example.com", "female");
        // Dan becomes my contact on the backend; Cara's request stays pending
        AppHost.as(dan);
        // One request is sent, loaded into the receiver's local database, and accepted by reading
        // its id from the first cached row, so the sender ends up as a contact on the backend.
        AppHost.call((c, l) -> new ContactsController(c, l).sendFriendRequest(ann.getUserId()));
        AppHost.as(ann);
        AppHost.call((c, l) -> new ContactsController(c, l).loadFriendRequests());
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // get(0) relies on the single pending request loaded just above.
        int request = db.getAllFriendRequest().get(0).getRequestId();
        AppHost.call((c, l) -> new ContactsController(c, l).acceptFriendRequest(dan.getUserId(), request));
        AppHost.as(cara);
        AppHost.call((c, l) -> new ContactsController(c, l).sendFriendRequest(ann.getUserId()));
        // A fresh install of mine: nothing cached
        db.deleteAllAppData();
        UserPreferences preferences = new UserPreferences(RuntimeEnvironment.getApplication());
        // Deleting the app data and clearing this flag makes the page start unsynced, so the
        // assertion below shows that loading set both synced flags again.
        preferences.setIsFriendRequestSynced(false);
        AppHost.as(ann);

        final UiDashboard dashboard = Robolectric.buildActivity(UiDashboard.class).setup().get();
        final ListView list = (ListView) contactsPage(dashboard).findViewById(R.id.list);
        final View banner = contactsPage(dashboard).findViewById(R.id.layout_friend_requests);
        // Both lists load asynchronously, so the test polls until the one accepted contact is
        // listed and the remaining pending request has made the banner visible.
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 1 && banner.getVisibility() == View.VISIBLE);
        assertEquals("Dan", ((User) list.getAdapter().getItem(0)).getUserName());
        assertTrue(preferences.isContactsSynced() && preferences.isFriendRequestSynced());
        // The count is 1 because the accepted request no longer counts, only the one still
        // pending.
        assertEquals("1", ((TextView) contactsPage(dashboard).findViewById(R.id.tv_requests_counts)).getText().toString());

        banner.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FriendRequestsActivity.class.getName(), next.getComponent().getClassName());
    }
}
