/*
 * Stores the signed-in user's profile, credentials, sync flags, last location and device id in one
 * private SharedPreferences file and reads them back. One Editor, created in the constructor,
 * serves every setter, and each setter ends with commit, so writes are saved synchronously before
 * it returns. Readers fall back to fixed defaults when a key was never written, so a fresh install
 * yields a User with id 0 rather than null.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.alvezo.poondiappsdk.model.User;

public class UserPreferences {

	private Context mContext;
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPreferences;

	private static final String USER_INFO = "USER_PREFS";
	/**
	 * Key of the logout flag; isLogout defaults to true, so a user counts as logged out until
	 * setLogout(false) is called.
	 */
	private String logoutKey;
	
	

	public UserPreferences(Context context) {
		mContext = context;
		logoutKey = "IsLogout";
		sharedPreferences = mContext.getSharedPreferences(USER_INFO,Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

	}

	/**
	 * Shares the username key with setUser, so whichever runs last sets it; setUser leaves the
	 * password untouched.
	 */
	public void setUserPreferences(String userName, String passwrod) {
		editor.putString("username", userName);
		editor.putString("password", passwrod);
		editor.commit();
	}

	public void setUser(User user) {
		editor.putInt("user_id", user.getUserId());
		editor.putString("username", user.getUserName());
		editor.putString("user_email", user.getEmail_address());
		editor.putBoolean("is_fb", user.isFbUser());
		editor.putString("fb_id", user.getFbId());
		editor.putString("user_phone", user.getPhone());
		editor.putString("profile_image", user.getProfile_image());
		editor.putString("location", user.getLocation());
		// This key must stay spelled the same as in getUser, or the status reads back as null.
		editor.putString("actvity_status", user.getActivityStatus());
		// Gender is saved as 1 for male and 0 otherwise; getUser defaults to 1, so a user never
		// saved reads as male.
		editor.putInt("gender", user.isMale() ? 1 : 0);

		/* User Privacy Options */

		editor.putInt("last_seen_privacy",user.getLastSeenPrivacy());
		editor.putInt("profile_photo_privacy",user.getProfilePhotoPrivacy());
		editor.putInt("activity_status_privacy",user.getActivityStatusPrivacy());
		editor.putInt("location_privacy",user.getLocationPrivacy());
		editor.putInt("messaging_privacy",user.getMessagingPrivacy());
		editor.putInt("moments_stuff_privacy",user.getMomentsStuffPrivacy());


		editor.commit();
	}

	/**
	 * Builds a new User on each call from the stored keys; changes to the returned object reach
	 * the preferences only through setUser.
	 */
	public User getUser() {
		User user = new User();
		user.setUserId(sharedPreferences.getInt("user_id", 0));
		user.setUserName(sharedPreferences.getString("username", ""));
		user.setEmail_address(sharedPreferences.getString("user_email", ""));
		user.setPhone(sharedPreferences.getString("user_phone", null));
		user.setProfile_image(sharedPreferences.getString("profile_image", null));
		user.setLocation(sharedPreferences.getString("location", null));
		user.setActivityStatus(sharedPreferences.getString("actvity_status", null));
		user.setMale(sharedPreferences.getInt("gender", 1) == 1);

		user.setLastSeenPrivacy(sharedPreferences.getInt("last_seen_privacy",0));
		user.setProfilePhotoPrivacy(sharedPreferences.getInt("profile_photo_privacy",0));
		user.setActivityStatusPrivacy(sharedPreferences.getInt("activity_status_privacy",0));
		user.setLocationPrivacy(sharedPreferences.getInt("location_privacy",0));
		user.setMessagingPrivacy(sharedPreferences.getInt("messaging_privacy",0));
		user.setMomentsStuffPrivacy(sharedPreferences.getInt("moments_stuff_privacy",0));


		// fb_id is read only when is_fb is true, so a user who is not a Facebook user gets no id
		// set.
		if (sharedPreferences.getBoolean("is_fb", false)) {
			user.setFbUser(true);
			user.setFbId(sharedPreferences.getString("fb_id", ""));
		} else {
			user.setFbUser(false);
		}

		return user;
	}

	public String getUserName() {
		return sharedPreferences.getString("username", null);
	}

	public String getUserPassword() {
		return sharedPreferences.getString("password", null);
	}

	public boolean isLogout() {
		return sharedPreferences.getBoolean(logoutKey, true);
	}

	public void setLogout(boolean isLogout) {
		editor.putBoolean(logoutKey, isLogout);
		editor.commit();
	}

	public boolean isContactsSynced() {
		return sharedPreferences.getBoolean("isContactsSynced", false);
	}

	public void setIsContactsSynced(boolean isSynced) {
		editor.putBoolean("isContactsSynced", isSynced);
		editor.commit();
	}

	public boolean isFriendRequestSynced() {
		return sharedPreferences.getBoolean("isFriendRequestsSynced", false);
	}

	public void setIsFriendRequestSynced(boolean isSynced) {
		editor.putBoolean("isFriendRequestsSynced", isSynced);
		editor.commit();
	}

	public boolean isFbContactsSynced() {
		return sharedPreferences.getBoolean("isFbContactsSynced", false);
	}

	public void setIsFbContactsSynced(boolean isSynced) {
		editor.putBoolean("isFbContactsSynced", isSynced);
		editor.commit();
	}

	public boolean isPhoneContactsSynced() {
		return sharedPreferences.getBoolean("isPhoneContactsSynced", false);
	}

	public void setIsPhoneContactsSynced(boolean isSynced) {
		editor.putBoolean("isPhoneContactsSynced", isSynced);
		editor.commit();
	}

	/**
	 * SharedPreferences has no double type, so each coordinate is stored as the long holding its
	 * raw bits and turned back with longBitsToDouble.
	 */
	public void saveLastLocation(Location location) {
		editor.putLong("lat",
				Double.doubleToLongBits(location.getLatitude()));
		editor.putLong("lng",
				Double.doubleToLongBits(location.getLongitude()));
		editor.commit();
	}

	public Location getLastLocation() {
		Location location = new Location("poondiName");
		// Only lat is checked, since saveLastLocation always writes both keys together; returns
		// null if no location was ever saved.
		if (sharedPreferences.contains("lat")) {
			location.setLatitude(Double.longBitsToDouble(sharedPreferences
					.getLong("lat", -1)));
			location.setLongitude(Double.longBitsToDouble(sharedPreferences
					.getLong("lng", -1)));
		} else {
			location = null;
		}

		return location;
	}

	public void setDeviceId(String device_id) {
		editor.putString("device_id", device_id);
		editor.commit();
	}

	public String getDeviceId() {
		return sharedPreferences.getString("device_id", null);
	}

	public void deletePrefs() {
		// Clears every key in the file, including device id, last location and sync flags, not
		// only the user data.
		editor.clear();
		editor.commit();
	}
}
