/*
 * Backs a list of nearby users. Each row shows the user's name, a profile photo and the
 * straight-line distance from the location last saved in UserPreferences. The photo appears only
 * when the privacy check allows it. getView builds the row, reads the saved location on every call
 * and attaches a row click through initOpenProfile that opens ProfileActivity for that user. An
 * item's position doubles as its id.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyUtils;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.model.NearbyUser;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.drararen.android.activity.ProfileActivity;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class NearbyUserListAdapter extends BaseAdapter {
	private Context context;
	private List<NearbyUser> nearbyUserList;
	/**
	 * Created once in the constructor from the same context; getView only reads the last saved
	 * location from it.
	 */
	private UserPreferences userPreferences;

	public NearbyUserListAdapter(Context context, List<NearbyUser> nearbyUserList) {
		super();
		this.context = context;
		this.nearbyUserList = nearbyUserList;
		userPreferences = new UserPreferences(context);
	}

	@Override
	public int getCount() {
		return nearbyUserList.size();
	}

	@Override
	public NearbyUser getItem(int position) {
		return nearbyUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NearbyUser person = nearbyUserList.get(position);
		View row = null;
		LayoutInflater lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call instead of reusing convertView, so nothing from
		// another position carries over.
		row = lInflater.inflate(R.layout.list_item_nearby_user, null);

		TextView txtName = (TextView) row.findViewById(R.id.person_name);
		TextView txtDistance = (TextView) row
				.findViewById(R.id.person_distance);
		RoundImageView imgView = (RoundImageView) row
				.findViewById(R.id.person_image);
		final String img = person.getProfilePhoto();
		txtName.setText(person.getUserName());

		initOpenProfile(row, person);

		// The photo is loaded only when the privacy check lets this viewer see the person's
		// profile photo and the image value is non-empty; every other case shows default_user.
		if (PrivacyUtils.canAccessInfo(context, person.getProfilePhotoPrivacy(), person.getUserId(), PrivacyPreferences.Privacy.PROFILE_PHOTO))
		{
			if (!Utils.IsNullOrEmpty(img)) {
				String actualImage = img;
				// The stored URL may contain the token fb_url, which is swapped for https before
				// loading.
				actualImage = actualImage.replace("fb_url", "https");
				ImageLoader.LoadImage(context, imgView, actualImage,
						R.drawable.default_user);
			} else {
				imgView.setImageResource(R.drawable.default_user);
			}
		}
		else {
			imgView.setImageResource(R.drawable.default_user);
		}

		Location location = userPreferences.getLastLocation();

		// With no saved location there is nothing to measure from, so the distance text is hidden
		// but still keeps its space in the row.
		if (location == null) {
			txtDistance.setVisibility(View.INVISIBLE);
		} else {
			txtDistance.setVisibility(View.VISIBLE);
			// The provider string only labels this Location; distanceTo uses just its latitude and
			// longitude.
			Location userLocation = new Location("PoondiApp");
			userLocation.setLatitude(person.getLat());
			userLocation.setLongitude(person.getLng());

			float distance = location.distanceTo(userLocation);

			// distanceTo returns metres, so dividing by 1000 gives kilometres. Below 5 km one
			// decimal is shown, otherwise a whole number: 3456 m shows "3.5 KM" and 12345 m shows
			// "12 KM".
			distance = distance / 1000;
			
			if(distance<5)
				txtDistance.setText(String.format("%.1f", distance) + " KM");
			else
				txtDistance.setText(String.format("%.0f", distance) + " KM");
		}
		return row;

	}

	/**
	 * Registers a click on the whole row that starts ProfileActivity, passing the person's id
	 * under the extra key user_id.
	 */
	public void initOpenProfile(View row, final NearbyUser person) {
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
