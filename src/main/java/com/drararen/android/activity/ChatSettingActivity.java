/*
 * Chat settings screen that lists two fixed labels in a ListView and closes when the back view is
 * tapped.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drararen.android.R;

public class ChatSettingActivity extends Activity {

	private View btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat_settings);

		btnBack = findViewById(R.id.act_chat_btn_back);

		setStatusBarColor();

		// Row positions follow this array order: 0 is Distance Units and 1 is Delete all chat,
		// matching the switch cases below.
		String[] array = {"Distance Units", "Delete all chat"};
		ListView list = (ListView)findViewById(R.id.list_chat_settings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, array);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position){
					case 0:
						break;
					case 1:

						break;
				}
			}
		});

		// The back view only finishes this activity; nothing is saved or returned.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setStatusBarColor(){
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		}
	}
}
