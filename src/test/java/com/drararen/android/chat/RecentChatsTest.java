/*
 * Checks the recent chats page of UiDashboard. Threads are listed newest first, ten at a time,
 * with the next page fetched on scrolling to the end. They are deleted by long press both locally
 * and on the backend, and opened in MessageActivity by a tap. elevenThreads signs eleven friends
 * and Ann in and has Ann message each, giving one thread more than a page. recentChats opens the
 * dashboard on that page, and scrollToTheEnd keeps selecting the last row until the next page
 * arrives.
 */
package com.drararen.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.alvezo.poondiappsdk.controller.ChatController;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.User;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.MessageActivity;
import com.drararen.android.activity.UiDashboard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RecentChatsTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    private static Inbox row(ListView list, int position) {
        return (Inbox) list.getAdapter().getItem(position);
    }

    /** Ann's threads with eleven friends, one more than a page. */
    private static List<User> elevenThreads() throws Exception {
        List<User> friends = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            friends.add(AppHost.signIn("Friend" + i, "friend" + i + "@example.com", "male"));
        }
        AppHost.signIn("Ann", "ann@example.com", "female");
        for (User friend : friends) {
            AppHost.call((c, l) -> new ChatController(c, l).sendMessage("Hi " + friend.getUserName(), "" + friend.getUserId()));
            // dates have whole seconds: the first thread is older than the ten after it
            if (friend == friends.get(0)) Thread.sleep(1100);
        }
        return friends;
    }

    private static UiDashboard recentChats() {
        UiDashboard dashboard = Robolectric.buildActivity(UiDashboard.class).setup().get();
        ((ViewPager) dashboard.findViewById(R.id.container)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    /** To the end of the list, until the next page has come. */
    private static void scrollToTheEnd(ListView list, int count) throws Exception {
        AppHost.waitUntil(() -> {
            // Each round selects the last row again and moves the clock so the scroll is handled,
            // since the page request may still be running.
            list.setSelection(list.getAdapter().getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getAdapter().getCount() == count;
        });
    }

    @Test
    public void threadsNewestFirstPagedOnScrollDeletedOnLongPressOpenedOnTap() throws Exception {
        List<User> friends = elevenThreads();
        UiDashboard dashboard = recentChats();
        final ListView list = (ListView) dashboard.findViewById(R.id.list_chat_contacts);
        // At least one page of ten must arrive before the rows are read.
        AppHost.waitUntil(() -> list.getAdapter().getCount() >= 10);
        assertEquals("Friend11", row(list, 0).getFromName());
        assertEquals("Hi Friend11", row(list, 0).getMessage());

        // to the end of the list: the next page comes
        scrollToTheEnd(list, 11);
        assertEquals("Friend11", row(list, 0).getFromName());
        // Friend1, sent over a second earlier, is the oldest and comes last.
        assertEquals("Friend1", row(list, 10).getFromName());

        // a long press on the newest thread deletes it
        list.setSelection(0);
        // Lets the list lay out from the top so child 0 is the newest row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        String deleted = row(list, 0).getThreadId();
        list.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_inbox).performClick();
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("Friend10", row(list, 0).getFromName());
        DBHelper db = new DBHelper(dashboard);
        // The thread is gone from the local inbox, and refetching the first page from the backend
        // does not bring it back.
        assertFalse(db.isInboxAdded(deleted));
        AppHost.call((c, l) -> new ChatController(c, l).recentChat(0));
        assertFalse(db.isInboxAdded(deleted));

        // a tap opens the conversation
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(row(list, 1).getThreadId(), next.getStringExtra("thread_id"));
        assertEquals("" + friends.get(8).getUserId(), next.getStringExtra("from_id"));
        assertEquals("Friend9", next.getStringExtra("from_name"));
    }

    @Test
    public void aFirstPageCachedBeforeIsFollowedByTheNextOnScroll() throws Exception {
        elevenThreads();
        // Fetching the first page through the controller before the page opens fills the local
        // inbox, so the list shows ten rows without waiting.
        AppHost.call((c, l) -> new ChatController(c, l).recentChat(0));
        ListView list = (ListView) recentChats().findViewById(R.id.list_chat_contacts);
        assertEquals(10, list.getAdapter().getCount());
        scrollToTheEnd(list, 11);
        assertEquals("Friend1", row(list, 10).getFromName());
    }
}
