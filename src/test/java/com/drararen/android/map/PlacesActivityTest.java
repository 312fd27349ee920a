/*
 * Runs PlacesActivity under Robolectric against a local backend, with Ann signed in at a fixed
 * position. Helpers open the screen and wait for its list to fill, read a row as name plus
 * distance, and tap a row. Another helper builds a moment intent around an image file written to
 * the cache. With no moment extras, a pick sets Ann's location and finishes the screen. With
 * should_upload_moment, a pick uploads the moment and finishes with RESULT_OK, which
 * trendingCities checks by reading the backend's feed.
 */
package com.drararen.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserGroupController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Utils;
import com.backendless.Backendless;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.PlacesActivity;
import com.drararen.android.activity.UiDashboard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** PlacesActivity: the places near me; a pick sets my location or shares a moment there. */
@RunWith(RobolectricTestRunner.class)
public class PlacesActivityTest {

    private BackendServer backend;
    private Application app;
    private User me;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        me = AppHost.signIn("Ann", "ann@example.com", "female");
        // Video moments go to Backendless first, set up as UiDashboard does.
        Backendless.initApp(app, app.getString(R.string.backendless_app_id), app.getString(R.string.backendless_api_key));
        // Points the Backendless client at the same server the app uses, so video uploads reach
        // the local backend.
        Backendless.setUrl(Utils.getServerUrl());
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    private static PlacesActivity open(Intent intent) throws Exception {
        PlacesActivity activity = Robolectric.buildActivity(PlacesActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Places load asynchronously, so the screen counts as open only once the list has at least
        // one row.
        AppHost.waitUntil(() -> list.getChildCount() > 0);
        return activity;
    }

    private static String row(PlacesActivity activity, int position) {
        View row = ((ListView) activity.findViewById(R.id.list)).getChildAt(position);
        // Joins name and distance with a space; a row with no distance text ends in that space, as
        // the first row does.
        return ((TextView) row.findViewById(R.id.alvezo_txt_place_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.alvezo_txt_distance)).getText();
    }

    private static void pick(PlacesActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.list)).getChildAt(position).performClick();
    }

    private Intent moment(String mediaType, String videoPath) throws Exception {
        File image = new File(app.getCacheDir(), "moment.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 bitmap compressed to JPEG at quality 70 gives the moment a real image file at
            // moment_image_path.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, out);
        }
        // These extras switch the screen from setting a location to sharing a moment; the video
        // path stays null for an image moment.
        return new Intent(app, PlacesActivity.class).putExtra("should_upload_moment", true)
                .putExtra("moment_media_type", mediaType).putExtra("moment_video_path", videoPath)
                .putExtra("moment_image_path", image.getAbsolutePath());
    }

    private void shareAtTemple(Intent moment) throws Exception {
        final PlacesActivity activity = open(moment);
        pick(activity, 1);
        // Sharing finishes the screen with RESULT_OK only after the upload succeeds.
        AppHost.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private String trendingCities() throws Exception {
        // Reads the raw JSON text the backend returns for Ann's id, so the test can check it for
        // substrings.
        try (InputStream in = new URL(backend.getUrl() + "trending_cities.php?user_id=" + me.getUserId()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void picksAPlaceToSetMyLocationOrToShareAMomentThere() throws Exception {
        // Ann is placed before the search, so the stored places and their distances are measured
        // from her.
        AppHost.call((c, l) -> new UserController(c, l).updateLocation("13.05", "80.2824"));
        AppHost.call((c, l) -> new UserGroupController(c, l).findPoondi());
        // The stored place list is filled before the pick and is empty after it.
        assertFalse(new DBHelper(app).getAllPoondi().isEmpty());
        PlacesActivity activity = open(new Intent());
        assertEquals("Marina Beach ", row(activity, 0));
        // Distances grow down the list: none, then 2.3 KM, then 5.8 KM.
        assertEquals("Kapaleeshwarar Temple 2.3 KM", row(activity, 1));
        assertEquals("Besant Nagar Beach 5.8 KM", row(activity, 2));
        pick(activity, 1);
        AppHost.waitUntil(activity::isFinishing);
        assertEquals("Location Successfully updated", ShadowToast.getTextOfLatestToast());
        // The location saved on the user is the name of the picked place.
        assertEquals("Kapaleeshwarar Temple", new UserPreferences(app).getUser().getLocation());
        assertTrue(new DBHelper(app).getAllPoondi().isEmpty());

        shareAtTemple(moment("image", null));
        assertTrue(trendingCities().contains("\"media_type\":\"image\""));

        File video = new File(app.getCacheDir(), "moment.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // These bytes make the video file exist, so the upload has something to send; its file
            // name then appears in the stored path.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shareAtTemple(moment("video", video.getAbsolutePath()));
        String trending = trendingCities();
        assertTrue(trending, trending.contains("\"media_type\":\"video\""));
        // The stored video lands under files/MomentVideos and keeps its file name.
        assertTrue(trending, trending.contains("files/MomentVideos/moment.mp4"));

        // A video that is gone: the upload's failure shows and the screen stays for another pick.
        activity = open(moment("video", new File(app.getCacheDir(), "gone.mp4").getAbsolutePath()));
        pick(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // For a missing file, the toast shows the upload's error text and the screen does not
        // finish.
        assertEquals("Uploading data does not exist", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void afterSettingMyLocationFromHomeTheSwipeToTheMapPageStaysThere() throws Exception {
        AppHost.call((c, l) -> new UserController(c, l).updateLocation("13.05", "80.2824"));
        // The dashboard opens PlacesActivity from its set-location button. That intent is opened
        // by hand while the dashboard is paused and stopped, as it would be when another activity
        // covers it.
        ActivityController<UiDashboard> controller = Robolectric.buildActivity(UiDashboard.class).setup();
        controller.get().findViewById(R.id.btn_set_location).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller.pause().stop();
        PlacesActivity activity = open(intent);
        pick(activity, 1);
        AppHost.waitUntil(activity::isFinishing);
        // After the pick, the restarted dashboard sits on page 2, and a later move to page 3 is
        // not pulled back.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.container);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
    }
}
