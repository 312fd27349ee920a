/*
 * Screen showing the user's current activity status and a list of saved statuses to pick from.
 * Picking one shows a progress dialog and asks UserController to update the status. The reply
 * comes back through onResponse, which hides the dialog and, on success, updates the label and the
 * stored user. The edit icon opens EditActivityStatusActivity, and onResume reloads both label and
 * list, so changes made there show when this screen returns.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.ActivityStatusPreferences;
import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.adapters.ActivityStatusListAdapter;

public class ActivityStatusActivity extends Activity implements View.OnClickListener, ServiceListener {
    View btnBack;
    TextView textViewCurrentStatus;
    ImageView imageViewEditStatus;
    ListView listViewStatus;
    ActivityStatusListAdapter activityStatusListAdapter;
    UserPreferences userPreferences;
    ActivityStatusPreferences activityStatusPreferences;
    UserController userController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_activity_status);

        userPreferences = new UserPreferences(this);
        activityStatusPreferences = new ActivityStatusPreferences(this);
        // This activity is both the context and the ServiceListener, so update results arrive in
        // onResponse below.
        userController = new UserController(this, this);

        initViews();
        initListeners();
    }

    private void initViews() {
        btnBack = findViewById(R.id.layout_back);
        textViewCurrentStatus = (TextView) findViewById(R.id.tv_current_status);
        imageViewEditStatus = (ImageView) findViewById(R.id.iv_edit_status);
        listViewStatus = (ListView) findViewById(R.id.lv_status);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String currentStatus = userPreferences.getUser().getActivityStatus();

        // A null status falls back to a fixed greeting for display only; nothing is written back
        // to preferences.
        if(currentStatus != null){
            textViewCurrentStatus.setText(currentStatus);
        }else {
            textViewCurrentStatus.setText("Hey there! I am using PoondiApp");
        }

        // The adapter field is replaced here and read by the item click listener, so a click
        // resolves its position against the list currently shown.
        activityStatusListAdapter = new ActivityStatusListAdapter(this, activityStatusPreferences.getActivityStatusList());
        listViewStatus.setAdapter(activityStatusListAdapter);
    }

    private void initListeners() {
        btnBack.setOnClickListener(this);

        listViewStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen status is sent as it is; the progress dialog stays up until
                // onResponse hides it.
                String status = activityStatusListAdapter.getItem(position);
                Utils.ShowProgressDialog(ActivityStatusActivity.this, "Updating your status");
                userController.updateActivityStatus(status);
            }
        });
        imageViewEditStatus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                goBack();
                break;

            case R.id.iv_edit_status:
                startActivity(new Intent(ActivityStatusActivity.this, EditActivityStatusActivity.class));
                break;
        }
    }

    private void goBack() {
        finish();
    }

    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... params) {
        switch (task) {
            case UPDATE_ACTIVITY_STATUS:
                // Hidden for both outcomes; on failure the label and stored user stay unchanged
                // and no message is shown.
                Utils.HideDialog();
                if (status) {
                    // The first extra parameter is read as the new status string and used for both
                    // the label and the stored user.
                    String newActivityStatus = (String) params[0];
                    textViewCurrentStatus.setText(newActivityStatus);
                    User user = userPreferences.getUser();
                    user.setActivityStatus(newActivityStatus);
                    // The user is read, changed and written back whole, so the new status persists
                    // beyond this screen.
                    userPreferences.setUser(user);
                }
                break;
        }
    }
}
