/*
 * Exercises the home page and the screens it opens against a backend seeded in setUp. setUp
 * uploads three moments from three users, waiting a second between the first two so their
 * timestamps differ, and sets the last user's place and cached location. It then opens the
 * dashboard and waits until ads, both trending cities and all seven places are on screen and every
 * AsyncTask has finished, so each test starts from a loaded, idle page. Helpers find views on that
 * page, tap list rows and return the activity they start, and wait for pictures and profiles.
 */
package com.drararen.android.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.FileUploadController;
import com.alvezo.poondiappsdk.controller.PlacesController;
import com.alvezo.poondiappsdk.controller.UserGroupController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Ad;
import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.TrendingCity;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Utils;
import com.backendless.Backendless;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.AdActivity;
import com.drararen.android.activity.ProfileActivity;
import com.drararen.android.activity.UiDashboard;
import com.drararen.android.activity.UserListActivity;
import com.drararen.android.activity.ViewMomentsActivity;
import com.drararen.android.utils.Configs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;

/**
 * The home page (PoondiFragment on UiDashboard) and the screens it opens, against the backend
 * stand-in: Bob's image and Cat's video at Cubbon Park (Bengaluru), my own image at Marina Beach
 * (Chennai), where I have set my location. Laid out as NATIVE graphics lay out a device's screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Arbitrary bytes stored as every video upload; the download check compares the cached file
     * with them byte for byte.
     */
    private static final byte[] VIDEO = "not really an mp4".getBytes();
    private BackendServer backend;
    private Context context;
    private User cat;
    private UiDashboard dashboard;
    private View home;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        context = RuntimeEnvironment.getApplication();
        // Backendless is pointed at the URL Utils.getServerUrl() reports, so its calls go to the
        // same server as the SDK's own.
        Backendless.initApp(context, "POONDI-APP-ID", "POONDI-API-KEY");
        Backendless.setUrl(Utils.getServerUrl());
        AppHost.signIn("Bob", "bob@example.com", "male");
        upload("image", "p6");
        // Cat's moment is a second newer (the backend's dates are in seconds)
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(20);
        cat = AppHost.signIn("Cat", "cat@example.com", "female");
        upload("video", "p6");
        User me = AppHost.signIn("Ann", "ann@example.com", "female");
        upload("image", "p1");
        final boolean[] placeSet = {false};
        // updatePlace reports through its listener; the one-element array lets the lambda store
        // the status, and only a true status ends the wait below.
        new PlacesController(context, (task, status, message, data) -> placeSet[0] = status).updatePlace("p1");
        AppHost.waitUntil(() -> placeSet[0]);
        // The cached user is given the place name by hand; the tests then expect distances to be
        // measured from Marina Beach, which shows 0.0 KM.
        me.setLocation("Marina Beach");
        new UserPreferences(context).setUser(me);

        dashboard = Robolectric.buildActivity(UiDashboard.class).setup().get();
        home = dashboard.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
        // The child counts require rows that are actually laid out, not just loaded: two city rows
        // and at least one ad row, with seven items in the places adapter.
        AppHost.waitUntil(() -> list(R.id.rv_poondi).getAdapter().getItemCount() == 7 && list(R.id.rv_cities).getChildCount() == 2
                && list(R.id.rv_blogs).getChildCount() > 0);
        // Every request the page started has been answered
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // getTaskCount counts submitted tasks and getCompletedTaskCount finished ones, so the two
        // are equal only when none is queued or running.
        AppHost.waitUntil(() -> pool.getTaskCount() == pool.getCompletedTaskCount());
        // Runs what those finished tasks posted back to the main looper, so their results are on
        // screen before a test begins.
        idle();
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    /**
     * Uploads one moment as the user signed in at the time: a 40x30 PNG and the fake video are
     * written to temp files in the cache directory and both paths are passed whatever the media
     * type. The method then waits for the listener and fails setup unless the upload reported
     * success.
     */
    private void upload(String mediaType, String placeId) throws Exception {
        File image = File.createTempFile("moment", ".png", context.getCacheDir());
        File video = File.createTempFile("moment", ".mp4", context.getCacheDir());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        Files.write(video.toPath(), VIDEO);
        // Boolean rather than boolean, so null can mean no answer yet.
        final Boolean[] status = {null};
        new FileUploadController(context, (task, ok, message, data) -> status[0] = ok)
                .uploadMoment(video.getPath(), image.getPath(), placeId, mediaType);
        AppHost.waitUntil(() -> status[0] != null);
        assertTrue(status[0]);
    }

    private static void idle() {
        // Runs every task on the main looper that is due now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(int id) {
        return (RecyclerView) home.findViewById(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent tap(RecyclerView list, int position) {
        // The position must already be laid out, or findViewHolderForAdapterPosition returns null
        // and the tap throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void homeShowsAdsTrendingCitiesMyCityFirstAndPlacesNearestFirstAndReloadsOnBroadcast() {
        assertEquals(View.VISIBLE, list(R.id.rv_blogs).getVisibility());
        assertTrue(list(R.id.rv_blogs).getAdapter().getItemCount() >= 3);
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_cities).getVisibility());
        // Bengaluru has two moments, my Chennai one; mine comes first
        assertEquals("Chennai", text(list(R.id.rv_cities).getChildAt(0), R.id.tv_city_name));
        assertEquals("Bengaluru", text(list(R.id.rv_cities).getChildAt(1), R.id.tv_city_name));

        // The expected order is by distance from Marina Beach, the Chennai places before the
        // Bengaluru ones, and it includes places with no moments.
        String[] places = {"Marina Beach", "Kapaleeshwarar Temple", "Besant Nagar Beach", "Phoenix MarketCity",
                "Poondi Reservoir", "Cubbon Park", "Lalbagh Botanical Garden"};
        assertEquals(7, list(R.id.rv_poondi).getChildCount());
        String[] shown = new String[7];
        for (int i = 0; i < 7; i++) {
            shown[i] = text(list(R.id.rv_poondi).getChildAt(i), R.id.alvezo_txt_place_name);
        }
        assertArrayEquals(places, shown);
        // Each row's top equals the bottom of the row above, so rows stack with no gap or overlap;
        // NATIVE graphics gives them real measured positions.
        for (int i = 1; i < 7; i++) {
            assertEquals(list(R.id.rv_poondi).getChildAt(i - 1).getBottom(), list(R.id.rv_poondi).getChildAt(i).getTop());
        }
        View marina = list(R.id.rv_poondi).getChildAt(0);
        // The distance from the user's own place is zero, shown with one decimal.
        assertEquals("0.0 KM", text(marina, R.id.alvezo_txt_distance));
        assertEquals("1 moment here", text(marina, R.id.alvezo_txt_people_count));
        // Counts pick the word by number: 1 gives the singular, while 0 and 2 give the plural.
        assertEquals("0 moments here", text(list(R.id.rv_poondi).getChildAt(1), R.id.alvezo_txt_people_count));
        View cubbon = list(R.id.rv_poondi).getChildAt(5);
        assertEquals("2 moments here", text(cubbon, R.id.alvezo_txt_people_count));
        // Only the unit is checked here, because the exact value depends on coordinates the test
        // does not set.
        assertTrue(text(cubbon, R.id.alvezo_txt_distance).endsWith(" KM"));

        // The cache loses its places; the page shows that only when the broadcast comes
        new DBHelper(context).deleteAllPoondi();
        idle();
        // Clearing the database alone leaves all seven items, so the page does not watch the cache
        // itself.
        assertEquals(7, list(R.id.rv_poondi).getAdapter().getItemCount());
        context.sendBroadcast(new Intent(UserGroupController.UPDATE_POONDI_ACTION));
        idle();
        // The broadcast makes the page reload from the now-empty cache, leaving zero items.
        assertEquals(0, list(R.id.rv_poondi).getAdapter().getItemCount());
    }

    @Test
    public void homeOpenedWithCachedPlacesStaysAtItsTop() {
        // A second dashboard opened after setUp finds the places already cached, so seven rows
        // appear after one idle, and the scroll view must still be at offset 0.
        UiDashboard again = Robolectric.buildActivity(UiDashboard.class).setup().get();
        idle();
        View page = again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
        assertEquals(7, ((RecyclerView) page.findViewById(R.id.rv_poondi)).getChildCount());
        assertEquals(0, page.findViewById(R.id.sv_main_scroll).getScrollY());
    }

    @Test
    public void tappingTheFirstAdOpensAdActivityForThatAd() {
        // Position 0 is on screen because setUp waited for at least one ad row.
        Intent intent = tap(list(R.id.rv_blogs), 0);
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        Ad ad = (Ad) intent.getSerializableExtra("selected_ad");
        // The ad comes from the backend's seeded data, so its image URL lies under the backend's
        // own files path.
        assertTrue(ad.getImageUrl().startsWith(backend.getUrl() + "files/seed/ad_"));
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertEquals(ad.getTitle(), text(activity.getWindow().getDecorView(), R.id.tv_ad_title));
        // The open button starts an ACTION_VIEW intent carrying the ad's URL as its data.
        activity.findViewById(R.id.btn_open_ad).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ad.getAdUrl(), browser.getDataString());
    }

    @Test
    public void tappingACityOrAPlacePlaysItsMomentsNewestFirst() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports 3000 ms with no preparation delay, so a video ends after
        // three seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each MediaPlayer the screens create is recorded in order, so players.get(0) belongs to
        // the city screen and get(1) to the place screen.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // The city: Cat's video (newest) is downloaded into the cache, then played to its end
        Intent intent = tap(list(R.id.rv_cities), 1);
        assertEquals(ViewMomentsActivity.class.getName(), intent.getComponent().getClassName());
        List<SharedMoment> moments = ((TrendingCity) intent.getSerializableExtra("city")).getMomentList();
        final ViewMomentsActivity city = Robolectric.buildActivity(ViewMomentsActivity.class, intent).setup().get();
        // This polls because the download runs off the main thread and the player starts only
        // after it.
        AppHost.waitUntil(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The list is newest first, but the video is picked by media type rather than by index.
        SharedMoment video = "video".equals(moments.get(0).getMediaType()) ? moments.get(0) : moments.get(1);
        File cached = Configs.getMomentVideoFile(city, video.getContentUrl());
        assertArrayEquals(VIDEO, Files.readAllBytes(cached.toPath()));
        // The player's source is the cached file's path, not the backend URL.
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), players.get(0).getDataSource());
        assertEquals("Cat", creatorOpened(city));
        // Advancing three seconds reaches the end of the 3000 ms video, so the screen moves on to
        // the next moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // then Bob's image from the backend; a tap after it closes the screen
        final ImageView image = (ImageView) city.findViewById(R.id.iv_uploaded_moment);
        waitForPicture(image);
        // A width of 40 matches the 40x30 picture that upload() wrote.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("Cubbon Park", text(city.getWindow().getDecorView(), R.id.tv_place_name));
        assertEquals("Bob", creatorOpened(city));
        // The image is the last of the city's two moments, so a tap after it finishes the
        // activity.
        image.performClick();
        assertTrue(city.isFinishing());

        // The place: the cached video plays at once, a tap goes on, the image's timer ends it
        intent = tap(list(R.id.rv_poondi), 5);
        // Position 5 is Cubbon Park in the nearest-first order checked in the first test.
        assertEquals("Cubbon Park", text(list(R.id.rv_poondi).getChildAt(5), R.id.alvezo_txt_place_name));
        ViewMomentsActivity place = Robolectric.buildActivity(ViewMomentsActivity.class, intent).setup().get();
        // A single idle is enough because the video is already cached from the city run, so the
        // second player starts without a download.
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Tapping the video moves on to the image.
        place.findViewById(R.id.view_video_container).performClick();
        final ImageView placeImage = (ImageView) place.findViewById(R.id.iv_uploaded_moment);
        waitForPicture(placeImage);
        // Five seconds in, the image is still showing; after six more (eleven in all) the timer
        // has closed the screen, so it fires between five and eleven seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!place.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(place.isFinishing());

        // A video that can't be downloaded leaves nothing in the cache, and the moments still play
        cached.delete();
        // With the backend stopped the download fails; the screen is opened again with the same
        // intent.
        backend.stop();
        ViewMomentsActivity offline = Robolectric.buildActivity(ViewMomentsActivity.class, place.getIntent()).setup().get();
        // The wait ends once the screen shows the place name despite the failed download.
        AppHost.waitUntil(() -> "Cubbon Park".equals(text(offline.getWindow().getDecorView(), R.id.tv_place_name)));
        assertFalse(cached.exists());
    }

    /** Picasso's dispatcher hands a picture on after a delay, on the clock the looper moves on. */
    private static void waitForPicture(final ImageView view) throws Exception {
        AppHost.waitUntil(() -> {
            // Each poll moves the main looper's clock 50 ms, so delayed deliveries fall due and
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return view.getDrawable() instanceof BitmapDrawable;
        });
    }

    /** Taps the creator's picture and answers the name the profile it opens shows. */
    private static String creatorOpened(Activity activity) {
        activity.findViewById(R.id.iv_creator_image).performClick();
        return profileName(shadowOf(activity).getNextStartedActivity());
    }

    private static String profileName(Intent intent) {
        // Fails unless the intent targets ProfileActivity; the profile is then built from that
        // intent and its name field read.
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        return text(profile.getWindow().getDecorView(), R.id.edt_profile_name);
    }

    @Test
    public void userListShowsTheUsersAtTheGivenPlace() {
        // The screen is opened directly with a place_name extra rather than through a tap.
        Intent intent = new Intent(context, UserListActivity.class).putExtra("place_name", "Cubbon Park");
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        ListView users = (ListView) activity.findViewById(R.id.lv_users);
        // Two users posted at Cubbon Park; row order isn't fixed, so the names are checked as a
        // set and the row to tap is found by name.
        assertEquals(2, users.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            names.add(text(users.getChildAt(i), R.id.person_name));
        }
        assertTrue(names.contains("Bob") && names.contains("Cat"));
        users.getChildAt(names.indexOf("Cat")).performClick();
        // Tapping that row opens the profile of the same user.
        assertEquals("Cat", profileName(shadowOf(activity).getNextStartedActivity()));
    }
}
