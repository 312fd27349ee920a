/*
 * Drives chat against the server: listing inbox threads, paging through one thread's messages,
 * sending a message, and deleting a message or a whole thread. Each public method checks
 * connectivity, builds a URL from the server base, the task path and the current user's id, and
 * starts an AsyncHTTPClient with this object as callback. onTaskComplete sends the raw response,
 * by task, to a parser that checks success, converts the data and reports through
 * delegate.onResponse. Inbox and message rows are also saved through DBHelper. Offline calls
 * report failure at once without a request.
 */
package com.alvezo.poondiappsdk.controller;

import android.content.Context;
import android.util.Log;

import com.alvezo.poondiappsdk.asynctask.AsyncHTTPClient;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatController implements AsyncTaskListener {

	// variables
	private ServiceListener delegate;
	private Context context;

	// Constants
	private static final String TAG = ChatController.class.getSimpleName();

	// handlers
	private DBHelper poondiAppDB;
	private UserPreferences userPreferences;

	private String threadId;

	/**
	 * Each controller creates its own DBHelper and UserPreferences from the given context; the
	 * listener receives every result.
	 */
	public ChatController(Context context, ServiceListener listener) {
		this.delegate = listener;
		this.context = context;
		poondiAppDB = new DBHelper(context);
		userPreferences = new UserPreferences(context);
	}

	/**
	 * limitStart is sent as limit_start; the response's own limit_start is passed back to the
	 * listener as the payload.
	 */
	public void recentChat(int limitStart) {

		if (Utils.isConnected(context)) {

			String url = Utils.getServerUrl() + Enums.ApiTask.CHAT_MAIN.getTask()
					+ "user_id=" + userPreferences.getUser().getUserId()
					+ "&limit_start=" + String.valueOf(limitStart);
			Log.e(TAG, Enums.ApiTask.CHAT_MAIN.getTask() + " request: " + url);
			AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.CHAT_MAIN, this, url);
			client.execute("");
		} else {
			// Offline, the listener gets a failure with the no-network string and no payload; the
			// other request methods do the same.
			delegate.onResponse(Enums.ApiTask.CHAT_MAIN, false, context.getResources().getString(R.string.err_txt_no_network));
		}
	}

	/**
	 * Same paging parameter as recentChat, but for one thread; the result comes back through
	 * handleChatDetailResponse.
	 */
	public void chatDetail(String threadId, int limitStart) {

		if (Utils.isConnected(context)) {

			this.threadId = threadId;

			String url = Utils.getServerUrl() + Enums.ApiTask.CHAT_DETAIL.getTask()
					+ "user_id=" + userPreferences.getUser().getUserId()
					+ "&request=ios&thread_id=" + threadId
					+ "&limit_start=" + String.valueOf(limitStart);
			Log.e(TAG, Enums.ApiTask.CHAT_DETAIL.getTask() + " request: " + url);
			AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.CHAT_DETAIL, this, url);
			client.execute("");
		} else {
			delegate.onResponse(Enums.ApiTask.CHAT_DETAIL, false, context.getResources().getString(R.string.err_txt_no_network));
		}
	}

	public void sendMessage(String message, String toId) {

		if (Utils.isConnected(context)) {

			Log.e("message in method", message);
			String url;
			try {
				// The message text is URL-encoded as UTF-8 so spaces, ampersands and non-ASCII
				// characters survive in the query string; the ids are appended as given.
				url = Utils.getServerUrl() + Enums.ApiTask.SEND_MESSAGE.getTask()
						+ "user_id_to=" + toId
						+ "&user_id_from="
						+ userPreferences.getUser().getUserId()
						+ "&message="
						+ URLEncoder.encode(message, "UTF-8");

				Log.e(TAG, Enums.ApiTask.SEND_MESSAGE.getTask() + " request: " + url);
				AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.SEND_MESSAGE, this, url);
				client.execute("");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			delegate.onResponse(Enums.ApiTask.SEND_MESSAGE, false, context.getResources().getString(R.string.err_txt_no_network));
		}

	}

	/**
	 * On success the listener receives the response's data string as the payload.
	 */
	public void deleteMessage(String messageId) {

		if (Utils.isConnected(context)) {

			String url = Utils.getServerUrl() + Enums.ApiTask.DELETE_MESSAGE.getTask()
					+ "user_id=" + userPreferences.getUser().getUserId()
					+ "&message_id=" + messageId;

			Log.e(TAG, Enums.ApiTask.DELETE_MESSAGE.getTask() + " request: " + url);
			AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.DELETE_MESSAGE, this, url);
			client.execute("");

		} else {
			delegate.onResponse(Enums.ApiTask.DELETE_MESSAGE, false, context.getResources().getString(R.string.err_txt_no_network));
		}
	}

	public void deleteInbox(String threadId) {

		if (Utils.isConnected(context)) {

			String url = Utils.getServerUrl() + Enums.ApiTask.DELETE_INBOX.getTask()
					+ "user_id=" + userPreferences.getUser().getUserId()
					+ "&thread_id=" + threadId;

			Log.e(TAG, Enums.ApiTask.DELETE_INBOX.getTask() + " request: " + url);
			AsyncHTTPClient client = new AsyncHTTPClient(context, Enums.ApiTask.DELETE_INBOX, this, url);
			client.execute("");

		} else {
			delegate.onResponse(Enums.ApiTask.DELETE_INBOX, false, context.getResources().getString(R.string.err_txt_no_network));
		}
	}

	private void handleChatMainResponse(Enums.ApiTask task, String response, Object... object) {
		Log.e(TAG, task.getTask() + " response: " + response);

		try {

			JSONObject jsonObject = new JSONObject(response);

			int ack = jsonObject.getInt("success");
			String message = jsonObject.getString("message");

			// Only success equal to 1 counts as success; anything else forwards the server message
			// with a null payload, the same check every parser here uses.
			if (ack == 1) {

				int limit_start = jsonObject.getInt("limit_start");
				Inbox inbox;

				// Here data is an array directly, unlike the nested data.ads of the ads response;
				// an empty array still reports success.
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject child = jsonArray.getJSONObject(i);


					inbox = new Inbox();
					inbox.setThreadId(child.getString("thread_id"));
					inbox.setMessageId(child.getInt("message_id"));
					inbox.setFromId(child.getInt("from_id"));
					inbox.setFromName(child.getString("from_name"));
					inbox.setProfileImage(child.getString("profile_image"));
					inbox.setDate(Utils.getDate(child.getString("created_date")));
					inbox.setMessage(child.getString("message"));

					// Thread summaries are written to the local database rather than returned, so
					// the caller gets only limit_start and must read the inbox from DBHelper.
					poondiAppDB.insertInbox(inbox);
				}

				delegate.onResponse(task, true, message, limit_start);

			} else {
				delegate.onResponse(task, false, message, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed body or missing field ends here; rows inserted for earlier entries are
			// not rolled back by this method.
			delegate.onResponse(task, false, "json exception", null);
		}

	}

	private void handleChatDetailResponse(Enums.ApiTask task, String response, Object... object) {
		Log.e(TAG, task.getTask() + " response: " + response);

		// Read once before parsing so each message's from_id can be compared with the current
		// user's id as a string.
		String userId = String.valueOf(userPreferences.getUser().getUserId());

		try {

			JSONObject jsonObject = new JSONObject(response);

			int ack = jsonObject.getInt("success");
			String message = jsonObject.getString("message");

			if (ack == 1) {

				Message messageItem;
				int limit_start = jsonObject.getInt("limit_start");
				List<Message> messageList = new ArrayList<Message>();
				// Payload layout: data[0] is the Integer limit_start and data[1] the List of
				// Message, so listeners must cast by position.
				Object data[] = new Object[2];

				JSONArray jsonArray = jsonObject.getJSONArray("data");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);

					if (json != null) {
						messageItem = new Message();
						messageItem.setMessageId(json.getString("message_id"));
						messageItem.setFromId(json.getString("from_id"));
						messageItem.setFromName(json.getString("from_name"));
						messageItem.setToId(json.getString("to_id"));
						messageItem.setToName(json.getString("to_name"));
						messageItem.setMsgMediaType(json
								.getString("message_media_type"));
						messageItem.setCreationDate(Utils
								.getDate(json.getString("created_date")));
						messageItem.setMessage(json.getString("message"));
						messageItem.setThread_id(json.getString("thread_id"));

						// setting message if from me
						if (messageItem.getFromId().equalsIgnoreCase(userId)) {
							// Reached when from_id equals the current user's id, compared as
							// strings ignoring case.
							messageItem.setFromMe(true);

						} else
							messageItem.setFromMe(false);
						
						Log.d("ChatController", "Adding message" + messageItem.getMessage());
						
						// Each message goes both to the database and into the returned list,
						// keeping the server's order.
						poondiAppDB.insertMessage(messageItem);
						messageList.add(messageItem); // add message to list
					}
				}

				data[0] = limit_start;
				data[1] = messageList;
				delegate.onResponse(task, true, message, data);
			} else {
				delegate.onResponse(task, false, message, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			delegate.onResponse(task, false, "json exception", null);
		}
	}

	private void handleSendMsgResponse(Enums.ApiTask task, String response, Object... object) {
		Log.e(TAG, task.getTask() + " response: " + response);

		try {

			JSONObject jsonObject = new JSONObject(response);

			int ack = jsonObject.getInt("success");
			String message = jsonObject.getString("message");

			if (ack == 1) {

				JSONObject jData = jsonObject.getJSONObject("data");

				// Payload is a String[4] holding last_message_id, thread_id, message and
				// created_date in that order; created_date stays a raw string here, unlike the
				// parsed dates in the other handlers.
				String data[] = { "", "", "", "" };

				data[0] = jData.getString("last_message_id");
				data[1] = jData.getString("thread_id");
				data[2] = jData.getString("message");
				data[3] = jData.getString("created_date");

				delegate.onResponse(task, true, message, data);
			} else {
				delegate.onResponse(task, false, message, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			delegate.onResponse(task, false, "json exception", null);
		}
	}

	private void handleDeleteMessageResponse(Enums.ApiTask task,
			String response, Object... object) {
		Log.e(TAG, task.getTask() + " response: " + response);

		try {

			JSONObject jsonObject = new JSONObject(response);

			int ack = jsonObject.getInt("success");
			String message = jsonObject.getString("message");

			if (ack == 1) {

				// data is a plain string in this response, not an object, and is forwarded
				// unchanged as the payload.
				String messageId = jsonObject.getString("data");

				delegate.onResponse(task, true, message, messageId);
			} else {
				delegate.onResponse(task, false, message, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			delegate.onResponse(task, false, "json exception", null);
		}
	}

	private void handleDeleteInboxResponse(Enums.ApiTask task, String response, Object... object) {
		Log.e(TAG, task.getTask() + " response: " + response);

		try {

			JSONObject jsonObject = new JSONObject(response);

			int ack = jsonObject.getInt("success");
			String message = jsonObject.getString("message");

			if (ack == 1) {

				// The thread id from data is forwarded as the payload; this method removes nothing
				// from the local database.
				String threadId = jsonObject.getString("data");

				delegate.onResponse(task, true, message, threadId);
			} else {
				delegate.onResponse(task, false, message, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			delegate.onResponse(task, false, "json exception", null);
		}
	}

	@Override
	public void onTaskComplete(Enums.ApiTask task, String response, Object... object) {

		// Each chat task maps to its own parser; responses for any other task are ignored.
		switch (task) {

		case CHAT_MAIN:

			handleChatMainResponse(task, response, object);
			break;

		case CHAT_DETAIL:

			handleChatDetailResponse(task, response, object);
			break;

		case SEND_MESSAGE:

			handleSendMsgResponse(task, response, object);
			break;

		case DELETE_MESSAGE:

			handleDeleteMessageResponse(task, response, object);
			break;

		case DELETE_INBOX:

			handleDeleteInboxResponse(task, response, object);
			break;

		default:

			break;
		}

	}

	@Override
	public void onTaskError(Enums.ApiTask task, String errorMessage, int statusCode, Object... object) {
	}
}
