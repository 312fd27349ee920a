/*
 * Checks the privacy screen, the settings list reached two ways, and the chat settings screen
 * under Robolectric, with a backend started and Ann signed in before every test. The privacy test
 * walks ROWS, LABELS and TITLES by a shared index. It sets each row through its dialog and waits
 * for the label to show what the backend stored. rowsOpenTheirScreens checks the same five rows
 * both on the dashboard's settings page and on the SettingsActivity opened from the options menu.
 */
package com.drararen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drararen.android.AppHost;
import com.drararen.android.PrivacyOptionsDialog;
import com.drararen.android.R;
import com.drararen.android.activity.AccountSettingsActivity;
import com.drararen.android.activity.ChatSettingActivity;
import com.drararen.android.activity.PrivacyActivity;
import com.drararen.android.activity.ProfileActivity;
import com.drararen.android.activity.SettingsActivity;
import com.drararen.android.activity.UiDashboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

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

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * ROWS, LABELS and TITLES are read by one shared index, so they must keep the same length and
     * order.
     */
    private static final int[] ROWS = {R.id.layout_last_seen, R.id.layout_profile_image, R.id.layout_activity_status,
            R.id.layout_location_privacy, R.id.layout_message_privacy, R.id.layout_moments_stuff};
    private static final int[] LABELS = {R.id.tv_last_seen, R.id.tv_profile_image, R.id.tv_activity_status,
            R.id.tv_location, R.id.tv_messaging, R.id.tv_moments_stuff};
    private static final String[] TITLES = {"Last Seen", "Profile Photo", "Status", "Location", "Messaging", "Moments Stuff"};

    @Test
    public void eachPrivacyRowSendsTheChoiceAndShowsWhatTheBackendStored() throws Exception {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals("Everyone", text(activity, LABELS[i]));
            activity.findViewById(ROWS[i]).performClick();
            PrivacyOptionsDialog dialog = (PrivacyOptionsDialog) ShadowDialog.getLatestDialog();
            assertEquals(TITLES[i], ((TextView) dialog.findViewById(R.id.tv_privacy_title)).getText().toString());
            assertTrue(((RadioButton) dialog.findViewById(R.id.rb_privacy_everyone)).isChecked());
            // Even rows choose contacts and odd rows choose nobody; for example, i = 3 (Location)
            // sets Nobody.
            dialog.findViewById(i % 2 == 0 ? R.id.rb_privacy_contacts : R.id.rb_privacy_nobody).performClick();
            // Copied into locals so the lambda below captures fixed values.
            int label = LABELS[i];
            String expected = i % 2 == 0 ? "My contacts" : "Nobody";
            // Waits for the backend round trip instead of reading the label at once.
            AppHost.waitUntil(() -> expected.equals(text(activity, label)));
        }
        // Rereading every label checks that a later row's change did not overwrite an earlier one.
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(i % 2 == 0 ? "My contacts" : "Nobody", text(activity, LABELS[i]));
        }
        // Location is index 3, so its dialog must reopen with Nobody already checked.
        activity.findViewById(R.id.layout_location_privacy).performClick();
        PrivacyOptionsDialog dialog = (PrivacyOptionsDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_privacy_nobody)).isChecked());
    }

    /** Taps each of the five rows and checks what the host activity starts. */
    private static void rowsOpenTheirScreens(ListView list, Activity host) {
        // Positions 0 to 3 start these screens; position 4, the fifth row, shares instead.
        Class<?>[] screens = {PrivacyActivity.class, ProfileActivity.class, AccountSettingsActivity.class,
                ChatSettingActivity.class};
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each click's intent is removed from the host's queue, so the next check sees only
            // the next click.
            shadowOf(list).performItemClick(i);
            assertEquals(screens[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
        // The share row opens a chooser wrapping ACTION_SEND, whose text must contain the app's
        // package id.
        shadowOf(list).performItemClick(4);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.drararen.android"));
    }

    @Test
    public void settingsPageAndSettingsFromTheMenuOpenEachScreenAndShare() throws Exception {
        UiDashboard dashboard = Robolectric.buildActivity(UiDashboard.class).setup().get();
        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.container);
        // Page 5 holds the settings list; idling lets the page build its views before the lookup.
        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        rowsOpenTheirScreens((ListView) pager.findViewById(R.id.act_settings_listview), dashboard);

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is read after switching to page 2 and idling, and performIdentifierAction
        // returns true only if the item was handled.
        Menu menu = shadowOf(dashboard).getOptionsMenu();
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        rowsOpenTheirScreens((ListView) settings.findViewById(R.id.act_settings_listview), settings);
        settings.findViewById(R.id.act_settings_btn_back).performClick();
        // The back button must finish SettingsActivity.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void chatSettingsShowsItsTwoRows() {
        ChatSettingActivity activity = Robolectric.buildActivity(ChatSettingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_chat_settings);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Distance Units", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Delete all chat", ((TextView) list.getChildAt(1)).getText().toString());
        // dark text on the light window
        assertTrue(Color.luminance(((TextView) list.getChildAt(0)).getCurrentTextColor()) < 0.5f);
        activity.findViewById(R.id.act_chat_btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
