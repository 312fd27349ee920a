/*
 * Fetches the ad list for the current user from the server and hands it to a ServiceListener.
 * loadAds checks connectivity, builds a URL with the user id and starts an AsyncHTTPClient with
 * this object as callback. The client later calls onTaskComplete, which routes LOAD_ADS to the
 * JSON parser. Every outcome, including no network, reaches the caller only through
 * delegate.onResponse.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Ad;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsController implements AsyncTaskListener {

	// variables
	private ServiceListener delegate;
	private Context context;

	// Constants
	private static final String TAG = AdsController.class.getSimpleName();

	// handlers
	private DBHelper poondiAppDB;
	private UserPreferences userPreferences;

	private String threadId;

	public AdsController(Context context, ServiceListener listener) {
		this.delegate = listener;
		this.context = context;
		poondiAppDB = new DBHelper(context);
		userPreferences = new UserPreferences(context);
	}

	public void loadAds() {

		if (Utils.isConnected(context)) {

			String url = Utils.getServerUrl() + Enums.ApiTask.LOAD_ADS.getTask()
                    + "user_id=" + userPreferences.getUser().getUserId();
            Log.e(TAG, Enums.ApiTask.LOAD_ADS.getTask() + " request: "	+ url);
			AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.LOAD_ADS, this, url);
			client.execute("");
		}
		else
		{
			// Offline, no request is sent and the listener gets an immediate failure with the
			// no-network string and no payload.
			delegate.onResponse(Enums.ApiTask.LOAD_ADS, false, context.getResources().getString(R.string.err_txt_no_network));
		}
	}

	private void handleLoadAdsResponse(Enums.ApiTask task, String response, Object... object)
	{
		Log.e(TAG, task.getTask() + " response: " + response);
		
		try {
			JSONObject jsonObject = new JSONObject(response);

			int ack = jsonObject.getInt("success");
			String message = jsonObject.getString("message");

			// Only success equal to 1 counts as success; any other value forwards the server
			// message with a null payload.
			if (ack == 1) {
				
				List<Ad> adsList = new ArrayList<Ad>();
				Ad ad;
				
				// Ads sit under data.ads; a missing key or field throws JSONException, which the
				// catch turns into a failure report, so a partly built list is never delivered.
				JSONObject newJsonObject = jsonObject.getJSONObject("data"); 
				JSONArray jsonArray = newJsonObject.getJSONArray("ads");
				
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject child = jsonArray.getJSONObject(i);
					ad = new Ad();
					ad.setAdId(child.getString("ad_id"));
					ad.setTitle(child.getString("title"));
					ad.setImageUrl(child.getString("image_url"));
					ad.setAdUrl(child.getString("ad_url"));
					adsList.add(ad);
				}
				
				// The list is empty when data.ads has no entries, and that still reports success.
				delegate.onResponse(task, true, message, adsList);

			}
			else
			{
				delegate.onResponse(task, false, message, null);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			delegate.onResponse(task, false, "json exception", null);
		}

	}

	@Override
	public void onTaskComplete(Enums.ApiTask task, String response, Object... object) {
		
		// Only LOAD_ADS results are parsed; other tasks fall through and are ignored.
		switch (task) {
		
			case LOAD_ADS:
				
				handleLoadAdsResponse(task, response, object);
				break;
			default:
				
				break;
		}

	}

	@Override
	public void onTaskError(Enums.ApiTask task, String errorMessage, int statusCode, Object... object) {
	}

}
