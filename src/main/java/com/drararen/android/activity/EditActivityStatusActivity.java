/*
 * Screen for typing a new activity status, prefilled with the current one and showing how many of
 * 100 characters remain. OK trims the text, rejects an empty result, closes without a request when
 * nothing changed, and otherwise shows a progress dialog and calls UserController. onResponse
 * hides the dialog. On success it stores the new status on the user, adds it to the saved status
 * list if it is not already there, and finishes; on failure it shows a toast and stays open.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvezo.poondiappsdk.controller.ActivityStatusPreferences;
import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

import java.util.List;

public class EditActivityStatusActivity extends Activity implements View.OnClickListener, ServiceListener {

    View btnBack;
    View viewCancel;
    View viewOk;
    EditText editTextActivityStatus;
    TextView textViewTextLimit;
    UserPreferences userPreferences;
    ActivityStatusPreferences activityStatusPreferences;
    UserController userController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_activity_status);

        userPreferences = new UserPreferences(this);
        activityStatusPreferences = new ActivityStatusPreferences(this);
        userController = new UserController(this, this);

        initViews();
        initListeners();
    }

    private void initViews() {
        viewCancel = findViewById(R.id.layout_cancel);
        btnBack = findViewById(R.id.layout_back);
        viewOk = findViewById(R.id.layout_ok);
        editTextActivityStatus = (EditText) findViewById(R.id.et_activity_status);
        textViewTextLimit = (TextView) findViewById(R.id.tv_limit);
        editTextActivityStatus.setSingleLine();

        // A null stored status falls back to a default greeting, so currentStatus is never null
        // below, where its length is used.
        String currentStatus = null;
        if (userPreferences.getUser().getActivityStatus() != null) {
            currentStatus = userPreferences.getUser().getActivityStatus();
        } else {
            currentStatus = "Hey there! I am using PoondiApp";
        }
        editTextActivityStatus.setText(currentStatus);
        // Selecting the whole text lets the first keystroke replace it.
        editTextActivityStatus.setSelection(0, currentStatus.length());
        // The subtraction happens before the string join: a 30-character status gives 100 - 30 =
        // 70, then 70 + "" gives "70".
        textViewTextLimit.setText(100 - currentStatus.length() + "");
    }

    private void initListeners() {
        viewCancel.setOnClickListener(this);
        viewOk.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        editTextActivityStatus.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Recomputed from the whole field after every edit, so typing, deleting and
                // pasting all refresh the count the same way.
                textViewTextLimit.setText(100 - editTextActivityStatus.getText().toString().length() + "");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                goBack();
                break;
            case R.id.layout_cancel:
                goBack();
                break;
            case R.id.layout_ok:
                okPressed();
                break;
            case R.id.act_profile_btn_back:
                goBack();
                break;
        }
    }

    private void goBack() {
        finish();
    }

    private void okPressed() {
        String newActivityStatus = editTextActivityStatus.getText().toString();
        // Trimming first means whitespace-only input counts as empty, and "hi " is compared with a
        // stored "hi" as equal.
        newActivityStatus = newActivityStatus.trim();
        if (!newActivityStatus.isEmpty()) {
            String oldActivityStatus = userPreferences.getUser().getActivityStatus();
            // A null old status never equals the new text, so in that case a request is always
            // sent.
            if (newActivityStatus.equals(oldActivityStatus)) {
                goBack();
            } else {
                Utils.ShowProgressDialog(this, "Updating your status");
                userController.updateActivityStatus(newActivityStatus);
            }
        } else {
            Toast.makeText(this, "Please enter status", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... params) {
        switch (task) {
            case UPDATE_ACTIVITY_STATUS:
                // Dismissed for both outcomes before anything else, so a reply to the update
                // always clears the dialog shown by okPressed.
                Utils.HideDialog();
                if (status) {
                    String newActivityStatus = (String) params[0];
                    User user = userPreferences.getUser();
                    user.setActivityStatus(newActivityStatus);
                    userPreferences.setUser(user);

                    List<String> statusList = activityStatusPreferences.getActivityStatusList();
                    boolean isPresent = false;
                    // The match is exact and case-sensitive, so "Busy" and "busy" are kept as two
                    // separate entries.
                    for (String savedStatus : statusList){
                        if(savedStatus.equals(newActivityStatus)){
                            isPresent = true;
                            break;
                        }
                    }

                    if(!isPresent){
                        activityStatusPreferences.addNewActivityStatus(newActivityStatus);
                    }
                    // Closes only after both stores are updated, so the status screen, which
                    // reloads on resume, finds the new values.
                    goBack();
                } else {
                    // On failure the screen stays open with the text intact, so OK can be pressed
                    // again.
                    Toast.makeText(this, "Error on updating username", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
