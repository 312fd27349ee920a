/*
 * Drives the UiRegister screen against the backend server in four cases. They are email sign-up
 * with verification by the logged code and login through to UiDashboard and its pager, the
 * empty-field guard, and Facebook login with and without a device account. Each test starts the
 * server and device setup before and stops them after. Clicks hand work to background requests, so
 * the tests wait with AppHost.waitUntil on a toast, a count or the screen finishing before they
 * assert.
 */
package com.drararen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.model.User;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.contacts.ContactsPageTest;
import com.drararen.android.fragments.CameraFragment;
import com.drararen.android.fragments.ContactsFragment;
import com.drararen.android.fragments.PoondiFragment;
import com.drararen.android.fragments.PoondiMapFragment;
import com.drararen.android.fragments.RecentChatFragment;
import com.drararen.android.fragments.SettingsFragment;

import com.facebook.login.LoginManager;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UiRegisterTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
    }

    @After
    public void tearDown() {
        // Clears any Facebook device account a test set, so the next test starts with none.
        LoginManager.setDeviceAccount(null);
        AppHost.stop(backend);
    }

    /**
     * Fills a field by id, as if typed.
     */
    private static void type(UiRegister activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }


    @Test
    public void signUpVerifyAndLogInReachTheDashboardWithItsSixPages() throws Exception {
        final UiRegister activity = Robolectric.buildActivity(UiRegister.class).setup().get();
        type(activity, R.id.et_register_email, "ann@example.com");
        type(activity, R.id.et_register_password, "secret");
        type(activity, R.id.et_register_name, "Ann");
        type(activity, R.id.et_register_phone, "12345");
        activity.findViewById(R.id.btn_register_sign_up).performClick();
        // Waits for both the code, which comes from the backend's log, and the toast the sign-up
        // answer shows.
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.lastVerificationCode() != null && ShadowToast.getLatestToast() != null;
            }
        });

        type(activity, R.id.et_register_code, AppHost.lastVerificationCode());
        activity.findViewById(R.id.btn_register_verify).performClick();
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second toast is the verification answer, after the sign-up one.
                return ShadowToast.shownToastCount() == 2;
            }
        });

        activity.findViewById(R.id.btn_register_login).performClick();
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finishing is the sign of a successful login, which starts the dashboard.
                return activity.isFinishing();
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UiDashboard.class.getName(), next.getComponent().getClassName());
        UserPreferences preferences = new UserPreferences(activity);
        assertFalse(preferences.isLogout());
        assertEquals("Ann", preferences.getUser().getUserName());

        UiDashboard dashboard = Robolectric.buildActivity(UiDashboard.class, next).setup().get();
        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.container);
        // The pager opens on index 2, the PoondiFragment page, not on the first.
        assertEquals(2, pager.getCurrentItem());
        Class<?>[] pages = {RecentChatFragment.class, ContactsFragment.class, PoondiFragment.class,
                PoondiMapFragment.class, CameraFragment.class, SettingsFragment.class};
        assertEquals(pages.length, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            // Each page is selected and the looper idled, so its fragment is attached and resumed
            // before it is checked.
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and
            // the position.
            Fragment page = dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + i);
            assertTrue(pages[i].isInstance(page));
            assertTrue(page.isResumed());
        }
    }

    @Test
    public void anEmptyFieldGivesTheToastAndSendsNothing() throws Exception {
        UiRegister activity = Robolectric.buildActivity(UiRegister.class).setup().get();
        type(activity, R.id.et_register_email, "ann@example.com");
        // Only the email is filled, so the check fails before any request. The toast is already
        // shown without waiting, and no activity starts.
        activity.findViewById(R.id.btn_register_login).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.register_err_empty_field)));
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookLogInKeepsTheFriendsAndTheContactsPageListsThoseOnTheApp() throws Exception {
        // Bob signs up through Facebook first, so of the two friends on the device account only he
        // is on the app.
        AppHost.call((c, l) -> new UserController(c, l).loginWithFacebook("bob@example.com", "Bob", "fb-bob", "male", ""));
        // org.json accepts the unquoted keys and single-quoted strings.
        LoginManager.setDeviceAccount(new JSONObject("{id: 'fb-ann', name: 'Ann', email: 'ann@example.com', gender: 'female',"
                + " friends: {data: [{id: 'fb-bob', name: 'Bob'}, {id: 'fb-zed', name: 'Zed'}]}}"));
        final UiRegister activity = Robolectric.buildActivity(UiRegister.class).setup().get();
        activity.findViewById(R.id.btn_register_facebook).performClick();
        AppHost.waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UiDashboard.class.getName(), next.getComponent().getClassName());
        User me = new UserPreferences(activity).getUser();
        assertTrue(me.isFbUser());
        assertEquals("fb-ann", me.getFbId());

        UiDashboard dashboard = Robolectric.buildActivity(UiDashboard.class, next).setup().get();
        final ListView list = (ListView) ContactsPageTest.contactsPage(dashboard).findViewById(R.id.list);
        // Zed has no account, so the list settles at one row.
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Bob", ((User) list.getAdapter().getItem(0)).getUserName());
    }

    @Test
    public void facebookLogInWithNoAccountOnTheDeviceShowsTheMistakeAndStays() throws Exception {
        UiRegister activity = Robolectric.buildActivity(UiRegister.class).setup().get();
        // No device account is set in this test, so the Facebook login fails; idling lets its
        // toast show.
        activity.findViewById(R.id.btn_register_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.register_err_facebook)));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
