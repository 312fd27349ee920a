package com.drararen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.db.DBHelper;
import com.drararen.android.R;
import com.drararen.android.adapters.UserListAdapter;

/**
 * Lists the cached users at the place given in extra "place_name". Tapping a user opens the
 * profile (UserListAdapter does that).
 */
public class UserListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        String placeName = getIntent().getStringExtra("place_name");
        ((TextView) findViewById(R.id.tv_user_list_place)).setText(placeName);
        ListView list = (ListView) findViewById(R.id.lv_users);
        list.setAdapter(new UserListAdapter(this, new DBHelper(this).getUsersForPlace(placeName)));
    }
}
