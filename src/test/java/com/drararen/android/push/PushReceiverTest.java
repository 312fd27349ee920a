/*
 * Sends every push type the way the push service delivers it, as a broadcast with the C2DM receive
 * action, and sends registration with the C2DM registration action. Each test starts a backend
 * through AppHost. The push helper wraps a type and a JSON string into extras and idles the main
 * looper so the receiver finishes before anything is checked. Results are read from three places:
 * the DBHelper tables, the shadow NotificationManager, and screens built from a notification's
 * saved intent. The message test also keeps a conversation open to show that a second message goes
 * to it instead of to a notification.
 */
package com.drararen.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.FriendRequest;
import com.alvezo.poondiappsdk.model.User;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.FriendRequestsActivity;
import com.drararen.android.activity.MessageActivity;
import com.drararen.android.utils.GCMPrefrences;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import backend.BackendServer;

/** Each push type sent as the push service does: a broadcast to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * JSON tail shared by the accepted and updated payloads; it has no opening brace but has the
     * closing one, so callers prepend "{" with user_id and full_name, as in
     * "{\"user_id\":\"5\",\"full_name\":\"Bob\"," + PROFILE.
     */
    private static final String PROFILE = "\"gender\":\"female\",\"phone_number\":\"555\",\"location\":\"Chennai\","
            + "\"profile_image_url\":\"http://x/b.jpg\",\"activity_status\":\"Busy\",\"last_seen_privacy\":1,"
            + "\"profile_photo_privacy\":0,\"activity_status_privacy\":1,\"location_privacy\":2,"
            + "\"messaging_privacy\":2,\"moments_stuff_privacy\":0}";

    private BackendServer backend;
    private Application app;
    /**
     * Opens the same database the receiver writes to, so stored pushes can be read back directly.
     */
    private DBHelper db;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        db = new DBHelper(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    private void push(String type, String data) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", type).putExtra("data", data));
        // Without this idle the broadcast would still be queued when the test reads the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * id serves both as the message id and as the last minute digit of created_date, so it must be
     * one digit: id "12" would give "10:012:00".
     */
    private static String message(String from, String id, String text) {
        return "{\"user_id_from\":\"" + from + "\",\"user_id_to\":\"1\",\"full_name\":\"Bob\",\"user_name_to\":\"Ann\","
                + "\"created_date\":\"2024-05-01 10:0" + id + ":00\",\"sender_image_url\":\"\",\"message_id\":\"" + id
                + "\",\"thread_id\":\"t9\",\"message_title\":\"" + text + "\"}";
    }

    @Test
    public void registrationIdIsStoredAndSentForTheSignedInUser() throws Exception {
        AppHost.signIn("Ann", "ann@example.com", "female");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-42"));
        // The only sign that the id reached the backend is the UserController log line for a
        // register_device.php response containing "success":1.
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserController")) {
                    if (item.msg.startsWith("register_device.php? response") && item.msg.contains("\"success\":1")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The id must also be saved locally.
        assertEquals("reg-42", new GCMPrefrences(app).getRegistrationId());
    }

    @Test
    public void newMessageIsNotifiedThenReachesTheOpenConversation() throws Exception {
        User bob = AppHost.signIn("Bob", "bob@example.com", "male");
        AppHost.signIn("Ann", "ann@example.com", "female");
        String bobId = "" + bob.getUserId();

        push("message", message(bobId, "1", "Hi Ann"));
        assertEquals("Hi Ann", db.getMessagesForThread("t9").get(0).getMessage());
        assertEquals("Hi Ann", db.getAllInbox().get(0).getMessage());
        assertEquals(bob.getUserId(), db.getAllInbox().get(0).getFromId());
        // The message notification is keyed by the sender's user id.
        Notification notification = notifications.getNotification(bob.getUserId());
        assertNotNull(notification);

        // Builds the conversation from the notification's own intent, as a tap would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, open).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.chat_list);
        assertEquals(1, list.getAdapter().getCount());
        // Opening the conversation must cancel Bob's notification.
        assertNull(notifications.getNotification(bob.getUserId()));

        // A second push while the conversation is open must be added to the list with no
        // notification at all, and the inbox must show the newest text.
        push("message", message(bobId, "2", "Still there?"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, notifications.size());
        assertEquals(2, db.getMessagesForThread("t9").size());
        assertEquals("Still there?", db.getAllInbox().get(0).getMessage());
        // Ends the conversation's lifecycle before tearDown stops the backend.
        controller.pause().stop().destroy();
    }

    @Test
    public void friendRequestIsStoredAndItsNotificationOpensTheRequests() {
        // No one is signed in here; the request payload alone must be stored and notified.
        push("friend_request", "{\"user_id\":\"5\",\"request_id\":\"8\",\"full_name\":\"Bob\",\"profile_image_url\":\"\"}");
        List<FriendRequest> requests = db.getAllFriendRequest();
        assertEquals(1, requests.size());
        assertEquals(8, requests.get(0).getRequestId());
        assertEquals("Bob", requests.get(0).getUserName());

        // Friend-request notifications use the fixed NOTIFICATION_ID rather than a user id.
        Notification notification = notifications.getNotification(FriendRequestsActivity.NOTIFICATION_ID);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FriendRequestsActivity.class.getName(), open.getComponent().getClassName());
        FriendRequestsActivity activity = Robolectric.buildActivity(FriendRequestsActivity.class, open).setup().get();
        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertNull(notifications.getNotification(FriendRequestsActivity.NOTIFICATION_ID));
    }

    @Test
    public void acceptedRequestAddsTheContact() {
        push("friend_request_accepted", "{\"user_id\":\"5\",\"full_name\":\"Bob\"," + PROFILE);
        List<User> contacts = db.getAllContacts();
        assertEquals(1, contacts.size());
        assertEquals(5, contacts.get(0).getUserId());
        assertEquals("Bob", contacts.get(0).getUserName());
        assertEquals("Chennai", contacts.get(0).getLocation());
        // messaging_privacy 2 comes from PROFILE and must be copied into the contact.
        assertEquals(2, contacts.get(0).getMessagingPrivacy());
    }

    @Test
    public void newProfileUpdatesTheCacheAndTellsTheScreens() {
        User bob = new User();
        bob.setUserId(5);
        bob.setUserName("Bob");
        // Contact 5 is stored first so the push updates an existing row instead of adding one.
        db.insertContact(bob);

        push("user_updated", "{\"user_id\":\"5\",\"full_name\":\"Robert\"," + PROFILE);
        User contact = db.getAllContacts().get(0);
        assertEquals("Robert", contact.getUserName());
        assertEquals("http://x/b.jpg", contact.getProfile_image());
        assertEquals(2, contact.getLocationPrivacy());
        boolean told = false;
        // Scans every broadcast the app sent; |= makes any single user_info_changed intent
        // carrying the new name count.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            told |= "user_info_changed".equals(intent.getAction()) && "Robert".equals(intent.getStringExtra("userName"));
        }
        assertTrue(told);
    }
}
