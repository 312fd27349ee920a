/*
 * Shows a dialog for choosing search filters: gender, which people to search, and a last-login
 * window. All of these are preloaded from, and written back to, one SearchPreferences instance.
 * onCreate inflates the layout, then initViews restores the saved choices onto the widgets before
 * initListeners attaches the change listeners, so restoring does not itself trigger writes. Each
 * later change is pushed into the preferences object at once, but only the OK button calls
 * savePrefs and notifies the SearchFilterListener; Cancel just dismisses.
 */
package com.drararen.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.alvezo.poondiappsdk.controller.SearchPreferences;
import com.drararen.android.adapters.LoginSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchOptionsDialog extends Dialog implements View.OnClickListener{

    Context context;
    /**
     * May be null; onClick checks it before calling filterSelected.
     */
    SearchFilterListener filterListener;
    RadioButton radioButtonBoys;
    RadioButton radioButtonGirls;
    RadioButton radioButtonAny;
    RadioButton radioButtonEverybody;
    RadioButton radioButtonContacts;

    Spinner spinnerLoginWithin;
    SearchPreferences searchPreferences;
    /**
     * Spinner labels, indexed by position. The position, not the label, is what gets stored as the
     * login-within index, so position 0 is "15 mins" and 4 is "60 days". Reordering or inserting
     * entries changes what already stored indexes mean.
     */
    List<String> choices;

    public SearchOptionsDialog(Context context, SearchFilterListener filterListener) {
        super(context);
        this.context = context;
        this.filterListener = filterListener;
        searchPreferences = new SearchPreferences(context);
        choices = new ArrayList<String>();
        choices.add("15 mins");
        choices.add("1 hour");
        choices.add("1 day");
        choices.add("3 days");
        choices.add("60 days");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        // Fills displayRectangle with the visible area of the window, which supplies the width
        // used below.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_search_options, null);

        // The minimum width is 87% of the visible frame width, truncated to int: a 1080 px wide
        // frame gives 939.6, stored as 939.
        layout.setMinimumWidth((int) (displayRectangle.width() * 0.87f));

        setContentView(layout);
        initViews();
        initListeners();
    }

    private void initViews() {
        radioButtonBoys = (RadioButton) findViewById(R.id.rb_boys);
        radioButtonGirls = (RadioButton) findViewById(R.id.rb_girls);
        radioButtonAny = (RadioButton) findViewById(R.id.rb_any);
        radioButtonEverybody = (RadioButton) findViewById(R.id.rb_everybody);
        radioButtonContacts = (RadioButton) findViewById(R.id.rb_contacts);

        spinnerLoginWithin = (Spinner) findViewById(R.id.spn_login_within);

        // A stored value matching none of the three cases leaves every gender button unchecked.
        switch (searchPreferences.getGenderSearch()){
            case "any":
                radioButtonAny.setChecked(true);
                break;
            case "boys":
                radioButtonBoys.setChecked(true);
                break;
            case "girls":
                radioButtonGirls.setChecked(true);
                break;
        }

        switch (searchPreferences.getPeopleSearch()){
            case "everybody":
                radioButtonEverybody.setChecked(true);
                break;
            case "contacts":
                radioButtonContacts.setChecked(true);
                break;
        }

        LoginSpinnerAdapter loginSpinnerAdapter = new LoginSpinnerAdapter(context, choices);
        spinnerLoginWithin.setAdapter(loginSpinnerAdapter);
        // The saved position indexes into choices, so valid values run from 0 to 4.
        spinnerLoginWithin.setSelection(searchPreferences.getLoginWithinIndex());
    }

    private void initListeners() {
        findViewById(R.id.layout_cancel).setOnClickListener(this);
        findViewById(R.id.layout_ok).setOnClickListener(this);

        // Each button writes its value only when it becomes checked, and callbacks reporting an
        // uncheck are ignored, so the stored value follows the button last checked.
        radioButtonAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    searchPreferences.setGenderSearch("any");
                }
            }
        });
        radioButtonBoys.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    searchPreferences.setGenderSearch("boys");
                }
            }
        });
        radioButtonGirls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    searchPreferences.setGenderSearch("girls");
                }
            }
        });

        radioButtonEverybody.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    searchPreferences.setPeopleSearch("everybody");
                }
            }
        });
        radioButtonContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    searchPreferences.setPeopleSearch("contacts");
                }
            }
        });

        spinnerLoginWithin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position, not the label; see choices for the mapping.
                searchPreferences.setLoginWithinIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Called before either branch, so both buttons close the dialog; on Cancel, values already
        // pushed into searchPreferences by the listeners are not saved here.
        dismiss();
        switch (v.getId()) {
            case R.id.layout_cancel:
                break;
            case R.id.layout_ok:
                // Saved before filterSelected is called, so the callback runs only after savePrefs
                // has returned.
                searchPreferences.savePrefs();
                if(filterListener != null){
                    filterListener.filterSelected();
                }
                break;
        }
    }

    /**
     * Callback fired only after OK, once the choices are saved.
     */
    public interface SearchFilterListener{
        public void filterSelected();
    }
}
