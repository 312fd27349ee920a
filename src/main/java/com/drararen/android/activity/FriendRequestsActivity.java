/*
 * Lists pending friend requests read from the local database and keeps that list current while the
 * screen is in the foreground. Each load first cancels the notification posted under
 * NOTIFICATION_ID, then either binds a fresh adapter or, when no requests remain, leaves the
 * screen. A broadcast receiver triggers the same load for three actions. It is registered in
 * onResume and unregistered in onPause, so these reloads happen only between those calls.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.FriendRequest;
import com.drararen.android.R;
import com.drararen.android.adapters.FriendRequestListAdapter;

import java.util.List;

public class FriendRequestsActivity extends Activity {
    /**
     * Used both as the PendingIntent request code and as the id of the notification that is
     * cancelled.
     */
    public static final int NOTIFICATION_ID = 12332424;
    private ListView listView;
    private DBHelper poondiAppDB;
    private FriendRequestListAdapter adapter;
    /**
     * Reloads on any action registered in onResume; the intent's contents are not read.
     */
    BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            loadFriendRequestList();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request_list);
        poondiAppDB = new DBHelper(this);
        listView = (ListView) findViewById(R.id.list);
        // onResume loads again right after this, so on first start the list is read twice.
        loadFriendRequestList();
        // Tapping the title bar acts like the system back button.
        findViewById(R.id.user_activity_title_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void loadFriendRequestList() {
        hideNotificationIfVisible();
        final List<FriendRequest> friendRequestList = poondiAppDB
                .getAllFriendRequest();
        // An empty list closes the screen through onBackPressed instead of showing nothing. The
        // adapter gets the result of a second database query, not friendRequestList.
        if (friendRequestList.size() > 0) {
            adapter = new FriendRequestListAdapter(this,
                    poondiAppDB.getAllFriendRequest());
            listView.setAdapter(adapter);
        } else {
            onBackPressed();
        }
    }

    private void hideNotificationIfVisible() {
        Intent notificationIntent = new Intent(this, MessageActivity.class);
        // Builds a PendingIntent for MessageActivity with the same request code, replacing any
        // matching one because of FLAG_CANCEL_CURRENT. The system NotificationManager then cancels
        // the notification with NOTIFICATION_ID.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent != null) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up changes made while paused before listening for new broadcasts.
        loadFriendRequestList();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("user_info_changed");
        intentFilter.addAction("friend_request_inserted");
        intentFilter.addAction("datachanged");
        registerReceiver(dataUpdateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws an exception.
        unregisterReceiver(dataUpdateReceiver);
    }
}
