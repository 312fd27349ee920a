/*
 * Lists users as rows of name and avatar, and tapping a row opens ProfileActivity for that user.
 * Each row shows the avatar only if PrivacyUtils lets this viewer see the user's profile photo.
 * Before ImageLoader fetches the stored URL, its fb_url marker is turned into https.
 * initInviteClickListener is a separate helper that wires a button to an SMS invite for a Person.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyUtils;
import com.alvezo.poondiappsdk.model.Person;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.drararen.android.activity.ProfileActivity;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class ContactsListAdapter extends BaseAdapter {
	private Context context;
	private List<User> userList;

	public ContactsListAdapter(Context context, List<User> persons) {
		this.context = context;
		userList = persons;
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public User getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User user = userList.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on each call, and convertView is not reused.
		convertView = inflater.inflate(R.layout.list_item_person, null);

		TextView name = (TextView) convertView.findViewById(R.id.person_name);
		ImageView image = (RoundImageView) convertView
				.findViewById(R.id.person_image);
		name.setText(user.getUserName());

		// When access is granted but the URL is empty, no image is set, so the row keeps whatever
		// the layout declares for person_image.
		if (PrivacyUtils.canAccessInfo(context, user.getProfilePhotoPrivacy(),
				user.getUserId(), PrivacyPreferences.Privacy.PROFILE_PHOTO)) {
			String imageUrl = user.getProfile_image();
			if (!Utils.IsNullOrEmpty(imageUrl)) {
				if (imageUrl.contains("fb_url")) {
					imageUrl = imageUrl.replace("fb_url", "https");
				}
				ImageLoader.LoadImage(context, image, imageUrl,
						R.drawable.default_user);
			}
		} else
			image.setImageResource(R.drawable.default_user);

		initOpenProfile(convertView,user);
		
		return convertView;
	}

	/**
	 * The profile screen receives the user's id, the name and the stored image URL as it is,
	 * without the fb_url rewrite done for the row.
	 */
	public void initOpenProfile(View view,final User user) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("user_id", user.getUserId());
				intent.putExtra("user_name", user.getUserName());
				intent.putExtra("profile_image_url",
						user.getProfile_image());
				context.startActivity(intent);
			}
		});

	}

	public void initInviteClickListener(Button inviteButton,final Person person) {
		inviteButton.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {
					// The sms: URI carrying the person's number opens a messaging app, with the
					// invite text passed as sms_body.
					Intent sendIntent = new Intent("android.intent.action.VIEW");
					String inviteMessage = "Checkout PoondiApp for your smartphone. Download it today from https://play.google.com/store/apps/details?id=com.whatsapp&hl=en";
					sendIntent.setData(Uri.parse("sms:" + person.getNumber()));
					sendIntent.putExtra("sms_body", inviteMessage);
					context.startActivity(sendIntent);
				}
			});
	}

}
