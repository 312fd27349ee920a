/*
 * Stores custom activity statuses in a private SharedPreferences file under keys status1, status2
 * and so on, with their count under status_count; reading returns the custom entries in insertion
 * order, then the built-in defaults.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ActivityStatusPreferences {

	private static final String STATUS_INFO = "status_prefs";
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Static, so all instances share one counter; each constructor reloads it from storage.
	 */
	private static int statusCount = 0;
	String[] defaultStatusList = { "Available", "Busy", "At school",
			"At the movies", "At work", "Battery about to die",
			"Can't talk, Chat only", "In a meeting", "At the gym", "Sleeping",
			"Urgent calls only" };

	public ActivityStatusPreferences(Context context) {
		sharedPreferences = context
				.getSharedPreferences(STATUS_INFO, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		statusCount = sharedPreferences.getInt("status_count", 0);
	}

	public void addNewActivityStatus(String status) {
		statusCount += 1;
		editor.putInt("status_count", statusCount);
		// Keys are 1-based: with two statuses saved, the next goes to status3 and status_count
		// becomes 3.
		editor.putString("status" + statusCount, status);
		editor.commit();
	}

	public List<String> getActivityStatusList() {

		List<String> activityStatusList = new ArrayList<String>();

		for (int i = 1; i <= statusCount; i++) {
			activityStatusList.add(sharedPreferences.getString("status" + i,
					null));
		}
		for (String status : defaultStatusList) {
			activityStatusList.add(status);
		}
		return activityStatusList;
	}

	public void deleteAllActivityStatuses() {
		statusCount = 0;
		// clear removes every key in this file, including status_count, so the list falls back to
		// the defaults alone.
		editor.clear();
		editor.commit();
	}
}
