/*
 * Screen that lets the user change the phone number kept in the locally stored user profile.
 * onCreate builds UserPreferences and a UserController that reports back to this activity. It then
 * fills the field from the stored phone and wires the buttons and a live remaining-characters
 * counter. Pressing OK either closes the screen, shows a toast or starts an update request. The
 * outcome arrives later through onResponse, which hides the progress dialog and, on success, saves
 * the returned number into preferences before finishing.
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

public class EditPhoneActivity extends Activity implements View.OnClickListener, ServiceListener{
	EditText editTextPhone;
	UserController userController;
	UserPreferences preferences;
	TextView textViewTextLimit;
	View btnBack, viewCancel, viewOk;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_phone);
		// Both must exist before initViews, which reads the stored user; the controller gets this
		// activity as its listener, so results come back through onResponse.
		preferences = new UserPreferences(this);
		userController = new UserController(this, this);
		initViews();
		initListeners();
	}
	private void initViews(){
		viewCancel = findViewById(R.id.layout_cancel);
		btnBack = findViewById(R.id.layout_back);
		viewOk = findViewById(R.id.layout_ok);
		editTextPhone = (EditText)findViewById(R.id.et_phone);
		textViewTextLimit = (TextView)findViewById(R.id.tv_limit);
		editTextPhone.setSingleLine();
		String phone = preferences.getUser().getPhone();
		// With no stored phone, the field and counter keep their layout defaults. Otherwise the
		// whole number is preselected so typing replaces it, and the counter shows 25 minus its
		// length, e.g. 6 characters gives 19.
		if(phone != null){
			editTextPhone.setText(phone);
			editTextPhone.setSelection(0, phone.length());
			textViewTextLimit.setText("" + (25 - phone.length()));
		}
	}

	private void initListeners(){
		viewCancel.setOnClickListener(this);
		viewOk.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		editTextPhone.addTextChangedListener(new TextWatcher() {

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
				// Recomputed after every edit from the full untrimmed text, so spaces count toward
				// the 25.
				textViewTextLimit.setText("" + (25 - editTextPhone.getText().toString().length()));

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Back, cancel and the profile back id all just finish without saving; only OK can send a
		// request.
		switch(v.getId()){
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
	private void goBack(){
		finish();
	}
	private void okPressed(){
		String newPhone = editTextPhone.getText().toString();
		newPhone = newPhone.trim();
		// Input that is empty after trimming gets a toast and no request.
		if(!newPhone.isEmpty()){
			String oldPhone = preferences.getUser().getPhone();
			// An unchanged number closes the screen without a call; if the stored phone is null,
			// equals returns false, so any nonempty input is sent.
			if(newPhone.equals(oldPhone)){
				goBack();
			}else{
				// The dialog stays up until onResponse hides it for the UPDATE_PHONE task.
				Utils.ShowProgressDialog(this, "Updating phone, please wait...");
				userController.updatePhoneNumber(newPhone);
			}
		}else{
			Toast.makeText(this, "Please enter phone", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onResponse(Enums.ApiTask apiTask, boolean status, String message, Object... values) {
		// Tasks other than UPDATE_PHONE are ignored.
		switch(apiTask){
		case UPDATE_PHONE:
			Utils.HideDialog();
			if(status){
				// The value saved is the first extra value of the response, not the field text;
				// the stored user is read, changed and written back, so its other fields are kept.
				String phone = (String) values[0];
				User user = preferences.getUser();
				user.setPhone(phone);
				preferences.setUser(user);
				goBack();
			}else{
				Toast.makeText(this, "Error on updating phone", Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

}
