/*
 * Account settings screen with a one-entry list whose only item, Logout, wipes locally kept state
 * and closes the screen. Tapping it deletes the user, search and privacy preferences, every saved
 * activity status and all app data in DBHelper. It then ends the LoginManager session before
 * finishing; the back view also just finishes.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.login.LoginManager;
import com.alvezo.poondiappsdk.controller.ActivityStatusPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.SearchPreferences;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.drararen.android.R;

public class AccountSettingsActivity extends Activity{

	private View btnBack;
	private UserPreferences userPrefs;
	private PrivacyPreferences privacyPrefs;
	private SearchPreferences searchPrefs;
	private DBHelper poondiAppDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account_settings);

		setStatusBarColor();
		// These helpers are created once in onCreate and reused by the Logout handler, which runs
		// later on click.
		poondiAppDB = new DBHelper(this);
		userPrefs = new UserPreferences(this);
		searchPrefs = new SearchPreferences(this);
		privacyPrefs = new PrivacyPreferences(this);
		btnBack = findViewById(R.id.act_account_btn_back);
		// List order decides the switch below: position 0 is Logout, so any entry added before it
		// would change which row logs out.
		String[] array = {"Logout"};
		ListView list = (ListView)findViewById(R.id.list_account_settings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, array);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position){
					case 0:
						userPrefs.deletePrefs();
						searchPrefs.deletePrefs();
						privacyPrefs.deletePrefs();
						new ActivityStatusPreferences(AccountSettingsActivity.this).deleteAllActivityStatuses();
						poondiAppDB.deleteAllAppData();
						LoginManager.getInstance().logOut();

						finish();
						break;
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setClickEvents(){

	}

	private void setStatusBarColor(){

	}
}
