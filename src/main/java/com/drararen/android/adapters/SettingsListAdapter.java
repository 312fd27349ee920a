/*
 * Shows a list of Setting items, each row holding the setting's title next to its icon.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drararen.android.R;
import com.drararen.android.model.Setting;

import java.util.ArrayList;
import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<Setting> {

    private ArrayList<Setting> items;
    private Context context;
    public SettingsListAdapter(Context context, int resource,
                               List<Setting> objects) {
        super(context, resource, objects);
        this.context = context;
        // The constructor requires an ArrayList; any other List implementation makes this cast
        // throw ClassCastException.
        this.items = (ArrayList<Setting>) objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        Setting setting = items.get(position);
        LayoutInflater lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Always inflates list_item_settings, whatever resource id was given to the constructor,
        // and builds a new row on every call.
        v = lInflater.inflate(R.layout.list_item_settings, null);
        TextView textView = (TextView) v
                .findViewById(R.id.list_item_settings_txt);

        ImageView image_item_settings_img = (ImageView) v
                .findViewById(R.id.list_item_settings_img);
        textView.setText(setting.getTitle());
        // getIcon must return a drawable resource id, since it is passed straight to
        // setImageResource.
        image_item_settings_img.setImageResource(setting.getIcon());
        return v;
    }

}
