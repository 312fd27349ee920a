/*
 * Supplies login choice strings to a spinner, inflating list_item_spinner_login for each one and
 * putting the string into tv_login_within.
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

public class LoginSpinnerAdapter extends BaseAdapter {
	private Context context;
	private List<String> loginChoices;

	public LoginSpinnerAdapter(Context context, List<String> loginChoices) {
		this.context = context;
		this.loginChoices = loginChoices;
	}

	@Override
	public int getCount() {
		return loginChoices.size();
	}

	@Override
	public String getItem(int position) {
		return loginChoices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * BaseAdapter's getDropDownView falls back to this method, so the closed spinner and its open
	 * list use the same row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String loginChoice = loginChoices.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new view is inflated on each call, and convertView is discarded.
		convertView = inflater.inflate(R.layout.list_item_spinner_login, null);
		TextView name = (TextView) convertView.findViewById(R.id.tv_login_within);
		name.setText(loginChoice);
		return convertView;
	}
}
