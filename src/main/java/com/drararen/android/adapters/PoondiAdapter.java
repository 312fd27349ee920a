/*
 * Backs a list of Poondi groups. Each row shows the place name and image, the girl and boy counts,
 * a distance and a count of moments. Rows whose count is nonzero open UserListActivity for that
 * place when tapped.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.model.Poondi;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.drararen.android.activity.UserListActivity;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class PoondiAdapter extends BaseAdapter {
	private Context context;
	private List<Poondi> poondiList;
	Bitmap userBitmap;

	public PoondiAdapter(Context context, List<Poondi> poondiList) {
		super();
		this.context = context;
		this.poondiList = poondiList;

	}

	@Override
	public int getCount() {
		return poondiList.size();
	}

	@Override
	public Object getItem(int position) {
		return poondiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Poondi poondi = this.poondiList.get(position);
		View v = convertView;
		LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates list_item_poondi_group anew on each call; PoondiRecyclerAdapter uses the same
		// layout.
		v = lInflater.inflate(R.layout.list_item_poondi_group, null);

		TextView txtPlace = (TextView) v.findViewById(R.id.alvezo_txt_place_name);
		RoundImageView imgPlace = (RoundImageView) v.findViewById(R.id.alvezo_img_place);
		TextView txtDistance = (TextView) v.findViewById(R.id.alvezo_txt_distance);
        TextView txtPeopleCount = (TextView) v.findViewById(R.id.alvezo_txt_people_count);
		TextView txtNumOfGirls = (TextView) v.findViewById(R.id.alvezo_txt_girls);
		TextView txtNumOfBoys = (TextView) v.findViewById(R.id.alvezo_txt_boys);

		txtPlace.setText(poondi.getPlace());
        ImageLoader.LoadImage(context, imgPlace, "" + poondi.getPlaceImg(), R.drawable.default_place);

        // Prefixing with "" turns the numeric counts into text, because an int passed straight to
        // setText is read as a string resource id.
        txtNumOfGirls.setText("" + poondi.getNumOfGirls());
		txtNumOfBoys.setText("" + poondi.getNumOfBoys());

		// The distance is printed without conversion, so it is treated as kilometres already.
		// Below 5 it gets one decimal and from 5 up a whole number: 3.14 shows "3.1 KM" and 7.6
		// shows "8 KM".
		if(poondi.getDistance()<5)
			txtDistance.setText(String.format("%.1f", poondi.getDistance()) + " KM");
		else
			txtDistance.setText(String.format("%.0f", poondi.getDistance()) + " KM");

		// Only a nonzero count gets a click handler; a row with count 0 does nothing when tapped.
		if(poondi.getCount() != 0)
            initClickListener(v, poondi);

        // The singular is used only for exactly 1: a count of 0 gives "0 moments here" and 1 gives
        // "1 moment here".
        if(poondi.getCount() != 1)
            txtPeopleCount.setText(poondi.getCount() + " moments here");
        else
            txtPeopleCount.setText(poondi.getCount() + " moment here");
		return v;
	}

	/**
	 * Opens UserListActivity with the group's place name under the extra key place_name.
	 */
	public void initClickListener(View row, final Poondi poondi) {
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, UserListActivity.class);
				intent.putExtra("place_name", poondi.getPlace());
				context.startActivity(intent);
			}
		});

	}
}
