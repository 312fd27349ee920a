/*
 * Lists the user's contacts alphabetically from the local database and shows a rotating banner of
 * pending friend requests. onCreateView binds an adapter to a shared usersList and asks
 * ContactsController to sync Fb contacts, contacts and friend requests whenever preferences mark
 * them as unsynced. The Fb sync reports back through onResponse, which reloads from the database.
 * While resumed, a broadcast receiver reloads both the list and the banner on data-change actions;
 * onPause unregisters it, so the two lifecycle calls must stay paired.
 */
package com.drararen.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.ContactsController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.FriendRequest;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.activity.FriendRequestsActivity;
import com.drararen.android.adapters.ContactsListAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsFragment extends Fragment implements ServiceListener {
    ListView list;
    View view;
    List<User> usersList;
    ContactsListAdapter adapter;
    ContactsController contactsController;
    TextView defaultText;
    DBHelper poondiAppDB;
    View viewFriendRequest;
    List<FriendRequest> friendRequestList;
    TextView textViewRequestCount;
    ImageView imageViewRequestImage;
    Animation fadeInAnimation, fadeOutAnimation;
    UserPreferences preferences;
    EditText phoneEditText;
    Button updatePhoneButton;
    Context context;
    /**
     * Index of the friend request whose image the banner loads next; checkFriendRequest resets it
     * to 0.
     */
    int currentRequestShown = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the tabbed menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        getActivity().getMenuInflater().inflate(R.menu.tabbed, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        contactsController = new ContactsController(context, this);
        poondiAppDB = new DBHelper(context);
        preferences = new UserPreferences(context);
        view = inflater.inflate(R.layout.fragment_ui_contacts, container, false);
        usersList = new ArrayList<>();

        list = (ListView) view.findViewById(R.id.list);
        // The adapter keeps this same list instance, so later loads change usersList in place and
        // then call notifyDataSetChanged.
        adapter = new ContactsListAdapter(context, usersList);
        list.setAdapter(adapter);
        defaultText = (TextView) view.findViewById(R.id.txt_contact_default);
        viewFriendRequest = view.findViewById(R.id.layout_friend_requests);
        textViewRequestCount = (TextView) view.findViewById(R.id.tv_requests_counts);

        // Once synced, Fb contacts come straight from the database; otherwise an Fb user starts a
        // sync whose success arrives in onResponse, and a non-Fb user keeps an empty list until a
        // resume or broadcast reloads it.
        if (preferences.isFbContactsSynced()) {
            loadContactsFromDB();
        } else if (preferences.getUser().isFbUser()) {
            contactsController.syncFbContacts();
        }

        // Contact and friend-request downloads run only while their synced flags are off.
        if (!preferences.isContactsSynced()) {
            contactsController.loadContacts();
        }
        if (!preferences.isFriendRequestSynced()) {
            contactsController.loadFriendRequests();
        }
        checkFriendRequest();
        checkForDefaultText();

        return view;
    }

    /**
     * The placeholder text shows only when the list is empty.
     */
    private void checkForDefaultText() {
        if (usersList.size() > 0) {
            defaultText.setVisibility(View.GONE);
        } else {

            defaultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows friend request info and counts
     */
    void checkFriendRequest() {
        // Reads requests from the database; with none the banner is hidden, otherwise it shows the
        // count and starts the image rotation.
        friendRequestList = poondiAppDB.getAllFriendRequest();
        currentRequestShown = 0;
        if (friendRequestList.size() > 0) {
            textViewRequestCount.setText(friendRequestList.size() + "");
            viewFriendRequest.setVisibility(View.VISIBLE);
            viewFriendRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(getActivity(), FriendRequestsActivity.class));
                }
            });

            imageViewRequestImage = (ImageView) view.findViewById(R.id.iv_request_image);
            fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fade_out);

            // Rotation loop: each fade-out loads the image of request currentRequestShown, a
            // successful load advances the index and starts the fade-in, and the end of the
            // fade-in starts the next fade-out. Example with 3 requests: images 0, 1, 2, then the
            // index wraps to 0.
            imageViewRequestImage.startAnimation(fadeOutAnimation);


            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (friendRequestList.size() > 0) {
                        String imageUrl = friendRequestList.get(currentRequestShown).getProfileImageUrl().replace("fb_url", "https");
                        // A blank URL falls back to the default user image, which advances the
                        // rotation the same way.
                        if (!Utils.IsNullOrEmpty(imageUrl)) {
                            Picasso.with(context).load(imageUrl).into(imageViewRequestImage, new Callback() {
                                @Override
                                public void onSuccess() {

                                    currentRequestShown++;
                                    if (currentRequestShown == friendRequestList.size()) {
                                        currentRequestShown = 0;
                                    }
                                    imageViewRequestImage.startAnimation(fadeInAnimation);

                                }

                                // A failed load neither advances the index nor starts an
                                // animation, so the rotation stops on that request.
                                @Override
                                public void onError() {

                                }
                            });
                        } else {
                            Picasso.with(context).load(R.drawable.default_user).into(imageViewRequestImage, new Callback() {
                                @Override
                                public void onSuccess() {

                                    currentRequestShown++;
                                    if (currentRequestShown == friendRequestList.size()) {
                                        currentRequestShown = 0;
                                    }
                                    imageViewRequestImage.startAnimation(fadeInAnimation);
                                }

                                @Override
                                public void onError() {

                                }
                            });

                        }

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageViewRequestImage.startAnimation(fadeOutAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


        } else {
            viewFriendRequest.setVisibility(View.GONE);
        }
    }


    /**
     * Replaces the list contents with all database contacts, sorts them, updates the placeholder
     * and redraws; called from onResume, the receiver and a successful Fb sync.
     */
    void loadContactsFromDB() {
        usersList.clear();
        usersList.addAll(poondiAppDB.getAllContacts());
        sortContactList();
        checkForDefaultText();
        adapter.notifyDataSetChanged();
    }


    /**
     * sorting contacts in alphabetical order
     */
    private void sortContactList() {
        Collections.sort(usersList, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                // Ignores case, so "anna" sorts before "Ben".
                return lhs.getUserName().compareToIgnoreCase(rhs.getUserName());
            }
        });
    }


    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {

        // Only a successful SYNC_FB_CONTACTS is acted on; other tasks and failures change nothing
        // here.
        if (task == Enums.ApiTask.SYNC_FB_CONTACTS && status) {
            loadContactsFromDB();
        }
    }


    public void loadPhoneContacts() {

    }

    /**
     * refreshes friend requests and contacts when their data changes
     */
    BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkFriendRequest();
            loadContactsFromDB();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, since changes made while paused sent no broadcast to this
        // unregistered receiver.
        loadContactsFromDB();
        checkFriendRequest();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("user_info_changed");
        intentFilter.addAction("friend_request_inserted");
        intentFilter.addAction("datachanged");

        // Registered here and unregistered in onPause, so the receiver is live only while the
        // fragment is resumed.
        getActivity().registerReceiver(dataUpdateReceiver, intentFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(dataUpdateReceiver);
    }
}
