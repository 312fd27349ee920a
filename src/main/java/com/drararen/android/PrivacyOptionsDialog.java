/*
 * A dialog built in onCreate from dialog_privacy_options, with three radio buttons. The
 * constructor opens PrivacyPreferences, and onCreate reads the stored level for privacyType to
 * choose which button is checked. Any button click closes the dialog and maps the clicked id back
 * to 0, 1 or 2 for the listener. The dialog reads the preferences but never writes them.
 */
package com.drararen.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.PrivacyPreferences;

/**
 * Lets the user pick who may see one privacy item: 0 Everyone, 1 My contacts, 2 Nobody. The
 * stored choice starts checked; the pick goes to the listener, which saves it.
 */
public class PrivacyOptionsDialog extends Dialog implements View.OnClickListener {

    Context context;
    String title;
    PrivacyPreferences.Privacy privacyType;
    PrivacyChangeListener changeListener;
    PrivacyPreferences privacyPreferences;

    public PrivacyOptionsDialog(Context context, String title, PrivacyPreferences.Privacy privacyType,
                                PrivacyChangeListener changeListener) {
        super(context);
        this.context = context;
        this.title = title;
        this.privacyType = privacyType;
        this.changeListener = changeListener;
        // Only getPrivacy is used, to preselect the current choice.
        privacyPreferences = new PrivacyPreferences(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy_options);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.tv_privacy_title)).setText(title);
        // Same order as the values: 0 Everyone, 1 My contacts, 2 Nobody.
        RadioButton[] choices = new RadioButton[]{
                (RadioButton) findViewById(R.id.rb_privacy_everyone),
                (RadioButton) findViewById(R.id.rb_privacy_contacts),
                (RadioButton) findViewById(R.id.rb_privacy_nobody)};
        // The stored value indexes the array directly, so it must be 0, 1 or 2; a stored 1, for
        // example, checks My contacts.
        choices[privacyPreferences.getPrivacy(privacyType)].setChecked(true);
        for (RadioButton choice : choices) {
            // A click listener rather than a checked-change listener, so tapping the choice that
            // is already checked still closes the dialog and reports it.
            choice.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // The initial value only satisfies definite assignment; the listener is set only on the
        // three buttons, and each of them matches a case.
        int data = 0;
        switch (v.getId()) {
            case R.id.rb_privacy_everyone:
                data = 0;
                break;
            case R.id.rb_privacy_contacts:
                data = 1;
                break;
            case R.id.rb_privacy_nobody:
                data = 2;
                break;
        }
        if (changeListener != null) {
            // The type goes along with the value, so one listener can serve the dialogs for
            // several privacy items.
            changeListener.privacyOptionsChanged(privacyType, data);
        }
    }

    public interface PrivacyChangeListener {
        public void privacyOptionsChanged(PrivacyPreferences.Privacy type, int data);
    }
}
