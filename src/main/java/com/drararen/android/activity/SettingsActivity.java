/*
 * Shows a menu of five settings entries and routes a tap, by its list position, to the privacy,
 * profile, account or chat screen, or to a system share chooser. The back button closes the
 * screen. onResume also closes it once the stored preferences report a logout, so returning from a
 * sub-screen after logging out does not land here.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.drararen.android.R;
import com.drararen.android.adapters.SettingsListAdapter;
import com.drararen.android.model.Setting;

import java.util.ArrayList;

public class SettingsActivity extends Activity {

    private View btnBack;
    private ListView list;
    ArrayList<Setting> settingList = new ArrayList<>();
    DialogInterface.OnClickListener inviteLis = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
        }
    };

    DialogInterface.OnClickListener cancelLis = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    private UserPreferences userPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        setStatusBarColor();

        userPrefs = new UserPreferences(this);
        list = (ListView) findViewById(R.id.act_settings_listview);
        btnBack = findViewById(R.id.act_settings_btn_back);

        initSettingsList();
        SettingsListAdapter adapter = new SettingsListAdapter(this, R.layout.list_item_settings, settingList);
        list.setAdapter(adapter);

        setListClick();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including the return from a screen started by onClickListItem.
        if (userPrefs.isLogout())
            finish();
    }

    /**
     * The order the entries are added in is the position onClickListItem switches on: 0 privacy, 1
     * profile, 2 account, 3 chat, 4 share. Reordering them here without changing that switch sends
     * taps to the wrong screen.
     */
    private void initSettingsList() {
        Setting privacy = new Setting("Privacy", R.drawable.ic_privacy);
        Setting profile = new Setting("Profile", R.drawable.ic_profile);

        Setting account = new Setting("Account", R.drawable.ic_account);

        Setting chat = new Setting("Chat", R.drawable.ic_chat);
        Setting share = new Setting("Share", R.drawable.ic_share);

        settingList.add(privacy);
        settingList.add(profile);
        settingList.add(account);
        settingList.add(chat);
        settingList.add(share);
    }

    private void setListClick() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the row position is used; the row view and its id are ignored.
                onClickListItem(i);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void onClickListItem(int position) {
        Intent intent = null;

        // Positions outside 0..4 match no case and do nothing.
        switch (position) {
            case 0:
                intent = new Intent(this, PrivacyActivity.class);
                startActivity(intent);
                break;

            case 1:
                intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;

            case 2:
                intent = new Intent(this, AccountSettingsActivity.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(this, ChatSettingActivity.class);
                startActivity(intent);
                break;
            case 4:
                shareApp();
                break;
        }
    }

    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }


    private void shareApp() {
        // A plain-text ACTION_SEND intent carrying body and subject extras. It is wrapped in a
        // chooser so the user picks the app that sends it.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Discover nearby poondi places in real-time. https://play.google.com/store/apps/details?id=com.drararen.android";
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PoondiApp Download it now");
        startActivity(Intent.createChooser(sharingIntent, "Share using..."));
    }

    private void inviteDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Invite Frined").setCancelable(true);
        alertDialog.setPositiveButton("Invite", inviteLis);
        alertDialog.setNegativeButton("Cancel", cancelLis);
        alertDialog.show();
    }


}
