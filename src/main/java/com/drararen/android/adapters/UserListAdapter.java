/*
 * Backs a list of users, each row showing the user's name and a profile photo. The photo loads
 * only when the privacy check allows it, and default_user is shown otherwise. A tap on a row opens
 * ProfileActivity for that user through initOpenProfile.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyUtils;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.drararen.android.activity.ProfileActivity;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class UserListAdapter extends BaseAdapter {
	private Context context;
	private List<User> persons;

	public UserListAdapter(Context context, List<User> persons) {
		super();
		this.context = context;
		this.persons = persons;
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public User getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		User person = persons.get(position);
		View row = null;
		LayoutInflater lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is built on every call, so nothing from a previous position carries over.
		row = lInflater.inflate(R.layout.list_item_users, null);

		TextView txtName = (TextView) row.findViewById(R.id.person_name);
		ImageView imgPerson = (RoundImageView) row.findViewById(R.id.person_image);
		String img = person.getProfile_image();
		
		txtName.setText(person.getUserName());

		initOpenProfile(row, person);

		// The photo needs both privacy permission and a non-null, non-empty image value; if either
		// fails, default_user is shown.
		if (PrivacyUtils.canAccessInfo(context, person.getProfilePhotoPrivacy(), person.getUserId(), PrivacyPreferences.Privacy.PROFILE_PHOTO))
		{
			if (!Utils.IsNullOrEmpty(img)) {
				String actualImage = img;
				// The token fb_url in the stored URL is replaced with https before loading.
				actualImage = actualImage.replace("fb_url", "https");
				ImageLoader.LoadImage(context, imgPerson, actualImage,
						R.drawable.default_user);
			} else {
				imgPerson.setImageResource(R.drawable.default_user);
			}
		}
		else
		{
			imgPerson.setImageResource(R.drawable.default_user);
		}
		return row;

	}

	/**
	 * Attaches a row click that starts ProfileActivity from the constructor's Context, passing the
	 * user's id under the extra key user_id.
	 */
	public void initOpenProfile(View row, final User person) {
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("user_id", person.getUserId());
				context.startActivity(intent);
			}
		});
	}
}
