/*
 * Reads and writes push-messaging values in one private SharedPreferences file. These are a
 * registration id, a device id, an app version tied to the registration, a stored user name,
 * per-user enable flags and a vibrate flag. Every setter goes through one shared editor and
 * commits at once.
 */
package com.drararen.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GCMPrefrences {
	private Context mContext;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	private static final String GCM_INFO = "GCM_INFO";
	private static final String VIBRATE_ON_PUSH = "vibrateonpush";
	private static final String GCM_REG_ID = "gcmRegId";
	private static final String DEVICE_ID = "deviceId";
	private static final String GCM_APP_VERSION = "gcmAppVersion";
	private static final String GCM_ENABLE_FOR_USER = "gcmEnabledForUser";

	public GCMPrefrences(Context context) {
		mContext = context;
		sharedPreferences = mContext.getSharedPreferences(GCM_INFO,
				Context.MODE_PRIVATE);
		// One editor serves the instance's whole life. Each setter calls commit, which writes
		// synchronously, so the value is stored when the call returns.
		editor = sharedPreferences.edit();
	}

	public void setRegistrationId(String regId) {
		editor.putString(GCM_REG_ID, regId);
		editor.commit();
	}

	public String getRegistrationId() {
		// Returns an empty string when no id was saved.
		return sharedPreferences.getString(GCM_REG_ID, "");
	}

	public void setRegisteredDeviceId(String deviceId) {
		editor.putString(DEVICE_ID, deviceId);
		editor.commit();
	}

	public String getRegisteredDeviceId() {
		return sharedPreferences.getString(DEVICE_ID, "");
	}

	public void setRegistrationIdAppVersion(int appVersion) {
		editor.putInt(GCM_APP_VERSION, appVersion);
		editor.commit();
	}

	public int getRegistrationIdAppVersion() {
		// Defaults to 1, not 0, when nothing was saved.
		return sharedPreferences.getInt(GCM_APP_VERSION, 1);
	}

	public void setPushEnablForUser(String userName) {
		editor.putString(GCM_ENABLE_FOR_USER, userName);
		editor.commit();
	}

	public String getPushEnablForUser() {
		return sharedPreferences.getString(GCM_ENABLE_FOR_USER, "");
	}

	public void setIsPushEnableForUser(String userName, boolean isEnable) {
		// The key is the user name plus a fixed suffix, so each user gets a separate flag; for
		// example, "user1" is stored under "user1gcmprefs".
		editor.putBoolean(userName + "gcmprefs", isEnable);
		editor.commit();
	}

	public boolean isPushEnable(String userName) {
		// False for any user whose flag was never set.
		return sharedPreferences.getBoolean(userName + "gcmprefs", false);
	}

	public void setVibrateOnPush(boolean isVibrate) {
		editor.putBoolean(VIBRATE_ON_PUSH, isVibrate);
		editor.commit();
	}

	public boolean isVibrateOnPush() {
		// Vibrate stays off until it is set.
		return sharedPreferences.getBoolean(VIBRATE_ON_PUSH, false);
	}

}
