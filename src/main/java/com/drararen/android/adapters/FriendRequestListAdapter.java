/*
 * Lists pending friend requests with a name, an avatar and accept and cancel buttons, and acts as
 * the ServiceListener for its own ContactsController. A tap on accept or cancel sends the
 * request's user id and request id through the controller. The outcome comes back through
 * onResponse, which only shows a toast. Neither onResponse nor the click handlers change
 * friendRequestList or call notifyDataSetChanged.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvezo.poondiappsdk.controller.ContactsController;
import com.alvezo.poondiappsdk.model.FriendRequest;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class FriendRequestListAdapter extends BaseAdapter implements ServiceListener{
	private Context context;
	private List<FriendRequest> friendRequestList;
	private ContactsController contactsController;

	public FriendRequestListAdapter(Context context, List<FriendRequest> persons) {
		this.context = context;
		friendRequestList = persons;
		// Passing this adapter as the listener routes each controller result to onResponse below.
		contactsController = new ContactsController(context, this);
	}

	@Override
	public int getCount() {
		return friendRequestList.size();
	}

	@Override
	public FriendRequest getItem(int position) {
		return friendRequestList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FriendRequest friendRequest = friendRequestList.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		convertView = inflater.inflate(R.layout.list_item_friend_requests, null);

		TextView name = (TextView) convertView.findViewById(R.id.person_name);
		ImageView image = (RoundImageView) convertView
				.findViewById(R.id.person_image);
		String imageUrl = friendRequest.getProfileImageUrl();
		name.setText(friendRequest.getUserName());
		if (imageUrl != null) {
			if (imageUrl.contains("fb_url")) {
				imageUrl = imageUrl.replace("fb_url", "https");
			}
			if (!imageUrl.isEmpty()) {
				ImageLoader.LoadImage(context, image, imageUrl,
						R.drawable.default_user);
			}
		}
				
		(convertView.findViewById(R.id.iv_accept_request)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both ids go to the server call, and the toast appears only once onResponse
				// receives ACCEPT_FRIEND_REQUEST.
				contactsController.acceptFriendRequest(friendRequest.getUserId(), friendRequest.getRequestId());
				Log.d("FriendRequestListAdapter", "AcceptRequest for "+friendRequest.getUserName());
			}
		});
		
		(convertView.findViewById(R.id.iv_cancel_request)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Rejecting works the same way and is answered by REJECT_FRIEND_REQUEST in
				// onResponse.
				contactsController.rejectFriendRequest(friendRequest.getUserId(), friendRequest.getRequestId());
			}
		});
		return convertView;
	}

	/**
	 * Called by contactsController with the task that finished; the extra args are never read.
	 */
	@Override
	public void onResponse(Enums.ApiTask task, boolean status, String message,
			Object... args) {
		// A successful accept or reject shows its toast, a failed one the server's message.
		// Other task types pass silently.
		if(task == Enums.ApiTask.ACCEPT_FRIEND_REQUEST){
			if(status){
				Toast.makeText(context, "You have added new friend", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		} else if(task == Enums.ApiTask.REJECT_FRIEND_REQUEST){
			if(status){
				Toast.makeText(context, "You have rejected friend request", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
		
	}

}
