/*
 * Backs a list of places. Each row shows the place name, an image loaded from the place's image
 * value and a distance. Taps go to a PlaceSelectedListener supplied by the caller. getView builds
 * each row and attaches the click through initClickListener. The girls and boys counters in the
 * row layout are hidden for places.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.model.Place;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class PlaceListAdapter extends BaseAdapter {
	/**
	 * May be null, in which case taps on rows do nothing.
	 */
	PlaceSelectedListener listener;
	private Context context;
	private List<Place> places;
	Bitmap userBitmap;

	public PlaceListAdapter(Context context, List<Place> places, PlaceSelectedListener listener) {
		super();
		this.context = context;
		this.places = places;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Place place = places.get(position);
		View v = convertView;
		LayoutInflater lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = lInflater.inflate(R.layout.list_item_places, null);

		TextView txtPlace = (TextView) v
				.findViewById(R.id.alvezo_txt_place_name);
		RoundImageView imgPlace = (RoundImageView) v
				.findViewById(R.id.alvezo_img_place);
		TextView txtDistance = (TextView) v
				.findViewById(R.id.alvezo_txt_distance);
		TextView txtNumOfGirls = (TextView) v.findViewById(R.id.alvezo_txt_girls);
		TextView txtNumOfBoys = (TextView) v.findViewById(R.id.alvezo_txt_boys);

		txtPlace.setText(place.getPlace());
        // Concatenating with "" turns the image value into a String for the loader; places1 is the
        // placeholder drawable.
        ImageLoader.LoadImage(context, imgPlace, "" + place.getPlaceImg(), R.drawable.places1);

        txtNumOfGirls.setVisibility(View.GONE);
        txtNumOfBoys.setVisibility(View.GONE);

		// A distance of exactly 0 leaves the field blank; any other value is printed with one
		// decimal, so 2.34 shows as "2.3 KM".
		if (place.getDistance() == 0)
			txtDistance.setText("");
		else
			txtDistance.setText(String.format("%.1f", place.getDistance()) + " KM");

		initClickListener(v, place);
		return v;
	}

	public void initClickListener(View row, final Place place) {
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Utils.screenFlag is set to true just before the listener runs, and only when a
				// listener exists.
				if(listener != null) {
					Utils.screenFlag = true;
					listener.placeSelected(place);
				}
			}
		});

	}

	/**
	 * Implemented by the screen hosting the list to receive the Place whose row was tapped.
	 */
	public interface PlaceSelectedListener {

		public void placeSelected(Place place);
	}
}
