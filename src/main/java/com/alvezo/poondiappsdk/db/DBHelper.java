/*
 * Keeps the app's local SQLite cache in ten tables: Facebook friends, contacts, inbox threads,
 * chat messages, places with their users and moments, nearby users, friend requests and cached
 * image bytes. No table declares a key or unique constraint, so most insert methods first run an
 * existence query through hasRows and skip the write when a matching row exists. Tables are linked
 * only by shared values: place users to places by place name, moments to places by place id, and
 * messages to inbox rows by thread id. Deletions reach linked rows only through deleteInbox,
 * deleteMessage and deleteAllPoondi. Several writers send broadcasts so other components can
 * re-query: DATA_UPDATE_ACTION for most changes, FRIEND_REQUEST_ACTION for requests, and a
 * permission-restricted USER_INFO_UPDATE_ACTION from updateUser.
 */
package com.alvezo.poondiappsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvezo.poondiappsdk.model.FBUser;
import com.alvezo.poondiappsdk.model.FriendRequest;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.model.NearbyUser;
import com.alvezo.poondiappsdk.model.Poondi;
import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Opens the PoondiApp.db file through SQLiteOpenHelper, which calls onCreate on first use and
 * onUpgrade when the stored version is older than DATABASE_VERSION. Every public method fetches
 * the database from the helper itself, so callers need no setup beyond constructing it with a
 * Context.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * File name of the database inside the app's private database directory; changing it starts a
     * new, empty database.
     */
    public static final String DATABASE_NAME = "PoondiApp.db";
    /**
     * Column names of the poondi table, one row per place; the place name column is both the
     * duplicate check in insertPoondi and the value that ties users in poondiUser to the place.
     */
    public static final String POONDI_TABLE_NAME = "poondi";
    public static final String POONDI_PLACE_NAME = "placeName";
    /**
     * The place id ties a place to its rows in share_moments, which getAllPoondi loads through
     * getMomentsForPlace.
     */
    public static final String POONDI_PLACE_ID = "place_id";
    public static final String POONDI_PLACE_IMAGE = "placeImage";
    /**
     * Declared as an integer column, so insertPoondi casts the distance to int before storing it.
     */
    public static final String POONDI_DISTANCE = "poondiDistance";
    /**
     * Stored counts are only a fallback: getAllPoondi replaces all three with values counted from
     * poondiUser whenever that table has users for the place.
     */
    public static final String POONDI_MALE_COUNT = "maleCount";
    public static final String POONDI_FEMALE_COUNT = "femaleCount";
    public static final String POONDI_TOTAL_COUNT = "totalCount";

    /**
     * Columns of poondiUser, which holds users seen at a place; rows are written by
     * insertUsersForPlace and insertUser and refreshed by updateUser.
     */
    public static final String USER_TABLE_NAME = "poondiUser";
    public static final String USER_NAME = "userName";
    public static final String USER_ID = "userId";
    public static final String USER_PROFILE_IMAGE = "profileImage";
    public static final String USER_IS_MALE = "isMale";
    /**
     * Same string as POONDI_PLACE_NAME; this column holds the place name that getUsersForPlace
     * matches exactly, so the two values must be written identically.
     */
    public static final String USER_PLACE_NAME = "placeName";
    public static final String USER_PHONE = "phone";
    public static final String USER_ACTIVITY_STATUS = "activity_status";
    /**
     * Privacy columns are integers declared with DEFAULT 0, so rows that existed before the
     * upgrade from version 1 read back 0 for each of them.
     */
    public static final String USER_LAST_SEEN_PRIVACY = "last_seen_privacy";
    public static final String USER_PROFILE_PHOTO_PRIVACY = "profile_photo_privacy";
    public static final String USER_ACTIVITY_STATUS_PRIVACY = "activity_status_privacy";
    public static final String USER_LOCATION_PRIVACY = "location_privacy";
    public static final String USER_MESSAGING_PRIVACY = "messaging_privacy";
    public static final String USER_MOMENTS_STUFF_PRIVACY = "moments_stuff_privacy";
    /**
     * Broadcast action sent by insertFriendRequest after a new row and by deleteFriendRequest
     * after a delete.
     */
    public static final String FRIEND_REQUEST_ACTION = "friend_request_inserted";
    /**
     * Broadcast action with no extras, sent by insertContact, insertInbox, updateInbox,
     * deleteMessage, insertPoondi and deleteFriendRequest; receivers learn only that something
     * changed and must query again.
     */
    public static final String DATA_UPDATE_ACTION = "datachanged";
    /**
     * Broadcast action sent only by updateUser; its extras use the USER_* column names as keys and
     * carry the new field values.
     */
    public static final String USER_INFO_UPDATE_ACTION = "user_info_changed";
    /** Signature permission that senders and receivers of USER_INFO_UPDATE_ACTION hold. */
    public static final String USER_INFO_PERMISSION = "com.drararen.android.permission.USER_INFO";

    /**
     * Columns of the contacts table; its id column is CONTACTS_COLUMN_ID, declared further down
     * with the other basic contact columns.
     */
    public static final String CONTACTS_TABLE_NAME = "contacts";
    public static final String CONTACTS_LOCATION = "location";
    /**
     * Gender is stored as 1 for a male user and 0 otherwise, and read back as male only when it
     * equals 1.
     */
    public static final String CONTACTS_GENDER = "gender";
    /**
     * This table names its status column activityStatus, while poondiUser and nearbyUser use
     * activity_status, so the per-table constants are not interchangeable.
     */
    public static final String CONTACTS_ACTIVITY_STATUS = "activityStatus";
    public static final String CONTACTS_LAST_SEEN_PRIVACY = "last_seen_privacy";
    public static final String CONTACTS_PROFILE_PHOTO_PRIVACY = "profile_photo_privacy";
    public static final String CONTACTS_ACTIVITY_STATUS_PRIVACY = "activity_status_privacy";
    public static final String CONTACTS_LOCATION_PRIVACY = "location_privacy";
    public static final String CONTACTS_MESSAGING_PRIVACY = "messaging_privacy";
    public static final String CONTACTS_MOMENTS_STUFF_PRIVACY = "moments_stuff_privacy";

    /**
     * Columns of friendRequest; the request id is the value insertFriendRequest checks for
     * duplicates and deleteFriendRequest deletes by.
     */
    public static final String FRIEND_REQUEST_TABLE_NAME = "friendRequest";
    public static final String FRIEND_REQUEST_ID = "requestId";
    public static final String FRIEND_REQUEST_USER_NAME = "userName";
    public static final String FRIEND_REQUEST_USER_ID = "userId";
    public static final String FRIEND_REQUEST_PROFILE_IMAGE = "profileImage";

    /**
     * Columns of nearbyUser; unlike poondiUser it also stores coordinates, and getUserById
     * consults it last.
     */
    public static final String NEARBY_USER_TABLE_NAME = "nearbyUser";
    public static final String NEARBY_USER_ID = "userId";
    public static final String NEARBY_USER_NAME = "userName";
    public static final String NEARBY_USER_PROFILE_IMAGE = "profileImage";
    public static final String NEARBY_USER_IS_MALE = "isMale";
    /**
     * Coordinates are real columns declared with DEFAULT -1, which applies only when an insert
     * leaves them out; insertNearbyUser always supplies both.
     */
    public static final String NEARBY_USER_LAT = "lat";
    public static final String NEARBY_USER_LNG = "lng";
    public static final String NEARBY_USER_PLACE_NAME = "placeName";
    public static final String NEARBY_USER_PHONE = "phone";
    public static final String NEARBY_USER_ACTIVITY_STATUS = "activity_status";
    public static final String NEARBY_USER_LAST_SEEN_PRIVACY = "last_seen_privacy";
    public static final String NEARBY_USER_PROFILE_PHOTO_PRIVACY = "profile_photo_privacy";
    public static final String NEARBY_USER_ACTIVITY_STATUS_PRIVACY = "activity_status_privacy";
    public static final String NEARBY_USER_LOCATION_PRIVACY = "location_privacy";
    public static final String NEARBY_USER_MESSAGING_PRIVACY = "messaging_privacy";
    public static final String NEARBY_USER_MOMENTS_STUFF_PRIVACY = "moments_stuff_privacy";

    /**
     * Columns of the image cache: one row per image URL with the raw bytes in a BLOB, written by
     * insertImageData and read by getImageByUrl.
     */
    public static final String IMAGE_TABLE_NAME = "imagesTable";
    public static final String IMAGE_URL = "image_url";
    public static final String IMAGE_DATA = "image_data";

    /**
     * Columns of the inbox table, one row per conversation keyed in code by thread id, holding the
     * latest message text and its date as a string from Utils.getDateString.
     */
    public static final String INBOX_TABLE_NAME = "inbox";
    public static final String INBOX_MESSAGE = "message";
    public static final String INBOX_DATE = "date";
    public static final String INBOX_FROM_ID = "fromId";
    public static final String INBOX_FROM_NAME = "fromName";
    public static final String INBOX_PROFILE_IMAGE = "profileImage";
    /**
     * In inbox the message id column is declared integer, while the messages table declares its
     * message id as text.
     */
    public static final String INBOX_MESSAGE_ID = "messageId";
    public static final String INBOX_THREAD_ID = "threadId";

    /**
     * Columns of the messages table; every message carries its thread id, which is how
     * getMessagesForThread, deleteInbox and deleteMessage find it.
     */
    public static final String MESSAGE_TABLE_NAME = "messages";
    public static final String MESSAGE_THREAD_ID = "threadId";
    public static final String MESSAGE_MESSAGE_ID = "messageId";
    public static final String MESSAGE_BODY = "body";
    public static final String MESSAGE_CREATION_DATE = "creationDate";
    public static final String MESSAGE_FROM_ID = "fromId";
    public static final String MESSAGE_FROM_NAME = "fromName";
    public static final String MESSAGE_TO_ID = "toId";
    public static final String MESSAGE_TO_NAME = "toName";
    public static final String MESSAGE_MEDIA_TYPE = "mediaType";
    /**
     * Stored as 1 when the message was sent by the current user and 0 otherwise.
     */
    public static final String MESSAGE_IS_FROM_ME = "isFromMe";

    /**
     * Columns of fb_friends; the Facebook id is kept in the column these constants call number.
     */
    public static final String FB_FRIENDS_TABLE_NAME = "fb_friends";
    public static final String FB_FRIENDS_COLUMN_NAME = "name";
    /**
     * insertFBFriend writes the literal names name and number instead of these constants, so both
     * must stay equal to the column names in the create statement.
     */
    public static final String FB_FRIENDS_COLUMN_FBID = "number";

    /**
     * Columns of share_moments; moment_id is the duplicate check in insertMoment and place_id
     * links a moment to its place.
     */
    public static final String MOMENT_TABLE_NAME = "share_moments";
    public static final String MOMENT_ID = "moment_id";
    public static final String MOMENT_MEDIA_TYPE = "media_type";
    /**
     * The column names here are spelled exactly as in the create statements; queries look columns
     * up by these constants, so a change on one side alone makes getColumnIndex return -1.
     */
    public static final String MOMENT_CREATOR_NAME = "creater_name";
    public static final String MOMENT_CONTENT_URL = "conetent_url";
    public static final String MOMENT_CREATOR_IMAGE_URL = "creator_image_url";
    public static final String MOMENT_CREATOR_ID = "creator_id";
    public static final String MOMENT_CREATION_DATE = "creation_date";
    public static final String MOMENT_CITY = "city";
    public static final String MOMENT_PLACE = "place";
    public static final String MOMENT_PLACE_ID = "place_id";

    /**
     * Basic contact columns; the id holds the user id and is the key for isContactAdded,
     * getUserById and the contacts update in updateUser.
     */
    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_NAME = "name";
    public static final String CONTACTS_COLUMN_PHONE = "phone";
    public static final String CONTACTS_COLUMN_IMAGE_URL = "image_url";
    public static final String CONTACTS_COLUMN_IS_KNOWN = "is_known";

    /**
     * Schema version passed to SQLiteOpenHelper; raising it requires a new step at the end of
     * onUpgrade and a matching change in onCreate.
     */
    public static final int DATABASE_VERSION = 4;
    /**
     * Used only to send broadcasts after writes.
     */
    Context context;
    /**
     * Log tag used by onCreate and onUpgrade; the other methods log under the literal tag
     * DBHelper.
     */
    private final String TAG = getClass().getName();

    public DBHelper(Context context)
    {
        // A null cursor factory makes queries return the platform's default cursor type.
        super(context, DATABASE_NAME , null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the complete current schema on a new install. These statements must stay equal to
        // what onUpgrade produces from version 1 onward, because queries assume the same columns
        // on both paths.
        Log.d(TAG, "onCreate: Creating Tables");
        db.execSQL("create table fb_friends(name text,number text)");
        // The privacy columns default to 0 so a row inserted without them still reads as 0.
        db.execSQL(
                "create table contacts" +
                        "(id integer,name text,phone text,image_url text" +
                        ",activityStatus text" +
                        ",location text" +
                        ",gender integer" +
                        ",last_seen_privacy integer DEFAULT 0" +
                        ", profile_photo_privacy integer DEFAULT 0" +
                        ", activity_status_privacy integer DEFAULT 0" +
                        ", location_privacy integer DEFAULT 0" +
                        ", messaging_privacy integer DEFAULT 0" +
                        ", moments_stuff_privacy integer DEFAULT 0" +
                        ", is_known integer)");
        // Column types here differ from messages: messageId and fromId are integers in inbox but
        // text in messages.
        db.execSQL("create table inbox(threadId text,messageId integer,fromId integer,fromName text,profileImage text,date text,message text)");
        db.execSQL("create table messages(threadId text,messageId text,fromId text,fromName text,toId text,toName text,mediaType text,creationDate text,body text,isFromMe integer)");
        // Distance and the three counts are integers, matching the int values insertPoondi writes.
        db.execSQL("create table poondi(place_id text,placeName text,placeImage text,poondiDistance integer,maleCount integer,femaleCount integer,totalCount integer)");
        db.execSQL(
                "create table poondiUser" +
                        "(userId integer,userName text,phone text, activity_status text, profileImage text" +
                        ", last_seen_privacy integer DEFAULT 0" +
                        ", profile_photo_privacy integer DEFAULT 0" +
                        ", activity_status_privacy integer DEFAULT 0" +
                        ", location_privacy integer DEFAULT 0" +
                        ", messaging_privacy integer DEFAULT 0" +
                        ", moments_stuff_privacy integer DEFAULT 0" +
                        ", isMale integer,placeName text)");
        db.execSQL("create table friendRequest(requestId integer,userId integer, userName text, profileImage text)");
        db.execSQL("create table imagesTable(image_url TEXT, image_data BLOB);");
        // Coordinates default to -1 when an insert leaves them out.
        db.execSQL(
                "create table nearbyUser" +
                        "(userId integer,userName text,phone text, activity_status text, profileImage text" +
                        ", lat real DEFAULT -1" +
                        ", lng real DEFAULT -1" +
                        ", last_seen_privacy integer DEFAULT 0" +
                        ", profile_photo_privacy integer DEFAULT 0" +
                        ", activity_status_privacy integer DEFAULT 0" +
                        ", location_privacy integer DEFAULT 0" +
                        ", messaging_privacy integer DEFAULT 0" +
                        ", moments_stuff_privacy integer DEFAULT 0" +
                        ", isMale integer,placeName text)");
        // Moment and creator ids are integer columns, yet getMomentsForPlace reads both back with
        // getString.
        db.execSQL("create table share_moments" +
                "(moment_id integer,media_type text, creater_name text, conetent_url text, creator_id integer, creation_date text, city text, place text, place_id text, creator_image_url text)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs the upgrade steps in sequence: each block moves oldVersion to the next version so
        // the following block also runs. From version 2, the version-2 block runs, sets 3, and the
        // version-3 block then runs; from version 1 all three blocks run.
        Log.d(TAG, "onUpgrade: Upgrading database from old version "+oldVersion+" to new version "+newVersion);
        // Version 1 lacks phone, activity status and privacy columns on poondiUser and contacts,
        // and the friendRequest table; the added privacy columns get DEFAULT 0 so existing rows
        // read 0.
        if(oldVersion == 1) {
            db.execSQL("alter table poondiUser ADD COLUMN phone text");
            db.execSQL("alter table poondiUser ADD COLUMN activity_status text");
            db.execSQL("alter table poondiUser ADD COLUMN last_seen_privacy integer DEFAULT 0");
            db.execSQL("alter table poondiUser ADD COLUMN profile_photo_privacy integer DEFAULT 0");
            db.execSQL("alter table poondiUser ADD COLUMN activity_status_privacy integer DEFAULT 0");
            db.execSQL("alter table poondiUser ADD COLUMN location_privacy integer DEFAULT 0");
            db.execSQL("alter table poondiUser ADD COLUMN messaging_privacy integer DEFAULT 0");
            db.execSQL("alter table poondiUser ADD COLUMN moments_stuff_privacy integer DEFAULT 0");
            db.execSQL("alter table contacts ADD COLUMN activityStatus text");
            db.execSQL("alter table contacts ADD COLUMN location text");
            db.execSQL("alter table contacts ADD COLUMN gender integer");
            db.execSQL("alter table contacts ADD COLUMN last_seen_privacy integer DEFAULT 0");
            db.execSQL("alter table contacts ADD COLUMN profile_photo_privacy integer DEFAULT 0");
            db.execSQL("alter table contacts ADD COLUMN activity_status_privacy integer DEFAULT 0");
            db.execSQL("alter table contacts ADD COLUMN location_privacy integer DEFAULT 0");
            db.execSQL("alter table contacts ADD COLUMN messaging_privacy integer DEFAULT 0");
            db.execSQL("alter table contacts ADD COLUMN moments_stuff_privacy integer DEFAULT 0");
            db.execSQL("create table friendRequest(requestId integer,userId integer,userName text, profileImage text)");
            // Advancing the local version lets the next block apply the version-2 to version-3
            // changes in the same call.
            oldVersion = 2;
        }
        // Version 2 lacks the image cache and the nearbyUser table; the nearbyUser statement
        // matches the one in onCreate.
        if(oldVersion == 2) {
            db.execSQL("create table imagesTable(image_url TEXT, image_data BLOB);");
            db.execSQL("create table nearbyUser" +
                            "(userId integer,userName text,phone text, activity_status text, profileImage text" +
                            ", lat real DEFAULT -1" +
                            ", lng real DEFAULT -1" +
                            ", last_seen_privacy integer DEFAULT 0" +
                            ", profile_photo_privacy integer DEFAULT 0" +
                            ", activity_status_privacy integer DEFAULT 0" +
                            ", location_privacy integer DEFAULT 0" +
                            ", messaging_privacy integer DEFAULT 0" +
                            ", moments_stuff_privacy integer DEFAULT 0" +
                            ", isMale integer,placeName text)");
            // Advancing again so the share_moments step below also runs.
            oldVersion = 3;
        }
        // Last step, adding share_moments. A future version needs oldVersion set to 4 here and a
        // new block after this one.
        if(oldVersion == 3) {
            db.execSQL("create table share_moments(moment_id integer,media_type text, creater_name text, conetent_url text, creator_id integer, creation_date text, city text, place text, place_id text, creator_image_url text)");
        }
    }

    //FB_FRIENDS Table methods

    public boolean insertFBFriend(String name , String number)
    {
        // Adds a row with no duplicate check, so inserting the same friend twice stores two rows;
        // the result is true in every case.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name",name);
        contentValues.put("number",number);
        db.insert("fb_friends",null,contentValues);
        return true;
    }

    public List<FBUser> getAllFBFriends()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads every friend into a list; on an empty table moveToFirst leaves the cursor after
        // the end, so the loop is skipped and an empty list is returned.
        Cursor cur = db.rawQuery("select * from fb_friends" , null);
        cur.moveToFirst();
        List<FBUser> fbFriendList = new ArrayList<>();
        while(!cur.isAfterLast())
        {
            FBUser fbUser = new FBUser();
            fbUser.setName(cur.getString(cur.getColumnIndex(FB_FRIENDS_COLUMN_NAME)));
            fbUser.setFbId(cur.getString(cur.getColumnIndex(FB_FRIENDS_COLUMN_FBID)));
            fbFriendList.add(fbUser);
            cur.moveToNext();
        }
        cur.moveToFirst();
        cur.close();
        return fbFriendList;
    }

    public void deleteAllFBFriends()
    {
        // Clears the table without sending a broadcast.
        SQLiteDatabase db = this.getReadableDatabase();
        String table = FB_FRIENDS_TABLE_NAME;
        db.execSQL("delete from " + table);
    }

    /** Whether the query found a row. Closes the cursor. */
    private static boolean hasRows(Cursor cur)
    {
        // Shared by every existence check; it closes the cursor itself, so callers must not use
        // the cursor after passing it in.
        boolean found = cur.getCount() > 0;
        cur.close();
        return found;
    }

    //CONTACTS Table methods

    public boolean insertContact(User user)
    {
        int flag;
        SQLiteDatabase db = this.getWritableDatabase();
        // Inserts only when no contact row has this user id; the broadcast is sent only when a row
        // was actually inserted, while the result is true in both branches.
        if(!isContactAdded(user.getUserId()))
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CONTACTS_COLUMN_ID, user.getUserId());
            contentValues.put(CONTACTS_COLUMN_NAME, user.getUserName());
            contentValues.put(CONTACTS_COLUMN_PHONE, user.getPhone());
            contentValues.put(CONTACTS_COLUMN_IMAGE_URL , user.getProfile_image());
            contentValues.put(CONTACTS_ACTIVITY_STATUS, user.getActivityStatus());
            contentValues.put(CONTACTS_LOCATION, user.getLocation());
            // Gender is stored as a flag: a male user is written as 1, anyone else as 0, matching
            // the == 1 test on read.
            flag = 0;
            if(user.isMale())
            {
                flag = 1;
            }
            contentValues.put(CONTACTS_GENDER, flag);
            contentValues.put(CONTACTS_LAST_SEEN_PRIVACY, user.getLastSeenPrivacy());
            contentValues.put(CONTACTS_PROFILE_PHOTO_PRIVACY, user.getProfilePhotoPrivacy());
            contentValues.put(CONTACTS_ACTIVITY_STATUS_PRIVACY, user.getActivityStatusPrivacy());
            contentValues.put(CONTACTS_LOCATION_PRIVACY, user.getLocationPrivacy());
            contentValues.put(CONTACTS_MESSAGING_PRIVACY, user.getMessagingPrivacy());
            contentValues.put(CONTACTS_MOMENTS_STUFF_PRIVACY, user.getMomentsStuffPrivacy());
            db.insert(CONTACTS_TABLE_NAME,null,contentValues);
            context.sendBroadcast(new Intent(DATA_UPDATE_ACTION));
            Log.d("DBHelper", "insertContact:" + user.getUserName() + " new contact added successfully" + user.getUserName());
        }
        else
        {
            Log.e("DBHelper", "insertContact: contact already added " + user.getUserName());
        }
        return true;
    }

    public boolean isContactAdded(int userId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The user id is placed in the SQL as a number, so it compares directly with the integer
        // id column.
        String selectQuery = "SELECT  * FROM "+ CONTACTS_TABLE_NAME +" WHERE " + CONTACTS_COLUMN_ID + " = "+userId;
        Cursor cur = db.rawQuery(selectQuery , null);
        return hasRows(cur);
    }

    public List<User> getAllContacts()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Builds a User from each contact row, including gender, location, phone and all six
        // privacy values.
        Cursor cur = db.rawQuery("select * from " + CONTACTS_TABLE_NAME , null);
        List<User> userList = new ArrayList<>();
        cur.moveToFirst();
        while(!cur.isAfterLast())
        {
            User user = new User();
            user.setUserId(cur.getInt(cur.getColumnIndex(CONTACTS_COLUMN_ID)));
            user.setUserName(cur.getString(cur.getColumnIndex(CONTACTS_COLUMN_NAME)));
            user.setProfile_image(cur.getString(cur.getColumnIndex(CONTACTS_COLUMN_IMAGE_URL)));
            user.setMale(cur.getInt(cur.getColumnIndex(CONTACTS_GENDER)) == 1);
            user.setActivityStatus(cur.getString(cur.getColumnIndex(CONTACTS_ACTIVITY_STATUS)));
            user.setPhone(cur.getString(cur.getColumnIndex(CONTACTS_COLUMN_PHONE)));
            user.setLocation(cur.getString(cur.getColumnIndex(CONTACTS_LOCATION)));
            user.setLastSeenPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_LAST_SEEN_PRIVACY)));
            user.setProfilePhotoPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_PROFILE_PHOTO_PRIVACY)));
            user.setActivityStatusPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_ACTIVITY_STATUS_PRIVACY)));
            user.setLocationPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_LOCATION_PRIVACY)));
            user.setMessagingPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_MESSAGING_PRIVACY)));
            user.setMomentsStuffPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_MOMENTS_STUFF_PRIVACY)));
            userList.add(user);
            cur.moveToNext();
        }
        cur.moveToFirst();
        cur.close();
        return userList;
    }

    public void deleteAllContacts()
    {
        // Clears contacts without a broadcast, so listeners are not told about the removal.
        SQLiteDatabase db = this.getReadableDatabase();
        String table = CONTACTS_TABLE_NAME;
        db.execSQL("delete from " + table);
    }

    //INBOX Table methods

    public boolean insertInbox(Inbox inbox)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // One inbox row per thread: if the thread already exists, nothing is written and no
        // broadcast is sent, so refreshing the latest message of a known thread goes through
        // updateInbox instead.
        if(!isInboxAdded(inbox.getThreadId()))
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(INBOX_THREAD_ID, inbox.getThreadId());
            contentValues.put(INBOX_MESSAGE_ID, inbox.getMessageId());
            contentValues.put(INBOX_FROM_ID, inbox.getFromId());
            contentValues.put(INBOX_FROM_NAME, inbox.getFromName());
            contentValues.put(INBOX_PROFILE_IMAGE, inbox.getProfileImage());
            // The date is stored as text from Utils.getDateString and parsed back with
            // Utils.getDate, so both must use the same format for the sort in getAllInbox to work.
            contentValues.put(INBOX_DATE, Utils.getDateString(inbox.getDate()));
            contentValues.put(INBOX_MESSAGE, inbox.getMessage());

            db.insert(INBOX_TABLE_NAME,null,contentValues);
            context.sendBroadcast(new Intent(DATA_UPDATE_ACTION));
        }
        else
        {
            Log.e("DBHelper","insertInbox:: already added inbox " + inbox.getFromName());
        }
        return true;
    }

    public boolean isInboxAdded(String threadId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + INBOX_TABLE_NAME +" WHERE " + INBOX_THREAD_ID + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(threadId)});
        return hasRows(cur);
    }

    public boolean isInboxAddedForUser(int userId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is quoted as text, but because fromId is an integer column SQLite applies numeric
        // affinity to the quoted value, so "5" still matches the stored 5.
        String selectQuery = "SELECT  * FROM " + INBOX_TABLE_NAME +" WHERE " + INBOX_FROM_ID + " = \"" + userId + "\"";
        Cursor cur = db.rawQuery(selectQuery , null);
        return hasRows(cur);
    }

    public List<Inbox> getAllInbox()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads every inbox row, parsing the stored date string back into a Date before sorting.
        Cursor cur = db.rawQuery("select * from "+INBOX_TABLE_NAME , null);
        cur.moveToFirst();
        List<Inbox> inboxList = new ArrayList<>();
        while(!cur.isAfterLast())
        {
            Inbox inbox = new Inbox();

            inbox.setThreadId(cur.getString(cur.getColumnIndex(INBOX_THREAD_ID)));
            inbox.setMessageId(cur.getInt(cur.getColumnIndex(INBOX_MESSAGE_ID)));
            inbox.setFromId(cur.getInt(cur.getColumnIndex(INBOX_FROM_ID)));
            inbox.setFromName(cur.getString(cur.getColumnIndex(INBOX_FROM_NAME)));
            inbox.setProfileImage(cur.getString(cur.getColumnIndex(INBOX_PROFILE_IMAGE)));
            inbox.setDate(Utils.getDate(cur.getString(cur.getColumnIndex(INBOX_DATE))));
            inbox.setMessage(cur.getString(cur.getColumnIndex(INBOX_MESSAGE)));
            inboxList.add(inbox);
            cur.moveToNext();
        }
        cur.close();
        // Sorts newest first by negating the date comparison: a thread dated yesterday compared
        // with one dated today gives -1, negated to 1, so today's thread is placed ahead.
        Collections.sort(inboxList, new Comparator<Inbox>() {
            @Override
            public int compare(Inbox inbox1, Inbox inbox2) {
                return inbox1.getDate().compareTo(inbox2.getDate()) * -1;
            }
        });
        return inboxList;
    }

    /**
     * Returns the stored profile image of the thread's inbox row, or null when the thread has no
     * inbox row; only the first matching row is read.
     */
    public String getInboxImageUrl(String threadId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + INBOX_TABLE_NAME +" WHERE " + INBOX_THREAD_ID + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(threadId)});
        cur.moveToFirst();
        String imageUrl = null;
        if(cur.getCount() > 0)
        {
            imageUrl = cur.getString(cur.getColumnIndex(INBOX_PROFILE_IMAGE));
        }
        cur.close();
        return imageUrl;
    }

    /**
     * Overwrites the latest message and date of every inbox row with this thread id; the broadcast
     * is sent even when no row matched.
     */
    public void updateInbox(String threadId, String message, Date date)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(INBOX_MESSAGE , message);
        contentValues.put(INBOX_DATE , Utils.getDateString(date));
        db.update(INBOX_TABLE_NAME , contentValues, INBOX_THREAD_ID + " = ?", new String[]{String.valueOf(threadId)});
        context.sendBroadcast(new Intent(DATA_UPDATE_ACTION));
    }

    public void deleteAllInbox()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table = INBOX_TABLE_NAME;
        db.execSQL("delete from " + table);
    }

    /**
     * Removes the thread's inbox row and then every message with the same thread id; no broadcast
     * is sent here, so callers that need one send it themselves, as deleteMessage does.
     */
    public void deleteInbox(String threadId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table1 = INBOX_TABLE_NAME;
        db.execSQL("DELETE FROM " + table1 + " WHERE " + INBOX_THREAD_ID + " = ?", new Object[]{String.valueOf(threadId)});
        String table2 = MESSAGE_TABLE_NAME;
        db.execSQL("DELETE FROM " + table2 + " WHERE " + MESSAGE_THREAD_ID + " = ?", new Object[]{String.valueOf(threadId)});
    }

    //MESSAGES Table methods

    public boolean insertMessage(Message message)
    {
        // Returns false and writes nothing when a message with this id is already stored; no
        // broadcast is sent on either path.
        if(!isMessageAlreadyAdded(message.getMessageId()))
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MESSAGE_THREAD_ID, message.getThread_id());
            contentValues.put(MESSAGE_MESSAGE_ID, message.getMessageId());
            contentValues.put(MESSAGE_FROM_ID, message.getFromId());
            contentValues.put(MESSAGE_FROM_NAME, message.getFromName());
            contentValues.put(MESSAGE_TO_ID, message.getToId());
            contentValues.put(MESSAGE_TO_NAME, message.getToName());
            contentValues.put(MESSAGE_MEDIA_TYPE, message.getMsgMediaType());
            contentValues.put(MESSAGE_CREATION_DATE, Utils.getDateString(message.getCreationDate()));
            contentValues.put(MESSAGE_BODY, message.getMessage());
            // Stores the sender flag as 1 or 0, which parseMessages turns back into a boolean by
            // testing for 1.
            contentValues.put(MESSAGE_IS_FROM_ME, message.isFromMe() ? 1 : 0);

            db.insert(MESSAGE_TABLE_NAME,null,contentValues);
            return true;
        }
        return false;
    }

    public boolean isMessageAlreadyAdded(String messageId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + MESSAGE_TABLE_NAME +" WHERE " + MESSAGE_MESSAGE_ID + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(messageId)});
        return hasRows(cur);
    }

    /**
     * Returns all messages of all threads in the order the cursor yields them, without sorting.
     */
    public List<Message> getAllMessages()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + MESSAGE_TABLE_NAME , null);
        cur.moveToFirst();
        List<Message> messageList = parseMessages(cur);
        cur.close();
        return messageList;
    }

    /**
     * The cursor is moved to its first row before parseMessages because that method reads from the
     * current position onward.
     */
    public List<Message> getMessagesForThread(String threadId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + MESSAGE_TABLE_NAME +" WHERE " + MESSAGE_THREAD_ID + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(threadId)});
        cur.moveToFirst();

        List<Message> messageList = parseMessages(cur);
        cur.close();

        // Sorts oldest first, so the last element is the newest message of the thread;
        // deleteMessage relies on this to find the message that becomes the thread's latest.
        Collections.sort(messageList, new Comparator<Message>() {
            @Override
            public int compare(Message message1, Message message2) {
                return message1.getCreationDate().compareTo(message2.getCreationDate());
            }
        });

        return messageList;
    }

    public void deleteAllMessages()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table = MESSAGE_TABLE_NAME;
        db.execSQL("delete from " + table);
    }

    /**
     * Deletes one message and then keeps the thread's inbox row consistent with what is left,
     * either pointing it at the newest remaining message or removing it.
     */
    public void deleteMessage(String messageId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + MESSAGE_TABLE_NAME +" WHERE " + MESSAGE_MESSAGE_ID + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(messageId)});
        cur.moveToFirst();
        if(cur.getCount() > 0)
        {
            // The thread id is read before the delete because the message row that holds it is
            // about to disappear.
            String threadId = cur.getString(cur.getColumnIndex(MESSAGE_THREAD_ID));
            db.execSQL("DELETE FROM " + MESSAGE_TABLE_NAME + " WHERE " + MESSAGE_MESSAGE_ID + " = ?", new Object[]{String.valueOf(messageId)});
            List<Message> messages = getMessagesForThread(threadId);
            // Example: a thread holds messages at 10:00, 10:05 and 10:10 and the 10:10 one is
            // deleted; the reload returns the two left in ascending order, so the inbox row takes
            // the 10:05 text and date. Deleting the only message leaves an empty list, and
            // deleteInbox removes the thread instead.
            if(messages.size() > 0)
            {
                updateInbox(threadId, messages.get(messages.size() - 1).getMessage(), messages.get(messages.size() - 1).getCreationDate());
                Log.d("DBHelper", "deleteMessage: "+messages.get(messages.size() - 1).getMessage() + " is the next message");
            }
            else
            {
                deleteInbox(threadId);
            }
        }
        // The outer cursor stays open across the nested calls, which open and close cursors of
        // their own.
        cur.close();

        // Sent whether or not the message existed; when the inbox was updated, listeners receive
        // this in addition to the one sent by updateInbox.
        context.sendBroadcast(new Intent(DATA_UPDATE_ACTION));
    }

    /**
     * Turns the rows from the cursor's current position to its end into Message objects. The
     * caller must position the cursor first and remains responsible for closing it; dates are
     * parsed with Utils.getDate.
     */
    public List<Message> parseMessages(Cursor cur)
    {
        List<Message> messageList = new ArrayList<>();
        while(!cur.isAfterLast())
        {
            Message message = new Message();
            message.setThread_id(cur.getString(cur.getColumnIndex(MESSAGE_THREAD_ID)));
            message.setMessageId(cur.getString(cur.getColumnIndex(MESSAGE_MESSAGE_ID)));
            message.setFromId(cur.getString(cur.getColumnIndex(MESSAGE_FROM_ID)));
            message.setFromName(cur.getString(cur.getColumnIndex(MESSAGE_FROM_NAME)));
            message.setToId(cur.getString(cur.getColumnIndex(MESSAGE_TO_ID)));
            message.setToName(cur.getString(cur.getColumnIndex(MESSAGE_TO_NAME)));
            message.setMsgMediaType(cur.getString(cur.getColumnIndex(MESSAGE_MEDIA_TYPE)));
            message.setCreationDate(Utils.getDate(cur.getString(cur.getColumnIndex(MESSAGE_CREATION_DATE))));
            message.setMessage(cur.getString(cur.getColumnIndex(MESSAGE_BODY)));
            message.setFromMe(cur.getInt(cur.getColumnIndex(MESSAGE_IS_FROM_ME)) == 1);

            messageList.add(message);
            cur.moveToNext();
        }
        return messageList;
    }

    //POONDI Table methods

    public void insertPoondi(Poondi poondi)
    {
        // Places are deduplicated by name. Only a new place gets its users and moments stored and
        // a broadcast sent, so calling this again for a known place neither refreshes its counts
        // nor adds new users or moments.
        if(!isPoondiAlreadyAdded(poondi.getPlace()))
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(POONDI_PLACE_ID, poondi.getPlaceId());
            contentValues.put(POONDI_PLACE_NAME, poondi.getPlace());
            contentValues.put(POONDI_PLACE_IMAGE, poondi.getPlaceImg());
            // The cast to int truncates, so a fractional distance such as 3.7 is stored as 3.
            contentValues.put(POONDI_DISTANCE, (int) poondi.getDistance());
            contentValues.put(POONDI_MALE_COUNT, poondi.getNumOfBoys());
            contentValues.put(POONDI_FEMALE_COUNT, poondi.getNumOfGirls());
            contentValues.put(POONDI_TOTAL_COUNT, poondi.getCount());

            db.insert(POONDI_TABLE_NAME, null, contentValues);
            // Users are tagged with the place name, the same value getUsersForPlace later matches.
            insertUsersForPlace(poondi.getUserList(), poondi.getPlace());
            // Each moment passes through insertMoment, which skips any moment id already stored.
            for(SharedMoment sharedMoment : poondi.getMomentList())
            {
                insertMoment(sharedMoment);
            }
            context.sendBroadcast(new Intent(DATA_UPDATE_ACTION));
        }
    }

    public boolean isPoondiAlreadyAdded(String poondiName)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + POONDI_TABLE_NAME +" WHERE " + POONDI_PLACE_NAME + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(poondiName)});
        return hasRows(cur);
    }

    /**
     * Builds each place from its row and then runs two further queries per place, one for its
     * moments by place id and one for its users by place name.
     */
    public List<Poondi> getAllPoondi()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + POONDI_TABLE_NAME , null);
        cur.moveToFirst();
        List<Poondi> poondiList = new ArrayList<>();
        while(!cur.isAfterLast())
        {
            Poondi poondi = new Poondi();
            poondi.setPlaceId(cur.getString(cur.getColumnIndex(POONDI_PLACE_ID)));
            poondi.setPlaceName(cur.getString(cur.getColumnIndex(POONDI_PLACE_NAME)));
            poondi.setPlaceImg(cur.getString(cur.getColumnIndex(POONDI_PLACE_IMAGE)));
            poondi.setDistance(cur.getInt(cur.getColumnIndex(POONDI_DISTANCE)));
            poondi.setCount(cur.getInt(cur.getColumnIndex(POONDI_TOTAL_COUNT)));
            poondi.setNumOfBoys(cur.getInt(cur.getColumnIndex(POONDI_MALE_COUNT)));
            poondi.setNumOfGirls(cur.getInt(cur.getColumnIndex(POONDI_FEMALE_COUNT)));
            // Moments are looked up by place id, not by name.
            poondi.setMomentList(getMomentsForPlace(poondi.getPlaceId()));

            // Users are looked up by the place name, the value insertUsersForPlace stored with
            // them.
            List<User> userList = getUsersForPlace(poondi.getPlace());

            // When stored users exist for this place, the count and gender split are derived from
            // them and replace the stored counts. For example, 3 users of whom 2 are male give
            // count 3, boys 2, girls 1. Any user not marked male is counted as a girl.
            if(userList.size() > 0)
            {
                int boyCount = 0;
                int girlsCount = 0;

                for(User user : userList)
                {
                    if(user.isMale()) boyCount++;
                    else girlsCount++;
                }

                poondi.setUserList(userList);
                poondi.setCount(userList.size());
                poondi.setNumOfBoys(boyCount);
                poondi.setNumOfGirls(girlsCount);
            }
            poondiList.add(poondi);
            cur.moveToNext();
        }
        cur.close();
        return poondiList;
    }

    /**
     * Loads every place first, because its users can only be found while the place rows still
     * exist; the place rows and all moments are removed afterwards.
     */
    public void deleteAllPoondi()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Poondi> poondiList = getAllPoondi();
        for(Poondi poondi : poondiList)
        {
            deleteUsersForPlace(poondi.getUserList());
        }
        String table = POONDI_TABLE_NAME;
        db.execSQL("delete from " + table);
        deleteAllMoments();
    }

    /**
     * Removes each listed user from poondiUser unless an inbox row has that user as sender, so
     * users with a conversation stay resolvable through getUserById.
     */
    private void deleteUsersForPlace(List<User> userList)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        for(User user : userList)
        {
            if(!isInboxAddedForUser(user.getUserId()))
            {
                db.execSQL("delete FROM " + USER_TABLE_NAME + " WHERE " + USER_ID + " = \"" + user.getUserId() + "\"");
            }
        }
    }
    
    //USER Table methods

    public void insertUsersForPlace(List<User> userList, String place)
    {
        // Users already present by id are skipped, so an existing user keeps the place name it was
        // first stored with.
        SQLiteDatabase db = this.getWritableDatabase();
        for(User user : userList)
        {
            if(!isUserAlreadyAdded(user.getUserId()))
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(USER_NAME, user.getUserName());
                contentValues.put(USER_ID, user.getUserId());
                contentValues.put(USER_PROFILE_IMAGE, user.getProfile_image());
                contentValues.put(USER_PLACE_NAME, place);
                contentValues.put(USER_IS_MALE, user.isMale() ? 1 : 0);
                contentValues.put(USER_ACTIVITY_STATUS, user.getActivityStatus());
                contentValues.put(USER_PHONE, user.getPhone());
                contentValues.put(USER_LAST_SEEN_PRIVACY, user.getLastSeenPrivacy());
                contentValues.put(USER_PROFILE_PHOTO_PRIVACY, user.getProfilePhotoPrivacy());
                contentValues.put(USER_ACTIVITY_STATUS_PRIVACY, user.getActivityStatusPrivacy());
                contentValues.put(USER_LOCATION_PRIVACY, user.getLocationPrivacy());
                contentValues.put(USER_MESSAGING_PRIVACY, user.getMessagingPrivacy());
                contentValues.put(USER_MOMENTS_STUFF_PRIVACY, user.getMomentsStuffPrivacy());

                db.insert(USER_TABLE_NAME,null,contentValues);
            }
        }
    }

    /**
     * Stores a single user, taking the place column from the user's location; an id already in the
     * table means nothing is written.
     */
    public void insertUser(User user)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if(!isUserAlreadyAdded(user.getUserId()))
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(USER_NAME, user.getUserName());
            contentValues.put(USER_ID, user.getUserId());
            contentValues.put(USER_PROFILE_IMAGE, user.getProfile_image());
            contentValues.put(USER_PLACE_NAME, user.getLocation());
            contentValues.put(USER_IS_MALE, user.isMale() ? 1 : 0);
            contentValues.put(USER_ACTIVITY_STATUS, user.getActivityStatus());
            contentValues.put(USER_PHONE, user.getPhone());
            contentValues.put(USER_LAST_SEEN_PRIVACY, user.getLastSeenPrivacy());
            contentValues.put(USER_PROFILE_PHOTO_PRIVACY, user.getProfilePhotoPrivacy());
            contentValues.put(USER_ACTIVITY_STATUS_PRIVACY, user.getActivityStatusPrivacy());
            contentValues.put(USER_LOCATION_PRIVACY, user.getLocationPrivacy());
            contentValues.put(USER_MESSAGING_PRIVACY, user.getMessagingPrivacy());
            contentValues.put(USER_MOMENTS_STUFF_PRIVACY, user.getMomentsStuffPrivacy());

            db.insert(USER_TABLE_NAME,null,contentValues);
        }
    }

    public boolean isUserAlreadyAdded(int userId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The quoted id is compared with the integer userId column, where SQLite's numeric
        // affinity makes "5" match 5.
        String selectQuery = "SELECT  * FROM " + USER_TABLE_NAME +" WHERE " + USER_ID + " = \"" + userId + "\"";
        Cursor cur = db.rawQuery(selectQuery , null);
        return hasRows(cur);
    }

    /**
     * Returns the users whose stored place name equals the given name exactly; the user's location
     * field is left unset on the returned objects.
     */
    public List<User> getUsersForPlace(String place)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + USER_TABLE_NAME +" WHERE " + USER_PLACE_NAME + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(place)});
        cur.moveToFirst();

        List<User> userList = new ArrayList<>();
        while(!cur.isAfterLast())
        {
            User user = new User();
            user.setUserId(cur.getInt(cur.getColumnIndex(USER_ID)));
            user.setUserName(cur.getString(cur.getColumnIndex(USER_NAME)));
            user.setProfile_image(cur.getString(cur.getColumnIndex(USER_PROFILE_IMAGE)));
            user.setMale(cur.getInt(cur.getColumnIndex(USER_IS_MALE)) == 1);
            user.setActivityStatus(cur.getString(cur.getColumnIndex(USER_ACTIVITY_STATUS)));
            user.setPhone(cur.getString(cur.getColumnIndex(USER_PHONE)));
            user.setLastSeenPrivacy(cur.getInt(cur.getColumnIndex(USER_LAST_SEEN_PRIVACY)));
            user.setProfilePhotoPrivacy(cur.getInt(cur.getColumnIndex(USER_PROFILE_PHOTO_PRIVACY)));
            user.setActivityStatusPrivacy(cur.getInt(cur.getColumnIndex(USER_ACTIVITY_STATUS_PRIVACY)));
            user.setLocationPrivacy(cur.getInt(cur.getColumnIndex(USER_LOCATION_PRIVACY)));
            user.setMessagingPrivacy(cur.getInt(cur.getColumnIndex(USER_MESSAGING_PRIVACY)));
            user.setMomentsStuffPrivacy(cur.getInt(cur.getColumnIndex(USER_MOMENTS_STUFF_PRIVACY)));

            userList.add(user);
            cur.moveToNext();
        }
        cur.close();

        return userList;
    }

    /**
     * Looks the id up in contacts first, then poondiUser, then nearbyUser, returning the first
     * table's row that matches, or null when none does.
     */
    public User getUserById(int userId)
    {
        User user = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + CONTACTS_TABLE_NAME +" WHERE " + CONTACTS_COLUMN_ID + " = " + userId;
        Cursor cur = db.rawQuery(selectQuery , null);
        cur.moveToFirst();
        if(cur.getCount() > 0)
        {
            user = new User();
            user.setUserId(cur.getInt(cur.getColumnIndex(CONTACTS_COLUMN_ID)));
            user.setUserName(cur.getString(cur.getColumnIndex(CONTACTS_COLUMN_NAME)));
            user.setProfile_image(cur.getString(cur.getColumnIndex(CONTACTS_COLUMN_IMAGE_URL)));
            user.setMale(cur.getInt(cur.getColumnIndex(CONTACTS_GENDER)) == 1);
            user.setPhone(cur.getString(cur.getColumnIndex(CONTACTS_COLUMN_PHONE)));
            user.setLocation(cur.getString(cur.getColumnIndex(CONTACTS_LOCATION)));
            user.setActivityStatus(cur.getString(cur.getColumnIndex(CONTACTS_ACTIVITY_STATUS)));
            user.setLastSeenPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_LAST_SEEN_PRIVACY)));
            user.setProfilePhotoPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_PROFILE_PHOTO_PRIVACY)));
            user.setActivityStatusPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_ACTIVITY_STATUS_PRIVACY)));
            user.setLocationPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_LOCATION_PRIVACY)));
            user.setMessagingPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_MESSAGING_PRIVACY)));
            user.setMomentsStuffPrivacy(cur.getInt(cur.getColumnIndex(CONTACTS_MOMENTS_STUFF_PRIVACY)));
            cur.close();
        }
        else
        {
            cur.close();
            // Falls back to the place users table only after the contacts lookup found no row; the
            // previous cursor is closed first because the variable is reused.
            selectQuery = "SELECT  * FROM " + USER_TABLE_NAME +" WHERE " + USER_ID + " = " + userId;
            cur = db.rawQuery(selectQuery , null);
            cur.moveToFirst();
            if(cur.getCount() > 0)
            {
                user = new User();
                user.setUserId(cur.getInt(cur.getColumnIndex(USER_ID)));
                user.setUserName(cur.getString(cur.getColumnIndex(USER_NAME)));
                user.setProfile_image(cur.getString(cur.getColumnIndex(USER_PROFILE_IMAGE)));
                user.setMale(cur.getInt(cur.getColumnIndex(USER_IS_MALE)) == 1);
                user.setPhone(cur.getString(cur.getColumnIndex(USER_PHONE)));
                user.setLocation(cur.getString(cur.getColumnIndex(USER_PLACE_NAME)));
                user.setActivityStatus(cur.getString(cur.getColumnIndex(USER_ACTIVITY_STATUS)));
                user.setLastSeenPrivacy(cur.getInt(cur.getColumnIndex(USER_LAST_SEEN_PRIVACY)));
                user.setProfilePhotoPrivacy(cur.getInt(cur.getColumnIndex(USER_PROFILE_PHOTO_PRIVACY)));
                user.setActivityStatusPrivacy(cur.getInt(cur.getColumnIndex(USER_ACTIVITY_STATUS_PRIVACY)));
                user.setLocationPrivacy(cur.getInt(cur.getColumnIndex(USER_LOCATION_PRIVACY)));
                user.setMessagingPrivacy(cur.getInt(cur.getColumnIndex(USER_MESSAGING_PRIVACY)));
                user.setMomentsStuffPrivacy(cur.getInt(cur.getColumnIndex(USER_MOMENTS_STUFF_PRIVACY)));
                cur.close();
            }
            else
            {
                cur.close();
                // Last fallback; here the location is filled from the nearby user's place name
                // column.
                selectQuery = "SELECT  * FROM " + NEARBY_USER_TABLE_NAME +" WHERE " + NEARBY_USER_ID + " = " + userId;
                cur = db.rawQuery(selectQuery , null);
                cur.moveToFirst();
                if(cur.getCount() > 0)
                {
                    user = new User();
                    user.setUserId(cur.getInt(cur.getColumnIndex(NEARBY_USER_ID)));
                    user.setUserName(cur.getString(cur.getColumnIndex(NEARBY_USER_NAME)));
                    user.setProfile_image(cur.getString(cur.getColumnIndex(NEARBY_USER_PROFILE_IMAGE)));
                    user.setMale(cur.getInt(cur.getColumnIndex(NEARBY_USER_IS_MALE)) == 1);
                    user.setPhone(cur.getString(cur.getColumnIndex(NEARBY_USER_PHONE)));
                    user.setLocation(cur.getString(cur.getColumnIndex(NEARBY_USER_PLACE_NAME)));
                    user.setActivityStatus(cur.getString(cur.getColumnIndex(NEARBY_USER_ACTIVITY_STATUS)));
                    user.setLastSeenPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_LAST_SEEN_PRIVACY)));
                    user.setProfilePhotoPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_PROFILE_PHOTO_PRIVACY)));
                    user.setActivityStatusPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_ACTIVITY_STATUS_PRIVACY)));
                    user.setLocationPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_LOCATION_PRIVACY)));
                    user.setMessagingPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_MESSAGING_PRIVACY)));
                    user.setMomentsStuffPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_MOMENTS_STUFF_PRIVACY)));
                }
                cur.close();
            }
        }
        return user;
    }

    /**
     * Clears poondiUser entirely, including users kept by deleteUsersForPlace because they have an
     * inbox row.
     */
    public void deleteAllUsers()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table = USER_TABLE_NAME;
        db.execSQL("delete from " + table);
    }

    //nearby user table methods

    public void insertNearbyUser(NearbyUser user)
    {
        // Stores a nearby user with its coordinates; an id already in the table means nothing is
        // written and no existing row is refreshed.
        SQLiteDatabase db = this.getWritableDatabase();
        if(!isNearbyUserAlreadyAdded(user.getUserId()))
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(NEARBY_USER_NAME, user.getUserName());
            contentValues.put(NEARBY_USER_ID, user.getUserId());
            contentValues.put(NEARBY_USER_PROFILE_IMAGE, user.getProfilePhoto());
            contentValues.put(NEARBY_USER_PLACE_NAME, user.getLocation());
            contentValues.put(NEARBY_USER_IS_MALE, user.isMale() ? 1 : 0);
            contentValues.put(NEARBY_USER_LAT, user.getLat());
            contentValues.put(NEARBY_USER_LNG, user.getLng());
            contentValues.put(NEARBY_USER_ACTIVITY_STATUS, user.getActivityStatus());
            contentValues.put(NEARBY_USER_PHONE, user.getPhone());
            contentValues.put(NEARBY_USER_LAST_SEEN_PRIVACY, user.getLastSeenPrivacy());
            contentValues.put(NEARBY_USER_PROFILE_PHOTO_PRIVACY, user.getProfilePhotoPrivacy());
            contentValues.put(NEARBY_USER_ACTIVITY_STATUS_PRIVACY, user.getActivityStatusPrivacy());
            contentValues.put(NEARBY_USER_LOCATION_PRIVACY, user.getLocationPrivacy());
            contentValues.put(NEARBY_USER_MESSAGING_PRIVACY, user.getMessagingPrivacy());
            contentValues.put(NEARBY_USER_MOMENTS_STUFF_PRIVACY, user.getMomentsStuffPrivacy());

            db.insert(NEARBY_USER_TABLE_NAME,null,contentValues);
        }
    }

    /**
     * Like isUserAlreadyAdded, the quoted id matches the integer column through numeric affinity.
     */
    public boolean isNearbyUserAlreadyAdded(int userId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + NEARBY_USER_TABLE_NAME +" WHERE " + NEARBY_USER_ID + " = \"" + userId + "\"";
        Cursor cur = db.rawQuery(selectQuery , null);
        return hasRows(cur);
    }

    /**
     * Reads every nearby user, including coordinates as doubles; no sorting is applied.
     */
    public List<NearbyUser> getAllNearbyUsers()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + NEARBY_USER_TABLE_NAME;
        Cursor cur = db.rawQuery(selectQuery , null);
        cur.moveToFirst();

        List<NearbyUser> userList = new ArrayList<>();
        while(!cur.isAfterLast())
        {
            NearbyUser nearbyUser = new NearbyUser();
            nearbyUser.setUserId(cur.getInt(cur.getColumnIndex(NEARBY_USER_ID)));
            nearbyUser.setUserName(cur.getString(cur.getColumnIndex(NEARBY_USER_NAME)));
            nearbyUser.setProfilePhoto(cur.getString(cur.getColumnIndex(NEARBY_USER_PROFILE_IMAGE)));
            nearbyUser.setMale(cur.getInt(cur.getColumnIndex(NEARBY_USER_IS_MALE)) == 1);
            nearbyUser.setActivityStatus(cur.getString(cur.getColumnIndex(NEARBY_USER_ACTIVITY_STATUS)));
            nearbyUser.setLat(cur.getDouble(cur.getColumnIndex(NEARBY_USER_LAT)));
            nearbyUser.setLng(cur.getDouble(cur.getColumnIndex(NEARBY_USER_LNG)));
            nearbyUser.setPhone(cur.getString(cur.getColumnIndex(NEARBY_USER_PHONE)));
            nearbyUser.setLastSeenPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_LAST_SEEN_PRIVACY)));
            nearbyUser.setProfilePhotoPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_PROFILE_PHOTO_PRIVACY)));
            nearbyUser.setActivityStatusPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_ACTIVITY_STATUS_PRIVACY)));
            nearbyUser.setLocationPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_LOCATION_PRIVACY)));
            nearbyUser.setMessagingPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_MESSAGING_PRIVACY)));
            nearbyUser.setMomentsStuffPrivacy(cur.getInt(cur.getColumnIndex(NEARBY_USER_MOMENTS_STUFF_PRIVACY)));
            userList.add(nearbyUser);
            cur.moveToNext();
        }
        cur.close();

        return userList;
    }

    /**
     * Clears nearbyUser without a broadcast.
     */
    public void deleteAllNearbyUsers()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table = NEARBY_USER_TABLE_NAME;
        db.execSQL("delete from " + table);
    }
    
    //MOMENTS Table methods

    public boolean insertMoment(SharedMoment moment)
    {
        // Returns false without writing when the moment id is already stored; the creation date is
        // saved as a Utils.getDateString string.
        if(!isMomentAlreadyAdded(moment.getMomentId()))
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MOMENT_ID, moment.getMomentId());
            contentValues.put(MOMENT_CONTENT_URL, moment.getContentUrl());
            contentValues.put(MOMENT_CREATION_DATE, Utils.getDateString(moment.getCreationDate()));
            contentValues.put(MOMENT_MEDIA_TYPE, moment.getMediaType());
            contentValues.put(MOMENT_CITY, moment.getCityName());
            contentValues.put(MOMENT_PLACE, moment.getPlaceName());
            contentValues.put(MOMENT_PLACE_ID, moment.getPlaceId());
            contentValues.put(MOMENT_CREATOR_NAME, moment.getCreatorName());
            contentValues.put(MOMENT_CREATOR_ID, moment.getCreatorId());
            contentValues.put(MOMENT_CREATOR_IMAGE_URL, moment.getCreatorImageUrl());
            db.insert(MOMENT_TABLE_NAME, null, contentValues);
            return true;
        }
        return false;
    }

    /**
     * Matches the moment id as a bound string parameter against the integer column.
     */
    public boolean isMomentAlreadyAdded(String momentId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + MOMENT_TABLE_NAME +" WHERE " + MOMENT_ID + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(momentId)});
        return hasRows(cur);
    }

    /**
     * Returns the moments whose place id equals the given one, in cursor order, with the date
     * parsed by Utils.getDate.
     */
    public  List<SharedMoment> getMomentsForPlace(String placeId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + MOMENT_TABLE_NAME +" WHERE " + MOMENT_PLACE_ID + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(placeId)});
        cur.moveToFirst();

        List<SharedMoment> momentList = new ArrayList<>();
        while(!cur.isAfterLast())
        {
            SharedMoment moment = new SharedMoment();
            moment.setMomentId(cur.getString(cur.getColumnIndex(MOMENT_ID)));
            moment.setContentUrl(cur.getString(cur.getColumnIndex(MOMENT_CONTENT_URL)));
            moment.setMediaType(cur.getString(cur.getColumnIndex(MOMENT_MEDIA_TYPE)));
            moment.setCreationDate(Utils.getDate(cur.getString(cur.getColumnIndex(MOMENT_CREATION_DATE))));
            moment.setCityName(cur.getString(cur.getColumnIndex(MOMENT_CITY)));
            moment.setPlaceId(cur.getString(cur.getColumnIndex(MOMENT_PLACE_ID)));
            moment.setPlaceName(cur.getString(cur.getColumnIndex(MOMENT_PLACE)));
            moment.setCreatorId(cur.getString(cur.getColumnIndex(MOMENT_CREATOR_ID)));
            moment.setCreatorName(cur.getString(cur.getColumnIndex(MOMENT_CREATOR_NAME)));
            moment.setCreatorImageUrl(cur.getString(cur.getColumnIndex(MOMENT_CREATOR_IMAGE_URL)));
            momentList.add(moment);
            cur.moveToNext();
        }
        cur.close();

        return momentList;
    }

    /**
     * Clears all moments; deleteAllPoondi also calls this.
     */
    public void deleteAllMoments()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table = MOMENT_TABLE_NAME;
        db.execSQL("delete from " + table);
    }

    //Other methods

    public void deleteAllAppData()
    {
        // Empties every table in turn. Contacts, inbox and messages are cleared before places, so
        // by the time deleteAllPoondi runs no inbox rows remain and each user it finds for a place
        // is removed.
        deleteAllFBFriends();
        deleteAllContacts();
        deleteAllInbox();
        deleteAllMessages();
        deleteAllPoondi();
        deleteAllUsers();
        deleteAllNearbyUsers();
        deleteAllFriendRrequest();
        deleteAllImages();
        deleteAllMoments();
    }

    //friend request methods

    public void insertFriendRequest(FriendRequest friendRequest)
    {
        // Inserts the request only when its id is new; the FRIEND_REQUEST_ACTION broadcast is sent
        // only on a real insert.
        if(!isFriendRequestAlreadyAdded(friendRequest.getRequestId()))
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(FRIEND_REQUEST_ID, friendRequest.getRequestId());
            contentValues.put(FRIEND_REQUEST_USER_ID, friendRequest.getUserId());
            contentValues.put(FRIEND_REQUEST_USER_NAME, friendRequest.getUserName());
            contentValues.put(FRIEND_REQUEST_PROFILE_IMAGE, friendRequest.getProfileImageUrl());
            db.insert(FRIEND_REQUEST_TABLE_NAME, null, contentValues);
            context.sendBroadcast(new Intent(FRIEND_REQUEST_ACTION));
            Log.d("DBHelper", "insertFriendRequest: friend request successfully added");
        }
        else
        {
            Log.d("DBHelper", "insertFriendRequest: friend request already added");
        }
    }

    /**
     * Reads every stored request in cursor order.
     */
    public List<FriendRequest> getAllFriendRequest()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + FRIEND_REQUEST_TABLE_NAME , null);
        cur.moveToFirst();
        List<FriendRequest> friendRequestList = new ArrayList<>();
        while(!cur.isAfterLast())
        {
            FriendRequest friendRequest = new FriendRequest();
            friendRequest.setRequestId(cur.getInt(cur.getColumnIndex(FRIEND_REQUEST_ID)));
            friendRequest.setUserId(cur.getInt(cur.getColumnIndex(FRIEND_REQUEST_USER_ID)));
            friendRequest.setUserName(cur.getString(cur.getColumnIndex(FRIEND_REQUEST_USER_NAME)));
            friendRequest.setProfileImageUrl(cur.getString(cur.getColumnIndex(FRIEND_REQUEST_PROFILE_IMAGE)));
            friendRequestList.add(friendRequest);
            cur.moveToNext();
        }
        cur.close();
        return friendRequestList;
    }

    /**
     * Clears all requests without a broadcast.
     */
    public void deleteAllFriendRrequest()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table = FRIEND_REQUEST_TABLE_NAME;
        db.execSQL("delete from " + table);
    }

    public void deleteFriendRequest(int requestId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is placed in the SQL as a number; both broadcasts are sent even when no row had
        // this id.
        String deleteQuery = "delete from " + FRIEND_REQUEST_TABLE_NAME + " where " + FRIEND_REQUEST_ID + " = " + requestId;
        db.execSQL(deleteQuery);
        context.sendBroadcast(new Intent(FRIEND_REQUEST_ACTION));
        context.sendBroadcast(new Intent(DATA_UPDATE_ACTION));
        Log.d("DBHelper", "deleteFriendRequest: friend request deleted for id " + deleteQuery);

    }

    /**
     * Checks by the integer request id placed directly in the SQL.
     */
    public boolean isFriendRequestAlreadyAdded(int requestId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + FRIEND_REQUEST_TABLE_NAME +" WHERE " + FRIEND_REQUEST_ID + " = " + requestId;
        Cursor cur = db.rawQuery(selectQuery , null);
        return hasRows(cur);
    }

    //Images methods
    public void insertImageData(String imageUrl, byte[] imageData)
    {
        // Works as an upsert on the URL: the bytes are always set, and the URL is added to the
        // values only for an insert, while an existing row is updated in place by matching the
        // URL.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(IMAGE_DATA, imageData);
        if(!isImageAvailable(imageUrl))
        {
            contentValues.put(IMAGE_URL, imageUrl);
            db.insert(IMAGE_TABLE_NAME, null, contentValues);
        }
        else
        {
            db.update(IMAGE_TABLE_NAME , contentValues, IMAGE_URL + " = ?", new String[]{String.valueOf(imageUrl)});
        }
    }

    /**
     * True when at least one cached row has exactly this URL.
     */
    public boolean isImageAvailable(String imageUrl)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + IMAGE_TABLE_NAME + " WHERE " + IMAGE_URL + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(imageUrl)});
        return hasRows(cur);
    }

    /**
     * Returns the cached bytes for the URL, or null when nothing is cached; only the first
     * matching row is read.
     */
    public byte[] getImageByUrl(String imageUrl)
    {
        byte[] imageData = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + IMAGE_TABLE_NAME + " WHERE " + IMAGE_URL + " = ?";
        Cursor cur = db.rawQuery(selectQuery , new String[]{String.valueOf(imageUrl)});
        cur.moveToFirst();
        if(cur.getCount() > 0)
        {
            imageData = cur.getBlob(cur.getColumnIndex(IMAGE_DATA));
        }
        cur.close();
        return imageData;
    }

    /**
     * Clears the whole image cache.
     */
    public void deleteAllImages()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table = IMAGE_TABLE_NAME;
        db.execSQL("delete from " + table);
    }

    /**
     * Copies one user's current details into every table that holds that user's id: poondiUser,
     * nearbyUser, the inbox sender fields, message sender and recipient names, and contacts. Each
     * update matches by id only, so a table without the user is left untouched and no rows are
     * inserted.
     */
    public void updateUser(User user)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_NAME , user.getUserName());
        contentValues.put(USER_PROFILE_IMAGE , user.getProfile_image());
        contentValues.put(USER_IS_MALE , user.isMale() ? 1 : 0);
        contentValues.put(USER_ACTIVITY_STATUS , user.getActivityStatus());
        contentValues.put(USER_PLACE_NAME , user.getLocation());
        contentValues.put(USER_PHONE , user.getPhone());
        contentValues.put(USER_LAST_SEEN_PRIVACY , user.getLastSeenPrivacy());
        contentValues.put(USER_PROFILE_PHOTO_PRIVACY , user.getProfilePhotoPrivacy());
        contentValues.put(USER_ACTIVITY_STATUS_PRIVACY , user.getActivityStatusPrivacy());
        contentValues.put(USER_LOCATION_PRIVACY , user.getLocationPrivacy());
        contentValues.put(USER_MESSAGING_PRIVACY , user.getMessagingPrivacy());
        contentValues.put(USER_MOMENTS_STUFF_PRIVACY, user.getMomentsStuffPrivacy());
        // The id is placed in the where clause as a number, matching the integer userId column.
        db.update(USER_TABLE_NAME , contentValues, USER_ID + "=" + user.getUserId(), null);

        contentValues = new ContentValues();
        contentValues.put(NEARBY_USER_NAME , user.getUserName());
        contentValues.put(NEARBY_USER_PROFILE_IMAGE , user.getProfile_image());
        contentValues.put(NEARBY_USER_IS_MALE , user.isMale() ? 1 : 0);
        contentValues.put(NEARBY_USER_ACTIVITY_STATUS , user.getActivityStatus());
        contentValues.put(NEARBY_USER_PLACE_NAME , user.getLocation());
        contentValues.put(NEARBY_USER_PHONE , user.getPhone());
        contentValues.put(NEARBY_USER_LAST_SEEN_PRIVACY , user.getLastSeenPrivacy());
        contentValues.put(NEARBY_USER_PROFILE_PHOTO_PRIVACY , user.getProfilePhotoPrivacy());
        contentValues.put(NEARBY_USER_ACTIVITY_STATUS_PRIVACY , user.getActivityStatusPrivacy());
        contentValues.put(NEARBY_USER_LOCATION_PRIVACY , user.getLocationPrivacy());
        contentValues.put(NEARBY_USER_MESSAGING_PRIVACY , user.getMessagingPrivacy());
        contentValues.put(NEARBY_USER_MOMENTS_STUFF_PRIVACY, user.getMomentsStuffPrivacy());
        db.update(NEARBY_USER_TABLE_NAME , contentValues, NEARBY_USER_ID + "=" + user.getUserId(), null);

        contentValues = new ContentValues();
        contentValues.put(INBOX_FROM_NAME , user.getUserName());
        contentValues.put(INBOX_PROFILE_IMAGE , user.getProfile_image());
        // Only the sender name and image are refreshed in inbox rows where this user is the
        // sender.
        db.update(INBOX_TABLE_NAME, contentValues, INBOX_FROM_ID + "=" + user.getUserId(), null);

        // The name is refreshed wherever the user sent a message; the next update does the same
        // where the user is the recipient.
        contentValues = new ContentValues();
        contentValues.put(MESSAGE_FROM_NAME , user.getUserName());
        db.update(MESSAGE_TABLE_NAME , contentValues, MESSAGE_FROM_ID + "=" + user.getUserId(), null);

        contentValues = new ContentValues();
        contentValues.put(MESSAGE_TO_NAME , user.getUserName());
        db.update(MESSAGE_TABLE_NAME , contentValues, MESSAGE_TO_ID + "=" + user.getUserId(), null);

        // Contact rows get name, phone, image, location, status and privacy values; the gender
        // column is not part of this update.
        contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_NAME , user.getUserName());
        contentValues.put(CONTACTS_COLUMN_PHONE , user.getPhone());
        contentValues.put(CONTACTS_COLUMN_IMAGE_URL , user.getProfile_image());
        contentValues.put(CONTACTS_LOCATION , user.getLocation());
        contentValues.put(CONTACTS_ACTIVITY_STATUS , user.getActivityStatus());
        contentValues.put(CONTACTS_LAST_SEEN_PRIVACY , user.getLastSeenPrivacy());
        contentValues.put(CONTACTS_PROFILE_PHOTO_PRIVACY , user.getProfilePhotoPrivacy());
        contentValues.put(CONTACTS_ACTIVITY_STATUS_PRIVACY , user.getActivityStatusPrivacy());
        contentValues.put(CONTACTS_LOCATION_PRIVACY , user.getLocationPrivacy());
        contentValues.put(CONTACTS_MESSAGING_PRIVACY , user.getMessagingPrivacy());
        contentValues.put(CONTACTS_MOMENTS_STUFF_PRIVACY, user.getMomentsStuffPrivacy());
        db.update(CONTACTS_TABLE_NAME , contentValues, CONTACTS_COLUMN_ID + "=" + user.getUserId(), null);

        // Extras use the USER_* column names as keys, so a receiver reads the new values back with
        // those same constants.
        Intent intent = new Intent(USER_INFO_UPDATE_ACTION);
        intent.putExtra(USER_ID, user.getUserId());
        intent.putExtra(USER_NAME, user.getUserName());
        intent.putExtra(USER_PROFILE_IMAGE, user.getProfile_image());
        intent.putExtra(USER_IS_MALE, user.isMale());
        intent.putExtra(USER_ACTIVITY_STATUS, user.getActivityStatus());
        intent.putExtra(USER_PLACE_NAME, user.getLocation());
        intent.putExtra(USER_PHONE, user.getPhone());
        intent.putExtra(USER_LAST_SEEN_PRIVACY, user.getLastSeenPrivacy());
        intent.putExtra(USER_PROFILE_PHOTO_PRIVACY, user.getProfilePhotoPrivacy());
        intent.putExtra(USER_ACTIVITY_STATUS_PRIVACY, user.getActivityStatusPrivacy());
        intent.putExtra(USER_LOCATION_PRIVACY, user.getLocationPrivacy());
        intent.putExtra(USER_MESSAGING_PRIVACY, user.getMessagingPrivacy());
        intent.putExtra(USER_MOMENTS_STUFF_PRIVACY, user.getMomentsStuffPrivacy());
        // Passing the permission limits delivery to receivers that hold USER_INFO_PERMISSION.
        context.sendBroadcast(intent, USER_INFO_PERMISSION);
    }

}
