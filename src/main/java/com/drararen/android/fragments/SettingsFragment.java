/*
 * Shows a fixed list of five settings entries and acts on a tap according to the entry's position.
 * The entries are kept in a field that belongs to the fragment rather than the view, and they are
 * added only once. Positions 0 to 3 start the privacy, profile, account and chat settings screens,
 * and position 4 opens the system share chooser with promotional text.
 */
package com.drararen.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.drararen.android.R;
import com.drararen.android.activity.AccountSettingsActivity;
import com.drararen.android.activity.ChatSettingActivity;
import com.drararen.android.activity.PrivacyActivity;
import com.drararen.android.activity.ProfileActivity;
import com.drararen.android.adapters.SettingsListAdapter;
import com.drararen.android.model.Setting;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {
	View rootView;

	private ListView list;
	private View btnBack;
	Context context;
	private UserPreferences userPrefs;
	SettingsListAdapter adapter = null;
	/**
	 * Outlives the view, so a recreated view reuses these entries; initSettingsList adds to it
	 * only while it is empty.
	 */
	ArrayList<Setting> settingList = new ArrayList<Setting>();

	/**
	 * Both dialog buttons only dismiss the dialog.
	 */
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		rootView = inflater.inflate(R.layout.activity_settings, container,
				false);

		userPrefs = new UserPreferences(context);

		list = (ListView) rootView.findViewById(R.id.act_settings_listview);

		btnBack = rootView.findViewById(R.id.act_settings_btn_back);

		adapter = new SettingsListAdapter(context,
				R.layout.list_item_settings, settingList);
		initSettingsList();
		list.setAdapter(adapter);

		setListClick();
		return rootView;
	}

	private void checkForDefaultText() {

	}

	private void initSettingsList() {

		Setting privacy = new Setting("Privacy", R.drawable.ic_privacy);
		Setting profile = new Setting("Profile", R.drawable.ic_profile);
		Setting account = new Setting("Account", R.drawable.ic_account);
		Setting chat = new Setting("Chat", R.drawable.ic_chat);
		Setting share = new Setting("Share", R.drawable.ic_share);

		// The guard stops a second onCreateView on the same fragment instance from appending
		// another five entries.
		if (settingList.isEmpty()) {
			// The add order sets the positions that onClickListItem switches on, so reordering
			// here needs the same change there.
			settingList.add(privacy);
			settingList.add(profile);
			settingList.add(account);
			settingList.add(chat);
			settingList.add(share);
		}

	}

	private void setListClick() {

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				onClickListItem(position);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}

	private void onClickListItem(int position) {

		Intent intent;
		
		// Positions outside 0 to 4 do nothing.
		switch (position) {
		case 0:
			 intent = new Intent(context, PrivacyActivity.class);
			 startActivity(intent);
			break;
		case 1:
			intent = new Intent(context, ProfileActivity.class);
			startActivity(intent);
			break;
		case 2:
			intent = new Intent(context,
					AccountSettingsActivity.class);
			startActivity(intent);
			break;
		case 3:
			intent = new Intent(context,
					ChatSettingActivity.class);
			startActivity(intent);
			break;
		case 4:
			shareApp();
			break;

		default:
			break;
		}

	}

	/**
	 * Sends plain text through ACTION_SEND. The chooser lets the user pick the target app each
	 * time.
	 */
	private void shareApp() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "Discover nearby moments of places in real-time. https://play.google.com/store/apps/details?id="
				+ "com.drararen.android";

		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Shots, Download it now");
		startActivity(Intent.createChooser(sharingIntent, "Share using..."));
	}

	private void inviteDialog() {

		// Uses the host activity as the dialog context, so the fragment must be attached when this
		// runs.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// Cancelable, so the back key also closes the dialog.
		alertDialog.setMessage("Invite Frined").setCancelable(true);

		alertDialog.setPositiveButton("Invite", inviteLis);

		alertDialog.setNegativeButton("Cancel", cancelLis);
		alertDialog.show();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
