/*
 * Shows the user's six privacy settings as text labels and lets each be changed through an options
 * dialog. Stored values from the privacy preferences are integers used as indexes into three label
 * strings. When a dialog reports a choice, all six values are rebuilt with only the changed one
 * replaced, and sent to the user controller while a progress dialog is shown. The controller
 * answers in onResponse, which hides the dialog and either redraws the labels from preferences or
 * shows the error message.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.PrivacyOptionsDialog;
import com.drararen.android.R;

public class PrivacyActivity extends Activity implements View.OnClickListener, PrivacyOptionsDialog.PrivacyChangeListener, ServiceListener {

    private View btnBack;
    private View viewLastSeen, viewProfileImage, viewActivityStatus, viewLocation, viewMessaging, viewMomentsStuff;
    private TextView textViewLastSeen, textViewProfileImage, textViewActivityStatus, textViewLocation, textViewMessaging, textViewMomentsStuff;

    PrivacyPreferences privacyPreferences;
    /**
     * Indexes 0, 1 and 2 map to these labels. A stored privacy value outside 0..2 would throw
     * ArrayIndexOutOfBoundsException in loadPrivacy.
     */
    String privacyStrings[] = new String[]{"Everyone", "My contacts", "Nobody"};
    UserController userController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_privacy);

        privacyPreferences = new PrivacyPreferences(this);
        userController = new UserController(this, this);
        initViews();
        initListeners();
    }


    private void initViews()
    {
        btnBack = findViewById(R.id.act_privacy_btn_back);
        viewLastSeen = findViewById(R.id.layout_last_seen);
        viewProfileImage = findViewById(R.id.layout_profile_image);
        viewActivityStatus = findViewById(R.id.layout_activity_status);
        viewLocation = findViewById(R.id.layout_location_privacy);
        viewMessaging = findViewById(R.id.layout_message_privacy);
        viewMomentsStuff = findViewById(R.id.layout_moments_stuff);

        textViewLastSeen = (TextView) findViewById(R.id.tv_last_seen);
        textViewProfileImage = (TextView) findViewById(R.id.tv_profile_image);
        textViewActivityStatus = (TextView) findViewById(R.id.tv_activity_status);
        textViewLocation = (TextView) findViewById(R.id.tv_location);
        textViewMessaging = (TextView) findViewById(R.id.tv_messaging);
        textViewMomentsStuff = (TextView) findViewById(R.id.tv_moments_stuff);
        // Called only after all six text views are found, because loadPrivacy writes into each of
        // them.
        loadPrivacy();
    }

    private void initListeners()
    {
        btnBack.setOnClickListener(this);
        viewLastSeen.setOnClickListener(this);
        viewProfileImage.setOnClickListener(this);
        viewActivityStatus.setOnClickListener(this);
        viewLocation.setOnClickListener(this);
        viewMessaging.setOnClickListener(this);
        viewMomentsStuff.setOnClickListener(this);

    }

    private void loadPrivacy()
    {
        // Each label shows the string for the stored value; for example, a stored LAST_SEEN of 1
        // shows "My contacts".
        textViewLastSeen.setText(privacyStrings[privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.LAST_SEEN)]);
        textViewProfileImage.setText(privacyStrings[privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.PROFILE_PHOTO)]);
        textViewActivityStatus.setText(privacyStrings[privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.ACTIVITY_STATUS)]);
        textViewLocation.setText(privacyStrings[privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.LOCATION)]);
        textViewMessaging.setText(privacyStrings[privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.MESSAGING)]);
        textViewMomentsStuff.setText(privacyStrings[privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.MOMENTS_STUFF)]);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.act_privacy_btn_back:
                // The back button and the system back both set Utils.screenFlag before the screen
                // closes.
                Utils.screenFlag = true;
                finish();
                break;
            case R.id.layout_last_seen:
                // The dialog variable declared in this case stays in scope for the later cases of
                // the same switch, which reassign it rather than redeclare it. Each dialog gets a
                // title, the setting it edits, and this activity as the listener for the choice.
                PrivacyOptionsDialog dialog = new PrivacyOptionsDialog(this, "Last Seen", PrivacyPreferences.Privacy.LAST_SEEN, this);
                dialog.show();
                break;
            case R.id.layout_profile_image:
                dialog = new PrivacyOptionsDialog(this, "Profile Photo", PrivacyPreferences.Privacy.PROFILE_PHOTO, this);
                dialog.show();
                break;
            case R.id.layout_activity_status:
                dialog = new PrivacyOptionsDialog(this, "Status", PrivacyPreferences.Privacy.ACTIVITY_STATUS, this);
                dialog.show();
                break;
            case R.id.layout_location_privacy:
                dialog = new PrivacyOptionsDialog(this, "Location", PrivacyPreferences.Privacy.LOCATION, this);
                dialog.show();
                break;
            case R.id.layout_message_privacy:
                dialog = new PrivacyOptionsDialog(this, "Messaging", PrivacyPreferences.Privacy.MESSAGING, this);
                dialog.show();
                break;
            case R.id.layout_moments_stuff:
                dialog = new PrivacyOptionsDialog(this, "Moments Stuff", PrivacyPreferences.Privacy.MOMENTS_STUFF, this);
                dialog.show();
                break;
        }
    }

    @Override
    public void privacyOptionsChanged(PrivacyPreferences.Privacy type, int data) {
        // The update call takes all six values at once. Each is the new value for the type that
        // changed and the stored value for every other type. For example, a LOCATION change to 2
        // sends 2 for location and the five stored values for the rest.
        int lastSeen, profilePhoto, activityStatus, location, messagingPrivacy, momentsStuffPrivacy;
        lastSeen = type == PrivacyPreferences.Privacy.LAST_SEEN ?  data : privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.LAST_SEEN);
        profilePhoto = type == PrivacyPreferences.Privacy.PROFILE_PHOTO ?  data : privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.PROFILE_PHOTO);
        activityStatus = type == PrivacyPreferences.Privacy.ACTIVITY_STATUS ?  data : privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.ACTIVITY_STATUS);
        location = type == PrivacyPreferences.Privacy.LOCATION ?  data : privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.LOCATION);
        messagingPrivacy = type == PrivacyPreferences.Privacy.MESSAGING ?  data : privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.MESSAGING);
        momentsStuffPrivacy = type == PrivacyPreferences.Privacy.MOMENTS_STUFF ?  data : privacyPreferences.getPrivacy(PrivacyPreferences.Privacy.MOMENTS_STUFF);

        // The progress dialog stays up until onResponse receives UPDATE_PRIVACY and hides it.
        Utils.ShowProgressDialog(this, "Updating privacy");
        userController.updatePrivacy(lastSeen, profilePhoto, activityStatus, location, messagingPrivacy, momentsStuffPrivacy);
    }

    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {
        // Responses for any other task are ignored.
        if (task == Enums.ApiTask.UPDATE_PRIVACY)
        {
            Utils.HideDialog();
            if (status)
            {
                // Labels are reread from preferences rather than taken from the values sent, so
                // they show whatever preferences hold once the update has been reported.
                loadPrivacy();
            }
            else{
                Toast.makeText(this,message,Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called directly instead of super.onBackPressed, and the flag is set just as
        // the back button sets it.
        finish();
        Utils.screenFlag = true;
    }
}
