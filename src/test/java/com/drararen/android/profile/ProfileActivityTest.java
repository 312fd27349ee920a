/*
 * Runs ProfileActivity under Robolectric against a backend that AppHost starts before each test
 * and stops after it. The first test covers the signed-in user's own profile. It reads the fields,
 * checks that each editable row starts its editor, and runs the photo flow twice through newPhoto,
 * once from the camera and once from the gallery. The second test builds a profile for another
 * user from marker-style extras, after first uploading that user's photo. It then checks the
 * friend request, what privacy hides, the chat launch, and that a user-info broadcast from another
 * app renames nothing. MediaScanner is registered under the MediaStore authority so calls to it
 * turn a path into a file uri.
 */
package com.drararen.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.FileUploadController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.User;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.ActivityStatusActivity;
import com.drararen.android.activity.EditPhoneActivity;
import com.drararen.android.activity.EditUsernameActivity;
import com.drararen.android.activity.MessageActivity;
import com.drararen.android.activity.PlacesActivity;
import com.drararen.android.activity.ProfileActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Handle returned by AppHost.start and passed back to AppHost.stop, so each test gets its own
     * backend.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        // Maps the jpg extension to image/jpeg in the shadow MimeTypeMap, so type lookups for the
        // jpg files written below resolve during pick and crop.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        // Routes content-resolver traffic for the MediaStore authority to MediaScanner, so a call
        // to that authority reaches its call method.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    /** The device's media store as far as a camera intent needs it: it scans a file to its uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations answer null or 0, so any query, type lookup, insert, delete or
         * update against this provider finds nothing and changes nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Casts the view to TextView, so an id that names another kind of view fails with
     * ClassCastException rather than an assertion message.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void opens(Activity activity, int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
        // each check the intent started by their own click.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes an 8x8 RGB JPEG, which is all black, to the uri's path and returns the file; only
     * file uris work, because the path is used directly.
     */
    private static File writeImage(Uri uri) throws Exception {
        File file = new File(uri.getPath());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** True once the view shows a loaded picture instead of the default icon. */
    private static Callable<Boolean> photoShown(ImageView photo) {
        // Each poll runs a GC and advances the main looper 50 ms, then reports true only for a
        // BitmapDrawable not made from male_icon.
        return () -> {
            // Picasso batches its answers on a delayed message: let the clock run.
            // Picasso keeps its targets only weakly: a target nothing else holds is lost to a GC.
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The resource check is needed because the default icon can itself be a
            // BitmapDrawable.
            return photo.getDrawable() instanceof BitmapDrawable
                    && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.male_icon;
        };
    }

    /**
     * Picks Camera (0) or Gallery (1), answers the pick and the crop, and waits for the upload. The
     * system recreates the screen while the camera, gallery or crop app is open.
     */
    private static String newPhoto(ActivityController<ProfileActivity> controller, int choice, File picked) throws Exception {
        controller.get().findViewById(R.id.iv_change_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // The pick request is read from the current instance before recreate; afterwards
        // controller.get() returns the new instance, which must accept the result.
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Simulates the screen being destroyed while the camera or gallery is in front, so
        // whatever the activity needs for the result must survive recreation.
        controller.recreate();
        if (choice == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
            // For the camera, the image goes to the EXTRA_OUTPUT uri the activity put in its
            // request, and the result carries no data intent.
            writeImage((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // For the gallery, the result's data uri is the picked file, so picked must be
            // non-null on this path.
            shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        // Both paths must lead to a crop request from the recreated instance.
        ShadowActivity.IntentForResult crop = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        writeImage((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A second recreation happens while the crop app is open.
        controller.recreate();
        ProfileActivity activity = controller.get();
        ImageView photo = (ImageView) activity.findViewById(R.id.img_profile_edit);
        // Clears the photo so that a picture shown earlier, such as the first call's camera
        // upload, cannot satisfy photoShown.
        photo.setImageDrawable(null);
        // Counting toasts first makes the wait require a new toast, since an earlier call already
        // showed one with the same text.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > toasts && photoShown(photo).call());
        assertEquals("Profile image updated", ShadowToast.getTextOfLatestToast());
        // The uploaded URL is read from the stored user, so the upload handler must have saved it
        // before the toast and the picture appeared.
        return new UserPreferences(activity).getUser().getProfile_image();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownProfileShowsItsInfoOpensTheEditorsAndUploadsANewPhoto() throws Exception {
        AppHost.signIn("Ann", "ann@example.com", "female");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity activity = controller.get();
        assertEquals("Ann", text(activity, R.id.edt_profile_name));
        assertEquals("5553", text(activity, R.id.edt_profile_phone));
        assertEquals("Please set your location", text(activity, R.id.tv_last_location));
        assertEquals("Hey there! I am using PoondiApp", text(activity, R.id.tv_activity_status));
        // The bottom controls stay hidden when the profile is the signed-in user's own.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_bottom_controls).getVisibility());
        opens(activity, R.id.iv_edit_name, EditUsernameActivity.class);
        opens(activity, R.id.edt_profile_phone, EditPhoneActivity.class);
        opens(activity, R.id.tv_last_location, PlacesActivity.class);
        opens(activity, R.id.tv_activity_status, ActivityStatusActivity.class);

        // Passes null for picked because the camera path never reads it.
        String fromCamera = newPhoto(controller, 0, null);
        assertTrue(fromCamera, fromCamera.startsWith(backend.getUrl() + "files/profile/"));
        // The original instance is still usable for getCacheDir, and picked.jpg is written before
        // the gallery choice returns it.
        File picked = writeImage(Uri.fromFile(new File(activity.getCacheDir(), "picked.jpg")));
        String fromGallery = newPhoto(controller, 1, picked);
        // Each upload must yield its own URL under files/profile/, different from the camera one.
        assertTrue(fromGallery, fromGallery.startsWith(backend.getUrl() + "files/profile/") && !fromGallery.equals(fromCamera));

        User me = new UserPreferences(activity).getUser();
        // Clears the phone in the stored user; a freshly built screen must then show the prompt
        // instead of a number.
        me.setPhone(null);
        new UserPreferences(activity).setUser(me);
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Please set your phone number", text(activity, R.id.edt_profile_phone));
    }

    /** The extras a map marker hands on, with the privacy the backend gave for Bob. */
    private static Intent profileOf(User user, int privacy) {
        // activity_status_privacy is 0 when privacy is 0 and 1 otherwise; for example,
        // profileOf(bob, 2) sends photo 2, location 2 and status 1.
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", user.getUserId())
                .putExtra("user_name", user.getUserName()).putExtra("profile_image_url", user.getProfile_image()).putExtra("gender", true)
                .putExtra("location", "Marina Beach").putExtra("activity_status", "Busy").putExtra("phone", "5553")
                .putExtra("profile_photo_privacy", privacy).putExtra("location_privacy", privacy)
                .putExtra("activity_status_privacy", privacy == 0 ? 0 : 1);
    }

    @Test
    public void anotherUsersProfileSendsAFriendRequestOpensTheChatAndKeepsWhatPrivacyHides() throws Exception {
        // Bob is signed in first so the upload below runs as Bob and his stored URL changes.
        User bob = AppHost.signIn("Bob", "bob@example.com", "male");
        File photo = writeImage(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob.jpg")));
        // The listener copies data[0] into bob, and the wait polls until that URL contains
        // files/profile/.
        new FileUploadController(RuntimeEnvironment.getApplication(),
                (task, status, message, data) -> bob.setProfile_image((String) data[0])).uploadProfileImage("Bob", photo.getPath());
        AppHost.waitUntil(() -> bob.getProfile_image().contains("files/profile/"));
        // Signing in as Ann makes Bob's profile another user's profile.
        AppHost.signIn("Ann", "ann@example.com", "female");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, profileOf(bob, 0)).setup().get();
        AppHost.waitUntil(photoShown((ImageView) activity.findViewById(R.id.img_profile_edit)));
        assertEquals("Bob", text(activity, R.id.edt_profile_name));
        assertEquals("At Marina Beach", text(activity, R.id.tv_last_location));
        assertEquals("Busy", text(activity, R.id.tv_activity_status));
        // The change-photo button and the own-profile label are hidden for another user.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_change_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.act_profile_txt_profile).getVisibility());
        ImageView add = (ImageView) activity.findViewById(R.id.iv_add);
        // Waits until the add button's alpha reaches 255 before clicking it.
        AppHost.waitUntil(() -> add.getImageAlpha() == 255);
        add.performClick();
        AppHost.waitUntil(() -> ShadowToast.showedToast("Friend request successfully sent"));
        // A sent request turns the add icon into icon_tick.
        assertEquals(R.drawable.icon_tick, shadowOf(add.getDrawable()).getCreatedFromResId());

        // Bob keeps photo and location from everyone and his status for his contacts; his photo
        // is in the cache now, so it would show at once.
        ProfileActivity hidden = Robolectric.buildActivity(ProfileActivity.class, profileOf(bob, 2)).setup().get();
        // With location privacy 2 and status privacy 1, neither the location nor the status is
        // shown to Ann, who is not yet a contact.
        assertEquals("", text(hidden, R.id.tv_last_location));
        assertEquals("", text(hidden, R.id.tv_activity_status));
        // The default icon must show even though the cached photo could be drawn at once.
        assertEquals(R.drawable.male_icon, shadowOf(((ImageView) hidden.findViewById(R.id.img_profile_edit))
                .getDrawable()).getCreatedFromResId());
        ImageView pending = (ImageView) hidden.findViewById(R.id.iv_add);
        AppHost.waitUntil(() -> pending.getImageAlpha() == 255);
        // A fresh screen also shows the tick, so the pending request is read from state outside
        // the first activity.
        assertEquals(R.drawable.icon_tick, shadowOf(pending.getDrawable()).getCreatedFromResId());

        hidden.findViewById(R.id.iv_message).performClick();
        Intent chat = shadowOf(hidden).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // from_id carries Bob's id as a String, not an int.
        assertEquals("" + bob.getUserId(), chat.getStringExtra("from_id"));
        MessageActivity conversation = Robolectric.buildActivity(MessageActivity.class, chat).setup().get();
        assertEquals("Bob", text(conversation, R.id.message_layout_title));

        // Another installed app's user-info broadcast reaches neither screen.
        AppHost.otherApp().sendBroadcast(new Intent(DBHelper.USER_INFO_UPDATE_ACTION)
                .putExtra("userId", bob.getUserId()).putExtra("userName", "Eve"));
        // Idling the main looper lets any receiver of the broadcast run before the names are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", text(conversation, R.id.message_layout_title));
        assertEquals("Bob", text(activity, R.id.edt_profile_name));
    }
}
