package com.drararen.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.FriendRequest;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.activity.FriendRequestsActivity;
import com.drararen.android.activity.MessageActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Receives the pushes in the old GCM way: the push service delivers each as a broadcast.
 * <p>
 * com.google.android.c2dm.intent.REGISTRATION: extra "registration_id", the device's id. It is
 * kept in GCMPrefrences (UiRegister sends it as the device token with sign up and log in) and,
 * when a user is signed in, sent to the server with UserController.registerGCMId.
 * <p>
 * com.google.android.c2dm.intent.RECEIVE: extra "type", and extra "data", a JSON object whose keys
 * are the field names of the type's holder (ids and dates as strings, privacy settings as ints,
 * dates in the format of Utils.getDate):
 * <ul>
 * <li>"message", a MessageResponse (message_title is the text): stored in the messages and the
 * inbox; the open conversation with the sender gets it through Configs.UPDATE_MESSAGES, otherwise
 * a notification with the sender's id opens MessageActivity on the thread.</li>
 * <li>"friend_request", a FriendRequestResponse (user_id is the sender): stored, and a
 * notification with FriendRequestsActivity.NOTIFICATION_ID opens FriendRequestsActivity.</li>
 * <li>"friend_request_accepted", a FriendRequestAcceptResponse: the user is a new contact.</li>
 * <li>"user_updated", a UserResponse: the user's new profile goes to DBHelper.updateUser.</li>
 * </ul>
 */
public class GCMBroadcastReceiver extends BroadcastReceiver implements ServiceListener {

    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            new GCMPrefrences(context).setRegistrationId(registrationId);
            if (!new UserPreferences(context).isLogout()) {
                new UserController(context.getApplicationContext(), this).registerGCMId(registrationId);
            }
            return;
        }
        String type = intent.getStringExtra("type");
        String data = intent.getStringExtra("data");
        DBHelper poondiAppDB = new DBHelper(context);
        try {
            switch (type) {
                case "message":
                    onMessage(context, poondiAppDB, parse(data, MessageResponse.class));
                    break;
                case "friend_request":
                    FriendRequestResponse request = parse(data, FriendRequestResponse.class);
                    FriendRequest friendRequest = new FriendRequest();
                    friendRequest.setRequestId(Integer.parseInt(request.request_id));
                    friendRequest.setUserId(Integer.parseInt(request.user_id));
                    friendRequest.setUserName(request.full_name);
                    friendRequest.setProfileImageUrl(request.profile_image_url);
                    poondiAppDB.insertFriendRequest(friendRequest);
                    notify(context, FriendRequestsActivity.NOTIFICATION_ID, request.full_name,
                            "Sent you a friend request", new Intent(context, FriendRequestsActivity.class));
                    break;
                case "friend_request_accepted":
                    FriendRequestAcceptResponse accepted = parse(data, FriendRequestAcceptResponse.class);
                    poondiAppDB.insertContact(toUser(accepted.user_id, accepted.gender,
                            accepted.phone_number, accepted.location, accepted.full_name,
                            accepted.profile_image_url, accepted.activity_status,
                            accepted.last_seen_privacy, accepted.profile_photo_privacy,
                            accepted.activity_status_privacy, accepted.location_privacy,
                            accepted.messaging_privacy, accepted.moments_stuff_privacy));
                    break;
                case "user_updated":
                    UserResponse updated = parse(data, UserResponse.class);
                    poondiAppDB.updateUser(toUser(updated.user_id, updated.gender,
                            updated.phone_number, updated.location, updated.full_name,
                            updated.profile_image_url, updated.activity_status, updated.last_seen_privacy,
                            updated.profile_photo_privacy, updated.activity_status_privacy,
                            updated.location_privacy, updated.messaging_privacy,
                            updated.moments_stuff_privacy));
                    break;
            }
        } catch (JSONException | ReflectiveOperationException e) {
            Log.e(TAG, "onReceive: can't read the " + type + " push: " + data, e);
        }
    }

    private void onMessage(Context context, DBHelper poondiAppDB, MessageResponse push) {
        Date date = Utils.getDate(push.created_date);
        Message message = new Message(push.thread_id, push.message_id, push.user_id_from, push.full_name,
                push.user_id_to, push.user_name_to, "text", date, push.message_title, false);
        poondiAppDB.insertMessage(message);
        if (poondiAppDB.isInboxAdded(push.thread_id)) {
            poondiAppDB.updateInbox(push.thread_id, push.message_title, date);
        } else {
            Inbox inbox = new Inbox();
            inbox.setThreadId(push.thread_id);
            inbox.setMessageId(Integer.parseInt(push.message_id));
            inbox.setFromId(Integer.parseInt(push.user_id_from));
            inbox.setFromName(push.full_name);
            inbox.setProfileImage(push.sender_image_url);
            inbox.setDate(date);
            inbox.setMessage(push.message_title);
            poondiAppDB.insertInbox(inbox);
        }

        if (MessageActivity.canShowNotification(push.user_id_from)) {
            Intent open = new Intent(context, MessageActivity.class);
            open.putExtra("from_id", push.user_id_from);
            open.putExtra("from_name", push.full_name);
            open.putExtra("thread_id", push.thread_id);
            open.putExtra("receiver_image_url", push.sender_image_url);
            notify(context, Integer.parseInt(push.user_id_from), push.full_name, push.message_title, open);
        } else {
            Intent update = new Intent(Configs.UPDATE_MESSAGES);
            update.putExtra("message", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(update);
        }
    }

    /**
     * The notification's id is also its PendingIntent's request code, as the screens that cancel
     * it expect.
     */
    private static void notify(Context context, int id, String title, String text, Intent open) {
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /**
     * Fills the holder's public fields from the JSON keys of the same names.
     */
    private static <T> T parse(String data, Class<T> holderClass)
            throws JSONException, ReflectiveOperationException {
        JSONObject json = new JSONObject(data);
        T holder = holderClass.newInstance();
        for (Field field : holderClass.getFields()) {
            if (json.has(field.getName())) {
                field.set(holder, field.getType() == int.class ? json.getInt(field.getName())
                        : json.getString(field.getName()));
            }
        }
        return holder;
    }

    private static User toUser(String userId, String gender, String phone, String location, String name,
                               String image, String activityStatus, int lastSeenPrivacy, int profilePhotoPrivacy,
                               int activityStatusPrivacy, int locationPrivacy, int messagingPrivacy,
                               int momentsStuffPrivacy) {
        User user = new User();
        user.setUserId(Integer.parseInt(userId));
        user.setMale("male".equals(gender));
        user.setPhone(phone);
        user.setLocation(location);
        user.setUserName(name);
        user.setProfile_image(image);
        user.setActivityStatus(activityStatus);
        user.setLastSeenPrivacy(lastSeenPrivacy);
        user.setProfilePhotoPrivacy(profilePhotoPrivacy);
        user.setActivityStatusPrivacy(activityStatusPrivacy);
        user.setLocationPrivacy(locationPrivacy);
        user.setMessagingPrivacy(messagingPrivacy);
        user.setMomentsStuffPrivacy(momentsStuffPrivacy);
        return user;
    }

    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {
        // Nothing waits for the answer to registerGCMId.
    }
}
