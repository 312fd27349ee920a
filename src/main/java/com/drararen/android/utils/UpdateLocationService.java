/*
 * Handles each start intent on the IntentService worker thread. It reads "lat" and "lng" string
 * extras and sends them through the user controller as a location update, with this service as the
 * listener. The response is only logged, and onDestroy logs once the queued intents are done.
 */
package com.drararen.android.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;

public class UpdateLocationService extends IntentService implements
		ServiceListener {

	public UpdateLocationService() {
		super("UpdateLocationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.e("Location", "service started");
		Bundle exBundle = intent.getExtras();
		
		// An intent without extras sends nothing.
		if(exBundle != null)
		new UserController(this, this).updateLocation(
				exBundle.getString("lat"), exBundle.getString("lng"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("Location", "service end");
	}

	@Override
	public void onResponse(Enums.ApiTask task, boolean status, String message,
			Object... args) {
		if (status)
			Log.e("update location", "response " + message);
		else
			Log.e("update location", "response " + message);
	}

}
