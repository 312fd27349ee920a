/*
 * Follows one conversation in MessageActivity against the backend server. It covers sending,
 * deleting by long press, the friend's status line, the privacy notice, reopening from a thread,
 * switching to another friend, and reloading from the backend once the local cache is emptied.
 * Small helpers read the chat list and title fields, send a message and wait for its row, delete a
 * row through its dialog, and advance the looper clock to the next status update. Users are
 * swapped with AppHost.as, so calls run as whoever is stored, and Ann must be stored again before
 * her screen polls.
 */
package com.drararen.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.ChatController;
import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.services.StatusService;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.MessageActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    private static ListView list(MessageActivity activity) {
        return (ListView) activity.findViewById(R.id.chat_list);
    }

    private static Message message(MessageActivity activity, int position) {
        return (Message) list(activity).getAdapter().getItem(position);
    }

    private static String title(MessageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void send(MessageActivity activity, String text) throws Exception {
        // New messages come at the end, so the row at the old count is the one just sent.
        int count = list(activity).getAdapter().getCount();
        ((EditText) activity.findViewById(R.id.chat_textbox)).setText(text);
        activity.findViewById(R.id.chat_button).performClick();
        AppHost.waitUntil(() -> list(activity).getAdapter().getCount() == count + 1);
        assertEquals(text, message(activity, count).getMessage());
    }

    /** Long press: the dialog shows the sender; delete. */
    private static void delete(MessageActivity activity, int position, String sender) throws Exception {
        int count = list(activity).getAdapter().getCount();
        // Lets the list lay out its rows so the child for the position exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Children are only the visible rows, so the adapter position is shifted by the first
        // visible one.
        list(activity).getChildAt(position - list(activity).getFirstVisiblePosition()).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(sender, ((TextView) dialog.findViewById(R.id.tv_message_sender)).getText().toString());
        dialog.findViewById(R.id.tv_delete_message).performClick();
        AppHost.waitUntil(() -> list(activity).getAdapter().getCount() == count - 1);
    }

    /** Lets the next status update (every 4 s) come. */
    private static void waitForStatus(MessageActivity activity, String status) throws Exception {
        // Moves the looper clock past one update interval so the next status request is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // An empty status means the line is cleared. Otherwise the text only has to begin with it,
        // as "Last seen" followed by more.
        AppHost.waitUntil(() -> status.isEmpty() ? title(activity, R.id.tv_friend_status).isEmpty()
                : title(activity, R.id.tv_friend_status).startsWith(status));
    }

    private static Intent conversation(User friend, String threadId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
        // The user id goes as a string extra.
        intent.putExtra("from_id", "" + friend.getUserId());
        intent.putExtra("from_name", friend.getUserName());
        // Without a thread id the conversation has none yet, and the test's first send makes it.
        if (threadId != null) intent.putExtra("thread_id", threadId);
        return intent;
    }

    @Test
    public void sendDeleteLoadOnlineStateAndPrivacy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User bob = AppHost.signIn("Bob", "bob@example.com", "male");
        User cy = AppHost.signIn("Cy", "cy@example.com", "male");
        // Ann signs in last, so she is the stored user for the screens.
        User ann = AppHost.signIn("Ann", "ann@example.com", "female");
        DBHelper db = new DBHelper(app);
        // Bob's profile, as ProfileActivity keeps it before opening the conversation: messages from contacts only
        bob.setMessagingPrivacy(1);
        // Privacy 1 stored with Bob is what makes the screen show its privacy notice.
        db.insertUser(bob);

        // the first message to Bob makes the thread and its inbox row
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, conversation(bob, null)).setup();
        MessageActivity activity = controller.get();
        assertEquals("Bob", title(activity, R.id.message_layout_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_message_privacy).getVisibility());
        // No status service runs as Bob yet, so he shows as last seen.
        waitForStatus(activity, "Last seen");
        send(activity, "Hi Bob");
        // The inbox row is keyed by the other party, Bob, and holds the latest message.
        Inbox inbox = db.getAllInbox().get(0);
        assertEquals(bob.getUserId(), inbox.getFromId());
        assertEquals("Hi Bob", inbox.getMessage());
        send(activity, "Are you there?");
        assertEquals("Are you there?", db.getAllInbox().get(0).getMessage());
        // Ann sent the first message, so the dialog names her; the older row goes and the newer
        // one moves to 0.
        delete(activity, 0, "Ann");
        assertEquals("Are you there?", message(activity, 0).getMessage());

        // StatusService runs while the conversation is paused; it keeps Bob online too
        controller.pause();
        // Pausing starts StatusService and resuming stops it.
        assertEquals(StatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.resume();
        assertEquals(StatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AppHost.as(bob);
        // Created while Bob is the stored user, the service marks Bob online. Ann is stored again
        // so the screen polls as her.
        ServiceController<StatusService> service = Robolectric.buildService(StatusService.class).create();
        AppHost.as(ann);
        waitForStatus(activity, "Online");
        service.destroy();
        // With the stored user's last-seen privacy set to 2, the status line empties.
        new PrivacyPreferences(app).setPrivacy(PrivacyPreferences.Privacy.LAST_SEEN, 2);
        waitForStatus(activity, "");
        controller.pause().stop().destroy();

        // reopened from the thread, the messages are kept
        controller = Robolectric.buildActivity(MessageActivity.class, conversation(bob, inbox.getThreadId())).setup();
        // One message is kept, because the deleted first one is gone.
        assertEquals(1, list(controller.get()).getAdapter().getCount());
        // a conversation with somebody else opened over it shows none of them
        controller.newIntent(conversation(cy, null));
        assertEquals("Cy", title(controller.get(), R.id.message_layout_title));
        assertEquals(0, list(controller.get()).getAdapter().getCount());
        controller.pause().stop().destroy();

        // Bob answers; with the cache emptied, the thread loads from the backend without the deleted message
        AppHost.as(bob);
        AppHost.call((c, l) -> new ChatController(c, l).sendMessage("Yes!", "" + ann.getUserId()));
        AppHost.as(ann);
        // Emptying the local messages forces the reopened thread to load from the backend.
        db.deleteAllMessages();
        controller = Robolectric.buildActivity(MessageActivity.class, conversation(bob, inbox.getThreadId())).setup();
        MessageActivity loaded = controller.get();
        activity = loaded;
        // The lambda uses loaded, a fixed local, because activity is reassigned.
        AppHost.waitUntil(() -> list(loaded).getAdapter().getCount() == 2);
        // The deleted "Hi Bob" is absent, so the earlier delete reached the backend.
        assertEquals("Are you there?", message(activity, 0).getMessage());
        assertTrue(message(activity, 0).isFromMe());
        assertEquals("Yes!", message(activity, 1).getMessage());
        assertFalse(message(activity, 1).isFromMe());
        assertEquals(2, db.getMessagesForThread(inbox.getThreadId()).size());
        delete(activity, 0, "Ann");
        send(activity, "Good");
        assertEquals("Good", db.getAllInbox().get(0).getMessage());
        // After row 0 is deleted, the list is "Yes!" then "Good", so row 1 is Ann's "Good" and the
        // last row left is Bob's.
        delete(activity, 1, "Ann");
        delete(activity, 0, "Bob");
        // With every message of the thread deleted, the inbox row goes too.
        assertTrue(db.getAllInbox().isEmpty());
        controller.pause().stop().destroy();
    }
}
