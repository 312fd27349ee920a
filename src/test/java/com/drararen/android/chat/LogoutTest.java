/*
 * Signs Ann in and seeds a Facebook friend, a gender search, a custom activity status and a
 * logged-in Facebook state. It then logs out from the settings page's account screen and checks
 * that each is cleared. The dashboard is only paused and stopped while the account screen runs, so
 * restarting it afterwards shows how a screen left behind reacts to the logout: it finishes and
 * starts UiRegister. A second sign-in then reads the activity status list through the old
 * preferences object and through a new one.
 */
package com.drararen.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.ActivityStatusPreferences;

import com.alvezo.poondiappsdk.controller.SearchPreferences;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.AccountSettingsActivity;
import com.drararen.android.activity.UiDashboard;
import com.drararen.android.activity.UiRegister;
import com.facebook.login.LoginManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    @Test
    public void settingsAccountLogoutClearsEverythingAndReturnsToSignIn() throws Exception {
        AppHost.signIn("Ann", "ann@example.com", "female");
        ActivityController<UiDashboard> dashboard = Robolectric.buildActivity(UiDashboard.class).setup();
        DBHelper db = new DBHelper(dashboard.get());
        db.insertFBFriend("Bob", "fb-bob");
        new SearchPreferences(dashboard.get()).setGenderSearch("female");
        ActivityStatusPreferences typed = new ActivityStatusPreferences(dashboard.get());
        typed.addNewActivityStatus("Learning Carnatic violin");
        // LoginManager keeps its logged-in flag in a private field, and reflection sets it so the
        // logout can be seen to clear it.
        Field loggedIn = LoginManager.class.getDeclaredField("loggedIn");
        loggedIn.setAccessible(true);
        loggedIn.set(LoginManager.getInstance(), true);

        ((ViewPager) dashboard.get().findViewById(R.id.container)).setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        ListView settings = (ListView) dashboard.get().findViewById(R.id.act_settings_listview);
        // Position 2 opens the account settings.
        settings.performItemClick(null, 2, 2);
        Intent account = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), account.getComponent().getClassName());
        dashboard.pause().stop();

        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class, account).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_account_settings);
        assertEquals("Logout", list.getAdapter().getItem(0));
        // dark text on the light window
        assertTrue(Color.luminance(((TextView) list.getChildAt(0)).getCurrentTextColor()) < 0.5f);
        list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        UserPreferences preferences = new UserPreferences(activity);
        assertTrue(preferences.isLogout());
        // The stored user is replaced by one with id 0.
        assertEquals(0, preferences.getUser().getUserId());
        // The gender search no longer holds the value set above.
        assertFalse("female".equals(new SearchPreferences(activity).getGenderSearch()));
        assertTrue(db.getAllFBFriends().isEmpty());
        assertFalse((Boolean) loggedIn.get(LoginManager.getInstance()));

        dashboard.restart().start().resume();
        // Resumed after the logout, the dashboard finishes and starts UiRegister.
        assertTrue(dashboard.get().isFinishing());
        Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(UiRegister.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(UiRegister.class, next).setup().get().isFinishing());
        AppHost.signIn("Bob", "bob@example.com", "male");
        // The object made before the logout reads "Available" first after the new sign-in.
        assertEquals("Available", typed.getActivityStatusList().get(0)); // a screen still open from before
        List<String> statuses = new ActivityStatusPreferences(activity).getActivityStatusList();
        // A fresh object lists eleven statuses, with "Available" first.
        assertEquals(11, statuses.size());
        assertEquals("Available", statuses.get(0));
    }
}
