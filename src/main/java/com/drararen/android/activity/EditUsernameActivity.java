/*
 * Screen that lets the user change the username kept in the locally stored user profile. onCreate
 * creates preferences and a UserController that calls back into this activity, then loads the
 * current name into the field and wires the buttons and a remaining-characters counter. OK sends
 * an update only when the trimmed name is nonempty and differs from the stored one. The result
 * comes back through onResponse, which hides the progress dialog and, on success, writes the
 * returned name into preferences and closes the screen.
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

import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;

public class EditUsernameActivity extends Activity implements View.OnClickListener, ServiceListener{
	EditText editTextUsername;
	UserController userController;
	UserPreferences preferences;
	TextView textViewTextLimit;
	View btnBack, viewCancel, viewOk;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_username);
		preferences = new UserPreferences(this);
		userController = new UserController(this, this);
		initViews();
		initListeners();
	}
	private void initViews(){
		viewCancel = findViewById(R.id.layout_cancel);
		// The back control here is the act_profile_btn_back view, which onClick also handles.
		btnBack = findViewById(R.id.act_profile_btn_back);
		viewOk = findViewById(R.id.layout_ok);
		editTextUsername = (EditText)findViewById(R.id.et_user_name);
		textViewTextLimit = (TextView)findViewById(R.id.tv_limit);
		editTextUsername.setSingleLine();
		// The stored username is read without a null check, so it must be present. The whole name
		// is preselected, and its length sets the counter, e.g. "alex" shows 21.
		String username = preferences.getUser().getUserName();
		editTextUsername.setText(username);
		editTextUsername.setSelection(0,username.length());
		textViewTextLimit.setText("" + (25 - username.length()));
	}

	private void initListeners(){
		viewCancel.setOnClickListener(this);
		viewOk.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		editTextUsername.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Updated after each edit as 25 minus the untrimmed text length.
				textViewTextLimit.setText("" + (25 - editTextUsername.getText().toString().length()));

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Cancel and back both finish without saving anything.
		switch(v.getId()){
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
	private void goBack(){
		finish();
	}
	private void okPressed(){
		String newUsername = editTextUsername.getText().toString();
		newUsername = newUsername.trim();
		// An empty name after trimming only shows a toast.
		if(!newUsername.isEmpty()){
			String oldUserName = preferences.getUser().getUserName();
			// Resubmitting the current name closes the screen with no network call.
			if(newUsername.equals(oldUserName)){
				goBack();
			}else{
				// Hidden again in onResponse when the UPDATE_USERNAME result arrives.
				Utils.ShowProgressDialog(this, "Updating username, please wait...");
				userController.updateUsername(newUsername);
			}
		}else{
			Toast.makeText(this, "Please enter username", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onResponse(Enums.ApiTask apiTask, boolean status, String message, Object... values) {
		switch(apiTask){
		case UPDATE_USERNAME:
			Utils.HideDialog();
			if(status){
				// The name saved comes from the response values rather than the field; the rest of
				// the stored user is kept by reading, changing and writing it back.
				String username = (String) values[0];
				User user = preferences.getUser();
				user.setUserName(username);
				preferences.setUser(user);
				goBack();
			}else{
				Toast.makeText(this, "Error on updating username", Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}
}
