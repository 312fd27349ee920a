/*
 * Shows a list of status strings as one TextView row per entry; the list passed in is held by
 * reference, so rows reflect its contents whenever they are next drawn.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drararen.android.R;

import java.util.List;

public class ActivityStatusListAdapter extends BaseAdapter {
	private Context context;
	private List<String> statusList;

	public ActivityStatusListAdapter(Context context, List<String> statuses) {
		this.context = context;
		statusList = statuses;
	}

	@Override
	public int getCount() {
		return statusList.size();
	}

	@Override
	public String getItem(int position) {
		return statusList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id shifts when items before it are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String activityStatus = statusList.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call, and the passed convertView is not reused.
		convertView = inflater.inflate(R.layout.list_item_activity_status,
				null);
		TextView textViewactivityStatus = (TextView) convertView
				.findViewById(R.id.tv_activity_status);
		textViewactivityStatus.setText(activityStatus);
		return convertView;
	}

}
