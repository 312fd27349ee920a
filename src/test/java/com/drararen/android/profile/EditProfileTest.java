/*
 * Drives the profile editors under Robolectric against a local backend, with Ann signed in. Each
 * test clicks a link on ProfileActivity, takes the intent it started and builds the activity that
 * intent names, so the tests follow the app's own navigation. The shared edit helper walks one
 * editor through four steps: an empty value, the unchanged value, a backend failure, and a saved
 * new value. The failure comes from pointing the server URL at an unknown path. The helper then
 * checks the profile screen and the stored user. The activity-status test first picks a status
 * from the list, then writes a new one and checks it lands first in the saved list.
 */
package com.drararen.android.profile;

import static com.drararen.android.profile.ProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alvezo.poondiappsdk.controller.ActivityStatusPreferences;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.ActivityStatusActivity;
import com.drararen.android.activity.EditActivityStatusActivity;
import com.drararen.android.activity.ProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        AppHost.signIn("Ann", "ann@example.com", "female");
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Activity from, int link) throws Exception {
        Intent next = nextIntent(from, link);
        // The editor's class is found from the started intent's component name, so one helper
        // opens whatever screen a link leads to.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Empty, unchanged, failing and new values typed into the editor the profile link opens. */
    private void edit(int link, int shown, int field, String emptyToast, String errorToast, String old, String value) throws Exception {
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        Activity editor = open(profile.get(), link);
        EditText input = (EditText) editor.findViewById(field);
        assertEquals(old, input.getText().toString());
        // The counter shows how many characters are left out of 25; for example, "Ann" leaves 22.
        assertEquals("" + (25 - old.length()), text(editor, R.id.tv_limit));
        // Input made only of whitespace counts as empty and shows emptyToast.
        input.setText("  ");
        editor.findViewById(R.id.layout_ok).performClick();
        assertTrue(ShadowToast.showedToast(emptyToast));
        input.setText(old);
        // Confirming the old, unchanged value closes the editor.
        editor.findViewById(R.id.layout_ok).performClick();
        assertTrue(editor.isFinishing());

        // A fresh editor is opened from the same profile to enter the new value.
        editor = open(profile.get(), link);
        input = (EditText) editor.findViewById(field);
        input.setText(value);
        // Under another path the backend knows no such endpoint, so the update fails.
        System.setProperty(Utils.SERVER_URL_PROPERTY, backend.getUrl() + "down/");
        editor.findViewById(R.id.layout_ok).performClick();
        AppHost.waitUntil(() -> ShadowToast.showedToast(errorToast));
        assertFalse(editor.isFinishing());
        // The URL is restored before the second click on the same editor, which then saves and
        // finishes.
        System.setProperty(Utils.SERVER_URL_PROPERTY, backend.getUrl());
        Activity saving = editor;
        saving.findViewById(R.id.layout_ok).performClick();
        AppHost.waitUntil(saving::isFinishing);
        // Pausing and resuming the profile makes it reload, so the shown field reflects the saved
        // value.
        profile.pause().resume();
        assertEquals(value, text(profile.get(), shown));
        // The phone test checks the stored phone, and the name test checks the stored user name.
        assertEquals(value, shown == R.id.edt_profile_phone ? new UserPreferences(editor).getUser().getPhone()
                : new UserPreferences(editor).getUser().getUserName());
    }

    @Test
    public void editUsernameSavesANewNameTheBackendAgreesTo() throws Exception {
        edit(R.id.iv_edit_name, R.id.edt_profile_name, R.id.et_user_name, "Please enter username",
                "Error on updating username", "Ann", "Annie");
    }

    @Test
    public void editPhoneSavesANewNumberTheBackendAgreesTo() throws Exception {
        edit(R.id.edt_profile_phone, R.id.edt_profile_phone, R.id.et_phone, "Please enter phone",
                "Error on updating phone", "5553", "98765");
    }

    @Test
    public void activityStatusIsPickedFromTheListOrWrittenAndAdded() throws Exception {
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        ActivityController<ActivityStatusActivity> statuses = Robolectric.buildActivity(ActivityStatusActivity.class,
                nextIntent(profile.get(), R.id.tv_activity_status)).setup();
        ActivityStatusActivity activity = statuses.get();
        assertEquals("Hey there! I am using PoondiApp", text(activity, R.id.tv_current_status));
        ListView list = (ListView) activity.findViewById(R.id.lv_status);
        assertEquals("Busy", list.getAdapter().getItem(1));
        // Clicking the list's second item sets "Busy" both on screen and on the stored user.
        shadowOf(list).performItemClick(1);
        AppHost.waitUntil(() -> "Busy".equals(text(activity, R.id.tv_current_status)));
        assertEquals("Busy", new UserPreferences(activity).getUser().getActivityStatus());

        EditActivityStatusActivity editor = Robolectric.buildActivity(EditActivityStatusActivity.class,
                nextIntent(activity, R.id.iv_edit_status)).setup().get();
        EditText input = (EditText) editor.findViewById(R.id.et_activity_status);
        // The editor opens with the current status already filled in.
        assertEquals("Busy", input.getText().toString());
        input.setText("Writing tests");
        editor.findViewById(R.id.layout_ok).performClick();
        AppHost.waitUntil(editor::isFinishing);
        assertEquals("Writing tests", new UserPreferences(activity).getUser().getActivityStatus());
        // The written status is saved first in ActivityStatusPreferences' list, and after a resume
        // the status list shows it first too.
        assertEquals("Writing tests", new ActivityStatusPreferences(activity).getActivityStatusList().get(0));
        statuses.pause().resume();
        assertEquals("Writing tests", text(activity, R.id.tv_current_status));
        assertEquals("Writing tests", list.getAdapter().getItem(0));
        assertEquals(12, list.getAdapter().getCount());
        profile.pause().resume();
        assertEquals("Writing tests", text(profile.get(), R.id.tv_activity_status));
    }

    /**
     * Clicks the link, then reads the next started activity. Each read removes that intent from
     * the queue, so call this once per click.
     */
    private static Intent nextIntent(Activity from, int link) {
        from.findViewById(link).performClick();
        return shadowOf(from).getNextStartedActivity();
    }
}
