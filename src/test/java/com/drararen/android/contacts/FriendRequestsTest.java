/*
 * Checks the friend-request screen end to end: two users send requests to a third, the dashboard's
 * banner leads to the screen, one request is accepted and the other rejected. The dashboard is
 * paused and stopped while the screen runs, then restarted so its contacts page can be checked.
 * Each answer is checked on the screen through its list and toasts, in the local database, and on
 * the backend through ContactsController.canFriendRequest.
 */
package com.drararen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.ContactsController;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        // the banner's endless fade loop would otherwise run inside every looper idle
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void tearDown() {
        ShadowView.setUseRealViewAnimations(false);
        AppHost.stop(backend);
    }

    private static void click(ListView list, int row, int button) {
        // Builds a fresh row view through the adapter instead of taking the one on screen, so the
        // button can be clicked whether or not the list has laid out its rows; the row index
        // counts in the adapter's current data.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
    }

    @Test
    public void acceptMakesAContactRejectDropsAndTheScreenClosesWhenNoneAreLeft() throws Exception {
        User cara = AppHost.signIn("Cara", "cara@example.com", "female");
        User dan = AppHost.signIn("Dan", "dan@example.com", "male");
        User ann = AppHost.signIn("Ann", "ann@example.com", "female");
        // Two pending requests go to the same receiver, one from each sender, so the screen can be
        // emptied in two steps.
        for (User from : new User[]{cara, dan}) {
            AppHost.as(from);
            AppHost.call((c, l) -> new ContactsController(c, l).sendFriendRequest(ann.getUserId()));
        }
        AppHost.as(ann);

        ActivityController<UiDashboard> dashboard = Robolectric.buildActivity(UiDashboard.class).setup();
        final View banner = ContactsPageTest.contactsPage(dashboard.get()).findViewById(R.id.layout_friend_requests);
        AppHost.waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
        // The dashboard is paused and stopped, as it would be behind the new screen, and is
        // restarted at the end so its pages come back.
        dashboard.pause().stop();

        final FriendRequestsActivity activity = Robolectric.buildActivity(FriendRequestsActivity.class, next).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Both requests are listed, and row 0 is the one sent first in the loop above.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cara", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.person_name)).getText().toString());
        click(list, 0, R.id.iv_accept_request);
        // Accepting is answered asynchronously, so the test polls until the accepted row has left
        // the list.
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertTrue(ShadowToast.showedToast("You have added new friend"));
        DBHelper db = new DBHelper(activity);
        assertTrue(db.isContactAdded(cara.getUserId()));
        // Element 1 of canFriendRequest's answer, as returned through AppHost.call, names the
        // relation; after acceptance the backend reports the pair as contacts.
        assertEquals("contact", AppHost.call((c, l) -> new ContactsController(c, l).canFriendRequest(cara.getUserId()))[1]);

        // With the first row gone, row 0 is now the second request; rejecting this last one
        // empties the list, and the screen finishes itself.
        click(list, 0, R.id.iv_cancel_request);
        AppHost.waitUntil(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("You have rejected friend request"));
        assertFalse(db.isContactAdded(dan.getUserId()));
        assertTrue(db.getAllFriendRequest().isEmpty());
        // Element 0 is true once the rejected request is gone, so the rejected sender may send a
        // request again.
        assertTrue((Boolean) AppHost.call((c, l) -> new ContactsController(c, l).canFriendRequest(dan.getUserId()))[0]);

        dashboard.restart().start().resume();
        ListView contacts = (ListView) ContactsPageTest.contactsPage(dashboard.get()).findViewById(R.id.list);
        // Only the accepted sender appears among the contacts after the dashboard comes back, and
        // the banner fetched before the pause is now hidden.
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals("Cara", ((User) contacts.getAdapter().getItem(0)).getUserName());
        assertEquals(View.GONE, banner.getVisibility());
    }
}
