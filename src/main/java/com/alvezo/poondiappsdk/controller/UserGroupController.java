/*
 * Requests nearby places and a place image from the server through AsyncHTTPClient, receives the
 * results through the AsyncTaskListener callbacks, and forwards them to the ServiceListener given
 * at construction. findPoondi records the requested radius in a field before sending, and the
 * response handler reads it later to decide whether to clear the local place table before storing
 * the new list. Parsed places are written one by one through DBHelper, then a broadcast with
 * UPDATE_POONDI_ACTION announces the refresh before the delegate gets the list. With no network,
 * neither request is sent and the delegate gets a failure carrying the no-network string at once.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Poondi;
import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.User;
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

public class UserGroupController implements AsyncTaskListener {

	/**
	 * Action of the broadcast sent after a successful nearby-places response has been stored, so
	 * receivers can reload from the database.
	 */
	public static final String UPDATE_POONDI_ACTION = "update_poondi_actions";
	private static final String TAG = UserGroupController.class.getSimpleName();
	private ServiceListener delegate;
	private Context context;
	private DBHelper poondiAppDB;
	private UserPreferences userPreferences;

	/**
	 * Radius of the latest findPoondi call, read when its response arrives; if calls overlap it
	 * holds the most recent call's value.
	 */
	private int radiusForPlace;

	/**
	 * Builds its own DBHelper and UserPreferences from the context; the listener receives every
	 * outcome, success or failure.
	 */
	public UserGroupController(Context context, ServiceListener listener) {
		this.delegate = listener;
		this.context = context;
		poondiAppDB = new DBHelper(context);
		userPreferences = new UserPreferences(context);
	}

	/**
	 * On success the raw response string is passed to the delegate unparsed, through
	 * handlePlaceImageResponse.
	 */
	public void getPlaceImage(String placeId) {
		if (Utils.isConnected(context)) {
			String request = Utils.getServerUrl()
					+ Enums.ApiTask.PLACE_IMAGE.getTask() + "place_id="
					+ placeId;
			Log.e(TAG, Enums.ApiTask.PLACE_IMAGE + " request: " + request);
			AsyncHTTPClient client = new AsyncHTTPClient(this.context,
					Enums.ApiTask.PLACE_IMAGE, this, request);
			client.execute("");
		} else {
			delegate.onResponse(Enums.ApiTask.PLACE_IMAGE, false, context
					.getResources().getString(R.string.err_txt_no_network));
		}
	}

	/**
	 * Default search uses radius 1000 and limit 10; this radius is the one that lets a non-empty
	 * result replace the whole cached place table.
	 */
	public void findPoondi() {
		findPoondi(1000,10);
	}

	public void findPoondi(int radius, int limit) {
		// Stored before the connectivity check, so it changes even when no request is sent.
		radiusForPlace = radius;
		if (Utils.isConnected(context)) {
			// The user id comes from the stored preferences; with no saved user it is 0.
			String request = Utils.getServerUrl()
					+ Enums.ApiTask.FIND_POONDI.getTask() + "user_id="
					+ userPreferences.getUser().getUserId() + "&radius="
					+ radius + "&limit=" + limit;
			Log.e(TAG, Enums.ApiTask.FIND_POONDI.getTask() + " request: "
					+ request);
			AsyncHTTPClient client = new AsyncHTTPClient(this.context,
					Enums.ApiTask.FIND_POONDI, this, request);
			client.execute("");
		} else {
			delegate.onResponse(Enums.ApiTask.FIND_POONDI, false, context
					.getResources().getString(R.string.err_txt_no_network));
		}
	}

	@Override
	public void onTaskComplete(Enums.ApiTask apiTask, String response,
			Object... params) {

		// Tasks other than these two are ignored, so the delegate hears nothing for them.
		switch (apiTask) {
		case FIND_POONDI:
			handlePoondiResponse(apiTask, response, params);
			break;
		case PLACE_IMAGE:
			handlePlaceImageResponse(apiTask, response, params);
			break;
		}
	}

	/**
	 * Expects an object with success, message and data.nearest; only success == 1 yields a list.
	 * Any missing required key or wrong type throws JSONException, which ends the whole parse and
	 * reports json exception, though places stored before the failure stay in the database.
	 */
	private void handlePoondiResponse(Enums.ApiTask apiTask, String response,
			Object... params) {
		Log.e(TAG, apiTask.getTask() + " response: " + response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			int ack = jsonObject.getInt("success");
			String message = jsonObject.getString("message");
			if (ack == 1) {
				ArrayList<Poondi> arraylist = new ArrayList<Poondi>();
				JSONObject jObj = jsonObject
						.getJSONObject("data");
				if (jObj != null) {
					JSONArray jArray = jObj.getJSONArray("nearest");
					// Only the 1000 radius replaces the cache, and only when at least one place
					// came back, so an empty result keeps the old rows; other radii add to the
					// existing rows.
					if (radiusForPlace == 1000) {
						if (jArray.length() > 0) {
							poondiAppDB.deleteAllPoondi();
						}
					}
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json = jArray.getJSONObject(i);
						Poondi poondi = new Poondi();
						poondi.setPlaceId(json
								.getString("place_id"));
						poondi.setPlaceName(json
								.getString("place_name"));
						poondi.setPlaceImg(json
								.getString("place_image"));
						poondi.setNumOfBoys(json
								.getInt("male_count"));
						poondi.setNumOfGirls(json
								.getInt("female_count"));
						poondi.setCount(json
								.getInt("total_persons"));
						poondi.setCity(json.getString("city"));

						List<User> users = new ArrayList<User>();
						List<SharedMoment> momentList = new ArrayList<SharedMoment>();

						// user_list is optional; without it the place gets empty user and moment
						// lists.
						if (json.has("user_list")) {
							JSONArray usersList = json.getJSONArray("user_list");
							for (int j = 0; j < usersList.length(); j++) {
								JSONObject userjson = usersList.getJSONObject(j);
								User user = new User();
								user.setUserId(userjson
										.getInt("id"));
								// Only the exact lowercase string male counts as male; any other
								// value, including Male, sets false.
								if (userjson.getString(
										"gender").equals("male")) {
									user.setMale(true);
								} else {
									user.setMale(false);
								}
								user.setUserName(userjson
										.getString("user_name"));
								user.setProfile_image(userjson
										.getString("profile_image"));

								user.setActivityStatus(userjson
										.getString("activity_status"));
								user.setPhone(userjson
										.getString("user_phone"));

								user.setProfile_image(userjson
										.getString("profile_image"));

								/* Privacy settings for each user */

								user.setLastSeenPrivacy(userjson.getInt("last_seen_privacy"));
								user.setProfilePhotoPrivacy(userjson.getInt("profile_photo_privacy"));
								user.setActivityStatusPrivacy(userjson.getInt("activity_status_privacy"));
								user.setLocationPrivacy(userjson.getInt("location_privacy"));
								user.setMessagingPrivacy(userjson.getInt("messaging_privacy"));
								user.setMomentsStuffPrivacy(userjson.getInt("moments_stuff_privacy"));

								// Each listed user must carry a moment object; its fields are
								// copied and tagged with the place and with this user as creator.
								users.add(user);
								JSONObject momentJson = userjson
										.getJSONObject("moment");

								SharedMoment moment = new SharedMoment();
								moment.setMomentId(momentJson
										.getString("id"));
								moment.setContentUrl(momentJson
										.getString("content_url"));
								moment.setMediaType(momentJson
										.getString("media_type"));
								moment.setCreationDate(Utils.getDate(momentJson
										.getString("created_date")));
								moment.setPlaceName(poondi.getPlace());
								moment.setPlaceId(poondi.getPlaceId());
								moment.setCreatorId(user.getUserId() + "");
								moment.setCreatorName(user.getUserName());
								moment.setCreatorImageUrl(user.getProfile_image());
								moment.setCityName(poondi.getCity());
								momentList.add(moment);
							}
						}
						poondi.setUserList(users);
						poondi.setMomentList(momentList);
						try {
							// Distance is scaled by 1000, so 0.25 becomes 250.0; if it is missing
							// or not a number the place gets 0 instead of failing.
							float dis = 1000 * (float) json
									.getDouble("distance");
							poondi.setDistance(dis);
						} catch (Exception e1) {

							e1.printStackTrace();
							poondi.setDistance(0);
						}
						arraylist.add(poondi);
						// Each place is inserted as soon as it is parsed, before the broadcast and
						// the callback.
						poondiAppDB.insertPoondi(poondi);
					}
					// Sent before the delegate call, and also when the nearest array is empty.
					context.sendBroadcast(new Intent(UPDATE_POONDI_ACTION));
					delegate.onResponse(apiTask, true, message, arraylist);
				} else {
					delegate.onResponse(apiTask, false, "No Data", null);
				}
			} else {
				delegate.onResponse(apiTask, false, message, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			delegate.onResponse(apiTask, false, "json exception", null);
		}
	}

	private void handlePlaceImageResponse(Enums.ApiTask apiTask, String response,
			Object... params) {

		delegate.onResponse(apiTask, true, "successful place image results",
				response);
	}

	@Override
	public void onTaskError(Enums.ApiTask apiTask, String errorMessage,
			int errorCode, Object... params) {
		Log.d(TAG, apiTask.getTask() + ": " + errorMessage);
		// Transport errors reach the delegate with the same false flag and null payload as parse
		// failures.
		delegate.onResponse(apiTask, false, errorMessage, null);
	}

}
