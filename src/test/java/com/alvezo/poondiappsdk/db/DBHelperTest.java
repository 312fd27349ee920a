/*
 * Checks DBHelper's local SQLite store on its own, without the backend. It covers which inserts
 * are dropped as duplicates and how deleting messages keeps each thread's inbox row in line. It
 * also checks that place rows take their counts from the users stored with them, that no cursor is
 * left open, and that a version-one database upgrades to the current tables with its rows kept.
 * Small factories build model objects with fixed thread, sender and place values so that rows
 * collide on purpose.
 */
package com.alvezo.poondiappsdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;
import android.os.strictmode.SqliteObjectLeakedViolation;

import com.alvezo.poondiappsdk.model.FriendRequest;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.model.NearbyUser;
import com.alvezo.poondiappsdk.model.Poondi;
import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DBHelper db = new DBHelper(context);

    /**
     * All messages share thread t1 and the same two parties; only the given id, body and time
     * differ, so equal ids collide.
     */
    private static Message message(String id, String body, long time) {
        return new Message("t1", id, "1", "Ann", "2", "Bob", "text", new Date(time), body, true);
    }

    /**
     * Every inbox row is for thread t1 from Bob, so a second one meets the per-thread rule.
     */
    private static Inbox inbox(String body, long time) {
        Inbox inbox = new Inbox();
        inbox.setThreadId("t1");
        inbox.setFromId(2);
        inbox.setFromName("Bob");
        inbox.setMessage(body);
        inbox.setDate(new Date(time));
        return inbox;
    }

    private static User user(int id, boolean male) {
        User user = new User();
        user.setUserId(id);
        user.setUserName("u" + id);
        user.setMale(male);
        return user;
    }

    /**
     * Runs collection and finalization several times so unreachable cursors are finalized now and
     * any leak is reported at this point, not later.
     */
    private static void collectGarbage() {
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
    }

    @Test
    public void insertsAreDeDuplicated() {
        assertTrue(db.insertMessage(message("m1", "hi", 1000)));
        // The same message id is refused: insertMessage answers false and one row remains.
        assertFalse(db.insertMessage(message("m1", "hi again", 2000)));
        assertEquals(1, db.getAllMessages().size());

        db.insertInbox(inbox("first", 1000));
        db.insertInbox(inbox("second", 2000));
        // A second inbox row for the same thread is dropped, not merged, so the first body stays.
        assertEquals(1, db.getAllInbox().size());
        assertEquals("first", db.getAllInbox().get(0).getMessage());

        FriendRequest request = new FriendRequest();
        request.setRequestId(7);
        request.setUserId(3);
        db.insertFriendRequest(request);
        db.insertFriendRequest(request);
        assertEquals(1, db.getAllFriendRequest().size());

        Poondi place = new Poondi();
        place.setPlaceId("p1");
        place.setPlaceName("Cafe");
        db.insertPoondi(place);
        Poondi samePlaceName = new Poondi();
        samePlaceName.setPlaceId("p2");
        samePlaceName.setPlaceName("Cafe");
        db.insertPoondi(samePlaceName);
        // Places collide by name, not by id: p2, also named Cafe, is dropped and p1 stays.
        assertEquals(1, db.getAllPoondi().size());
        assertEquals("p1", db.getAllPoondi().get(0).getPlaceId());
    }

    @Test
    public void deleteMessageRepairsTheInboxOrRemovesTheThread() {
        db.insertMessage(message("m1", "older", 1000));
        db.insertMessage(message("m2", "newer", 5000));
        db.insertInbox(inbox("newer", 5000));

        // Removing the newest message rewrites the thread's inbox row from the newest one left,
        // here m1 at 1000. Removing the last one deletes the row.
        db.deleteMessage("m2");
        List<Inbox> inboxList = db.getAllInbox();
        assertEquals(1, inboxList.size());
        assertEquals("older", inboxList.get(0).getMessage());
        assertEquals(1000, inboxList.get(0).getDate().getTime());

        db.deleteMessage("m1");
        assertTrue(db.getAllInbox().isEmpty());
        assertFalse(db.isInboxAdded("t1"));
    }

    @Test
    public void getAllPoondiCountsStoredUsersByGender() {
        Poondi place = new Poondi();
        place.setPlaceId("p1");
        place.setPlaceName("Beach");
        place.setCount(10);
        place.setUserList(Arrays.asList(user(1, true), user(2, true), user(3, false)));
        SharedMoment moment = new SharedMoment();
        moment.setMomentId("5");
        moment.setPlaceId("p1");
        moment.setCreationDate(new Date(1000));
        place.setMomentList(Arrays.asList(moment));
        db.insertPoondi(place);

        Poondi stored = db.getAllPoondi().get(0);
        // The stored count comes from the three users, not the 10 set on the place, and splits
        // into two boys and one girl.
        assertEquals(3, stored.getCount());
        assertEquals(2, stored.getNumOfBoys());
        assertEquals(1, stored.getNumOfGirls());
        assertEquals(1, stored.getMomentList().size());

        db.deleteAllPoondi();
        assertTrue(db.getAllPoondi().isEmpty());
        // Deleting all places also removes the users stored for them.
        assertTrue(db.getUsersForPlace("Beach").isEmpty());
    }

    @Test
    public void aPlaceWithoutStoredUsersKeepsItsStoredBoysAndGirls() {
        Poondi first = new Poondi();
        first.setPlaceName("Beach");
        // User 1 is stored under Beach first, so Park ends up with no stored users of its own.
        // Park therefore keeps the count, boys and girls set on it: 5, 2 and 3.
        first.setUserList(Arrays.asList(user(1, true)));
        db.insertPoondi(first);
        Poondi second = new Poondi();
        second.setPlaceName("Park");
        second.setCount(5);
        second.setNumOfBoys(2);
        second.setNumOfGirls(3);
        second.setUserList(Arrays.asList(user(1, true)));
        db.insertPoondi(second);

        Poondi park = db.getAllPoondi().get(1);
        assertEquals(5, park.getCount());
        assertEquals(2, park.getNumOfBoys());
        assertEquals(3, park.getNumOfGirls());
    }

    @Test
    public void everyCursorIsClosed() {
        // Finalizes leftovers from earlier work before the policy is set, so only leaks from the
        // calls below are counted.
        collectGarbage();
        List<String> leaks = new ArrayList<>();
        // Runnable::run delivers each violation at once on the reporting thread; only SQLite leak
        // violations are kept, by message.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, v -> {
            if (v instanceof SqliteObjectLeakedViolation) leaks.add(v.getMessage());
        }).build());
        try {
            // The calls run inserts, reads and deletes across the tables. getUserById is called
            // with ids stored as a contact (9), a place user (1) and a nearby user (5).
            Poondi place = new Poondi();
            place.setPlaceId("p1");
            place.setPlaceName("Beach");
            place.setUserList(Arrays.asList(user(1, true)));
            SharedMoment moment = new SharedMoment();
            moment.setMomentId("5");
            moment.setCreationDate(new Date(1000));
            place.setMomentList(Arrays.asList(moment));
            db.insertPoondi(place);
            db.insertContact(user(9, false));
            NearbyUser nearby = new NearbyUser();
            nearby.setUserId(5);
            db.insertNearbyUser(nearby);
            db.insertInbox(inbox("hi", 1000));
            db.insertMessage(message("m1", "hi", 1000));
            db.insertMessage(message("m2", "bye", 2000));
            db.getInboxImageUrl("t1");
            db.getAllMessages();
            db.deleteMessage("m2");
            db.getAllInbox();
            db.getUserById(9);
            db.getUserById(1);
            db.getUserById(5);
            db.deleteAllPoondi();
            FriendRequest request = new FriendRequest();
            request.setRequestId(7);
            db.insertFriendRequest(request);
            db.getAllFriendRequest();
            db.insertImageData("u", new byte[]{1});
            db.getImageByUrl("u");
            db.insertFBFriend("Ann", "1");
            db.getAllFBFriends();
            // Runs the finalizers of any dropped cursor while the listening policy is still in
            // place.
            collectGarbage();
        } finally {
            // Restores the lax policy even if a call throws, so the listener does not stay
            // installed for later tests.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        // Comparing against an empty list makes a failure print the leak messages.
        assertEquals(new ArrayList<String>(), leaks);
    }

    @Test
    public void upgradeFromVersionOneGivesTheCurrentTables() {
        File file = context.getDatabasePath(DBHelper.DATABASE_NAME);
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        // Builds the version-one tables by hand, plus one poondiUser row, so the upgrade has old
        // data to carry over.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table fb_friends(name text,number text)");
        old.execSQL("create table contacts(id integer,name text,phone text,image_url text,is_known integer)");
        old.execSQL("create table inbox(threadId text,messageId integer,fromId integer,fromName text,profileImage text,date text,message text)");
        old.execSQL("create table messages(threadId text,messageId text,fromId text,fromName text,toId text,toName text,mediaType text,creationDate text,body text,isFromMe integer)");
        old.execSQL("create table poondi(place_id text,placeName text,placeImage text,poondiDistance integer,maleCount integer,femaleCount integer,totalCount integer)");
        old.execSQL("create table poondiUser(userId integer,userName text,profileImage text,isMale integer,placeName text)");
        old.execSQL("insert into poondiUser(userId,userName,isMale,placeName) values(4,'old',1,'Park')");
        old.setVersion(1);
        // Closed before DBHelper opens the file, so the helper sees version 1 and runs its
        // upgrade.
        old.close();

        DBHelper upgraded = new DBHelper(context);
        User oldUser = upgraded.getUsersForPlace("Park").get(0);
        assertEquals("old", oldUser.getUserName());
        // The old row survives, and the privacy value absent from the old table reads as 0.
        assertEquals(0, oldUser.getLocationPrivacy());

        User contact = user(9, false);
        contact.setActivityStatus("busy");
        // Each following insert and read uses something the version-one schema lacked: a contact
        // activity status, friend requests, nearby users, moments and image data.
        upgraded.insertContact(contact);
        assertEquals("busy", upgraded.getAllContacts().get(0).getActivityStatus());
        FriendRequest request = new FriendRequest();
        request.setRequestId(1);
        upgraded.insertFriendRequest(request);
        assertEquals(1, upgraded.getAllFriendRequest().size());
        NearbyUser nearby = new NearbyUser();
        nearby.setUserId(5);
        upgraded.insertNearbyUser(nearby);
        assertEquals(1, upgraded.getAllNearbyUsers().size());
        SharedMoment moment = new SharedMoment();
        moment.setMomentId("1");
        moment.setPlaceId("p");
        moment.setCreationDate(new Date(0));
        assertTrue(upgraded.insertMoment(moment));
        upgraded.insertImageData("u", new byte[]{1});
        assertTrue(upgraded.isImageAvailable("u"));
        // The file now carries the current version number.
        assertEquals(DBHelper.DATABASE_VERSION, upgraded.getReadableDatabase().getVersion());
    }
}
