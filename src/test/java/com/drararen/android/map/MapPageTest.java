/*
 * Drives the dashboard's map page under Robolectric against a local backend, with Ann signed in
 * and three neighbours on one meridian at different latitudes. setUp starts the backend and signs
 * each user in. Helpers then open the map, feed simulated GPS fixes with an advancing clock, and
 * read markers, list rows and started services. The tests follow one path: a fix reaches the page,
 * the page searches the backend, the results become markers and list rows, and the fix goes on to
 * the backend as Ann's location. Each step idles the main looper or polls with AppHost.waitUntil
 * before asserting, because the searches finish asynchronously.
 */
package com.drararen.android.map;

import static com.google.android.gms.maps.MapTestAccess.markers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.NearByController;
import com.alvezo.poondiappsdk.controller.SearchPreferences;
import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.NearbyUser;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.SearchOptionsDialog;
import com.drararen.android.activity.ProfileActivity;
import com.drararen.android.activity.UiDashboard;
import com.drararen.android.utils.Configs;
import com.drararen.android.utils.UpdateLocationService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapTestAccess;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import backend.BackendServer;

/** The map page and its search filters, as Ann with Bob, Cat (location hidden) and Dan around. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {

    /**
     * Every user and every fix shares this longitude, so distances depend on latitude alone. For
     * example, 13.1000 minus 13.05 is 0.05 degrees, about 5.6 km, which is Bob's "6 KM" row.
     */
    private static final String LNG = "80.2824";
    private BackendServer backend;
    private Application app;
    private User bob, me;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // These static flags are assigned here, before any dashboard is built in the test, so the
        // page reads the same values in every test.
        Configs.isMapFirstTime = false; // a new run of the app
        Utils.screenFlag = false;
        bob = user("Bob", "male", "13.1000", 0);   // 5.6 km north of Marina Beach
        user("Cat", "female", "13.0450", 2);       // 0.6 km south, shows her location to nobody
        user("Dan", "male", "13.6000", 0);         // 61 km north
        // Ann signs in after the three neighbours, so she is the current user when the dashboard
        // opens; each neighbour's location and privacy calls run in user() right after that
        // neighbour's own sign-in.
        me = AppHost.signIn("Ann", "ann@example.com", "female");
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    /**
     * Signs the user in first, so that the two following backend calls are made as this user. A
     * locationPrivacy of 2 hides the location, which is why Cat's marker stays invisible in the
     * first test.
     */
    private User user(String name, String gender, final String lat, final int locationPrivacy) throws Exception {
        User user = AppHost.signIn(name, name.toLowerCase() + "@example.com", gender);
        AppHost.call((c, l) -> new UserController(c, l).updateLocation(lat, LNG));
        AppHost.call((c, l) -> new UserController(c, l).updatePrivacy(0, 0, 0, locationPrivacy, 0, 0));
        return user;
    }

    /** Opens the map page and lets the device report a fix at this latitude. */
    private GoogleMap openMap(UiDashboard dashboard) throws Exception {
        ((ViewPager) dashboard.findViewById(R.id.container)).setCurrentItem(3, false);
        // The page must have registered a GPS request before a fix is simulated, otherwise the
        // simulated fix would reach no listener.
        AppHost.waitUntil(() -> !shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        fix(AppHost.LAT);
        // The one-element array lets the async callback store the map from inside the lambda;
        // idling the main looper runs that callback before map[0] is read.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) dashboard.getFragmentManager().findFragmentById(R.id.map2)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A GPS fix at this latitude, half a minute after the one before. */
    private void fix(double lat) {
        // Advancing the clock by 30 s before each fix gives it a later wall time and
        // elapsed-realtime stamp than the fix before, so no two fixes carry the same time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(AppHost.LNG);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Idling after the simulated fix delivers it to the page's listener before the caller
        // asserts.
        shadowOf(locations()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Marker marker(GoogleMap map, String title) {
        // Searches the markers by title and fails with the missing title named in the error, so a
        // wrong name or count reads clearly in the test report.
        for (Marker marker : markers(map)) if (title.equals(marker.getTitle())) return marker;
        throw new AssertionError("no marker " + title);
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Rows are built from the adapter with a fresh view per position, not read from the
        // ListView's laid-out children, so every result counts. With two results the string is
        // "Cat 0.6 KM;Bob 6 KM;".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.person_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.person_distance)).getText()).append(';');
        }
        return rows.toString();
    }

    private Intent locationService(String lat) {
        // Started services come out of a queue in order, and each call consumes one entry; the
        // second call in the first test therefore sees only the service started by the later fix.
        Intent service = shadowOf(app).getNextStartedService();
        // Backendless starts its own location tracker with the first dashboard of a process
        if (service.getComponent().getClassName().startsWith("com.backendless.")) service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateLocationService.class.getName(), service.getComponent().getClassName());
        // Both extras are compared as one string, such as "13.05 80.2824", so a failure shows
        // latitude and longitude together.
        assertEquals(lat + " " + LNG, service.getStringExtra("lat") + " " + service.getStringExtra("lng"));
        return service;
    }

    /** Ann's latitude as the backend gives it to Bob's nearby search. */
    private double annSeenByBob() throws Exception {
        // Bob becomes the current user only for his own search, and Ann is restored before the
        // database is read so the dashboard keeps running as her. The search stores its results in
        // the local database, where Ann's row is found by her id.
        new UserPreferences(app).setUser(bob);
        AppHost.call((c, l) -> new NearByController(c, l).findNearBy(AppHost.LAT, AppHost.LNG));
        new UserPreferences(app).setUser(me);
        for (NearbyUser user : new DBHelper(app).getAllNearbyUsers()) if (user.getUserId() == me.getUserId()) return user.getLat();
        throw new AssertionError("Ann not found");
    }

    @Test
    public void locationUpdatesShowNearbyUsersAsMarkersAndSortedListAndSendMyLocation() throws Exception {
        UiDashboard dashboard = Robolectric.buildActivity(UiDashboard.class).setup().get();
        final GoogleMap map = openMap(dashboard);
        // Two markers appear: Bob at about 5.6 km and Cat at about 0.6 km. Dan, 61 km away, is
        // outside the search around Ann's first fix.
        AppHost.waitUntil(() -> markers(map).size() == 2);
        assertTrue(marker(map, "Bob").isVisible());
        // Cat's marker exists but stays hidden, because her privacy setting shows her location to
        // nobody.
        assertFalse(marker(map, "Cat").isVisible());
        // The page started the location service with the same fix the map was opened with, so
        // AppHost.LAT is 13.05 here.
        locationService("13.05");

        ListView list = (ListView) dashboard.findViewById(R.id.lv_nearby_friend);
        View toggle = dashboard.findViewById(R.id.iv_view_toggle);
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Cat 0.6 KM;Bob 6 KM;", rows(list));
        // The first row's top must sit at or below the toggle's bottom, so the toggle never covers
        // it.
        assertTrue(toggle.getBottom() <= list.getTop() + list.getChildAt(0).getTop());

        // Tapping Bob's info window opens his profile, passing his id and name as extras.
        MapTestAccess.clickInfoWindow(map, marker(map, "Bob"));
        Intent profile = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getUserId(), profile.getIntExtra("user_id", 0));
        assertEquals("Bob", profile.getStringExtra("user_name"));

        // Around the new place Dan is in reach too; the list stays sorted by distance from me.
        MapTestAccess.drag(map, marker(map, "Bob"), new LatLng(13.40, AppHost.LNG));
        // Dragging Bob's marker to 13.40 moves the search centre. Dan at 13.60 is then 0.2 degrees
        // away, about 22 km, yet his row still reads 61 KM because distances are measured from
        // Ann.
        AppHost.waitUntil(() -> markers(map).size() == 3);
        assertEquals("Cat 0.6 KM;Bob 6 KM;Dan 61 KM;", rows(list));

        fix(13.06);
        // A new device fix re-centres the search on Ann at 13.06, so Dan drops out and two markers
        // remain.
        AppHost.waitUntil(() -> markers(map).size() == 2);
        Intent service = locationService("13.06");

        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // With both the GPS and network providers off, the page asks for the location settings
        // screen through an activity started for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dashboard).getNextStartedActivityForResult().intent.getAction());

        // The page sent the first fix itself; later fixes go through UpdateLocationService.
        assertEquals(13.05, annSeenByBob(), 1e-9);
        // Replaying the recorded intent through the service is what carries 13.06 to the backend;
        // before this step Bob still sees 13.05.
        Robolectric.buildIntentService(UpdateLocationService.class, service).create().handleIntent();
        AppHost.waitUntil(() -> annSeenByBob() == 13.06);

        // A new profile renames a marker; the same broadcast from another installed app does not.
        Context other = AppHost.otherApp();
        other.sendBroadcast(new Intent(DBHelper.USER_INFO_UPDATE_ACTION).putExtra("userId", bob.getUserId()).putExtra("userName", "Eve"));
        other.sendBroadcast(new Intent(DBHelper.USER_INFO_UPDATE_ACTION));
        // Neither broadcast from the other app renames Bob, whether it carries a new name or no
        // extras at all.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(marker(map, "Bob").isVisible());
        bob.setUserName("Robert");
        // Updating the user through this app's DBHelper does rename the marker, once the looper
        // idles.
        new DBHelper(app).updateUser(bob);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(marker(map, "Robert").isVisible());
    }

    @Test
    public void usersFoundBeforeTheMapHasHadAFixAreListed() throws Exception {
        // With no last known GPS location, the page has no fix until one is simulated.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        UiDashboard dashboard = Robolectric.buildActivity(UiDashboard.class).setup().get();
        AppHost.waitUntil(() -> !shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        fix(AppHost.LAT); // while the home page shows
        ((ViewPager) dashboard.findViewById(R.id.container)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Searching from the options dialog with the default filters still fills the list, even
        // though the fix arrived before the map page was shown.
        shadowOf(dashboard).clickMenuItem(R.id.action_find);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_ok).performClick();
        dashboard.findViewById(R.id.iv_view_toggle).performClick();
        ListView list = (ListView) dashboard.findViewById(R.id.lv_nearby_friend);
        // Both Bob and Cat are listed; Cat is hidden on the map but still appears in the list, as
        // in the first test.
        AppHost.waitUntil(() -> list.getChildCount() == 2);
    }

    @Test
    public void searchOptionsOkSavesTheFiltersForTheNextSearchAndCancelSavesNothing() throws Exception {
        UiDashboard dashboard = Robolectric.buildActivity(UiDashboard.class).setup().get();
        final GoogleMap map = openMap(dashboard);
        AppHost.waitUntil(() -> markers(map).size() == 2);
        // The find action is visible while the map page is current.
        assertTrue(shadowOf(dashboard).getOptionsMenu().findItem(R.id.action_find).isVisible());

        shadowOf(dashboard).clickMenuItem(R.id.action_find);
        SearchOptionsDialog dialog = (SearchOptionsDialog) ShadowDialog.getLatestDialog();
        // With no saved filters, the dialog starts on rb_any and rb_everybody.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_any)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_everybody)).isChecked());
        dialog.findViewById(R.id.rb_girls).performClick();
        ((Spinner) dialog.findViewById(R.id.spn_login_within)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.layout_ok).performClick();
        // Ann searching for girls finds only Cat, because Bob and Dan are male; OK also closes the
        // dialog.
        AppHost.waitUntil(() -> markers(map).size() == 1 && "Cat".equals(markers(map).get(0).getTitle()));
        assertFalse(dialog.isShowing());

        shadowOf(dashboard).clickMenuItem(R.id.action_find);
        dialog = (SearchOptionsDialog) ShadowDialog.getLatestDialog();
        // Reopening the dialog shows the gender that OK saved.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_girls)).isChecked());
        dialog.findViewById(R.id.rb_boys).performClick();
        dialog.findViewById(R.id.rb_contacts).performClick();
        // Cancel, after changing both gender and people, leaves the saved filters at girls,
        // everybody and index 2.
        dialog.findViewById(R.id.layout_cancel).performClick();
        assertFalse(dialog.isShowing());
        SearchPreferences saved = new SearchPreferences(app);
        assertEquals(SearchPreferences.GENDER_GIRLS, saved.getGenderSearch());
        assertEquals(SearchPreferences.PEOPLE_EVERYBODY, saved.getPeopleSearch());
        assertEquals(2, saved.getLoginWithinIndex());
    }
}
