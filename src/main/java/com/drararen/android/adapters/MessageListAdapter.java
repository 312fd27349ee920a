/*
 * Renders a chat conversation with one message per row, using left-side bubbles for the other
 * party and right-side bubbles for the current user. Each row holds both sides' views; getView
 * shows one side, then compares the message with its neighbours to hide repeated avatars and pick
 * a bubble background that joins runs from one sender. The user's own avatar comes from
 * UserPreferences. The other party's avatar is the single URL given to the constructor or
 * setFriendImageUrl, shown after a DBHelper lookup of the sender passes the profile-photo privacy
 * check.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyUtils;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.model.User;
import com.drararen.android.R;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter<Message> {

	/**
	 * One URL serves the avatar of every incoming message, whatever its fromId, and getView may
	 * rewrite it in place from fb_url to https.
	 */
	String otherUserImageUrl;
	UserPreferences userPreferences;
	DBHelper poondiAppDB;

	public MessageListAdapter(Context context, List<Message> messageList,
			String otherProfileImageUrl) {
		super(context, 0, messageList);
		otherUserImageUrl = otherProfileImageUrl;
		userPreferences = new UserPreferences(context);
		poondiAppDB = new DBHelper(context);
	}

	public void setFriendImageUrl(String imageUrl) {
		otherUserImageUrl = imageUrl;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// Views are created once per recycled row and found again through the tag, so every step
		// below must reset all the state it relies on.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.mesage_list_item, parent, false);
			holder = new ViewHolder();
			holder.otherImage = (ImageView) convertView
					.findViewById(R.id.ivProfileLeft);
			holder.myImage = (ImageView) convertView
					.findViewById(R.id.ivProfileRight);
			holder.otherMessge = (TextView) convertView
					.findViewById(R.id.tvBody);
			holder.myMessage = (TextView) convertView
					.findViewById(R.id.textview_mymessage);
			convertView.setTag(holder);
		}
		Message currentMessage = getItem(position);

		holder = (ViewHolder) convertView.getTag();

		boolean isMine = currentMessage.isFromMe();

		// Both branches set all four views, undoing any INVISIBLE or GONE state a recycled row may
		// carry.
		if (isMine) {
			holder.myImage.setVisibility(View.VISIBLE);
			holder.myMessage.setVisibility(View.VISIBLE);

			holder.otherImage.setVisibility(View.GONE);
			holder.otherMessge.setVisibility(View.GONE);

		} else {

			holder.myImage.setVisibility(View.GONE);
			holder.myMessage.setVisibility(View.GONE);
			holder.otherImage.setVisibility(View.VISIBLE);
			holder.otherMessge.setVisibility(View.VISIBLE);
		}

		int previousPosition = (position - 1);
		int nextPoistion = position + 1;
		boolean wasMine = false;
		boolean willMine = false;
		// Only the first message of a run shows its avatar; later ones use INVISIBLE so the bubble
		// keeps its indent. For the sequence me, me, other, the avatar at position 1 is hidden.
		if (previousPosition != -1) {
			Message previousMessage = getItem(previousPosition);

			wasMine = previousMessage.isFromMe();
			if (wasMine && isMine) {
				holder.myImage.setVisibility(View.INVISIBLE);

			} else if (!wasMine && !isMine) {

				holder.otherImage.setVisibility(View.INVISIBLE);
			}
		}

		// At the last position willMine stays false, so a lone message of mine falls through to
		// my_message_one_background.
		if (nextPoistion != getCount()) {
			Message nextMessage = getItem(nextPoistion);
			willMine = nextMessage.isFromMe();

		}
		// Both bubbles start from the single-message background, which stays when no case below
		// matches, such as another party's message between two of mine, or a list of just one
		// incoming message.
		holder.myMessage
				.setBackgroundResource(R.drawable.my_message_one_background);
		holder.otherMessge
				.setBackgroundResource(R.drawable.other_message_one_background);

		// For the sequence me, me, other: position 0 has no previous message and a next one of
		// mine, so it gets has_next; position 1 has a previous one of mine but no next one of
		// mine, so it gets my_message_has_prevoius_background.
		if (isMine) { // My Message Updation
			if (previousPosition != -1 && nextPoistion != getCount()) {
				if (wasMine && willMine)
					holder.myMessage
							.setBackgroundResource(R.drawable.my_message_has_previous_next_background);
				else if (wasMine)
					holder.myMessage
							.setBackgroundResource(R.drawable.my_message_has_prevoius_background);
				else if (willMine)
					holder.myMessage
							.setBackgroundResource(R.drawable.my_message_has_next_background);

			} else if (previousPosition == -1) {
				if (willMine)
					holder.myMessage
							.setBackgroundResource(R.drawable.my_message_has_next_background);
				else
					holder.myMessage
							.setBackgroundResource(R.drawable.my_message_one_background);
			} else if (nextPoistion == getCount()) {
				if (wasMine)
					holder.myMessage
							.setBackgroundResource(R.drawable.my_message_has_prevoius_background);
				else
					holder.myMessage
							.setBackgroundResource(R.drawable.my_message_one_background);
			}
		} else { // Other Message Updation
			// Here !wasMine and !willMine mean the neighbour also came from the other party.
			if (previousPosition != -1 && nextPoistion != getCount()) {
				// previous and next message of same sender
				if (!wasMine && !willMine)

					holder.otherMessge
							.setBackgroundResource(R.drawable.other_message_has_prevoius_next_background);
				else if (!wasMine)

					holder.otherMessge
							.setBackgroundResource(R.drawable.other_message_has_prevoius_background);
				else if (!willMine)
					holder.otherMessge
							.setBackgroundResource(R.drawable.other_message_has_next_background);

			} else if (previousPosition == -1 && nextPoistion != getCount()) {
				if (!willMine)
					holder.otherMessge
							.setBackgroundResource(R.drawable.other_message_has_next_background);
				else
					holder.otherMessge
							.setBackgroundResource(R.drawable.other_message_one_background);
			} else if (nextPoistion == getCount() && previousPosition != -1) {

				if (!wasMine)
					holder.otherMessge
							.setBackgroundResource(R.drawable.other_message_has_prevoius_background);
				else
					holder.otherMessge
							.setBackgroundResource(R.drawable.other_message_one_background);
			}

		}

		String imageUrl = null;
		if (isMine) {
			imageUrl = userPreferences.getUser().getProfile_image();
			if (imageUrl != null) {
				if (imageUrl.contains("fb_url")) {
					imageUrl = imageUrl.replace("fb_url", "https");
				}
				if (!imageUrl.isEmpty()) {
					ImageLoader.LoadImage(getContext(), holder.myImage,
							imageUrl, R.drawable.default_user);
				}
			}
		} else {
			// fromId must parse as an int. The user found only decides privacy, and when no user
			// is found the avatar is left as the row last had it.
			User user = poondiAppDB.getUserById(Integer
					.parseInt(currentMessage.getFromId()));
			if (user != null) {
				if (PrivacyUtils.canAccessInfo(getContext(),
						user.getProfilePhotoPrivacy(), user.getUserId(),
						PrivacyPreferences.Privacy.PROFILE_PHOTO)) {
					if (otherUserImageUrl != null) {
						if (otherUserImageUrl.contains("fb_url")) {
							otherUserImageUrl = otherUserImageUrl.replace("fb_url", "https");
						}
						if (!otherUserImageUrl.isEmpty()) {
							ImageLoader.LoadImage(getContext(),
									holder.otherImage, otherUserImageUrl,
									R.drawable.default_user);
						}
					}

				} else
					holder.otherImage.setImageResource(R.drawable.default_user);
			}

		}

		// Both texts are set even though only one is visible, so a row that switches sides on
		// reuse shows the right message.
		holder.otherMessge.setText(currentMessage.getMessage());
		holder.myMessage.setText(currentMessage.getMessage());

		return convertView;

	}

	/**
	 * Holds one row's child views, stored as that row's tag.
	 */
	final class ViewHolder {
		public ImageView otherImage, myImage;
		public TextView otherMessge, myMessage;
	}

}
