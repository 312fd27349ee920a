/*
 * Drives the dashboard's camera page under Robolectric: switching cameras, recording a video by
 * holding the capture button, taking a still by tapping it, and passing the result to
 * PlacesActivity. setUp signs a user in, sets a location and registers a recording profile for
 * camera 0. cameraPage() moves the pager to the camera page and gives the preview its surface,
 * which must happen before any camera is checked. The second test installs CameraService and
 * Recorder shadows that refuse a busy camera or microphone. That lets it check failed opens,
 * failed starts and leaving the page mid-recording.
 */
package com.drararen.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.AppHost;
import com.drararen.android.CameraTextureView;
import com.drararen.android.R;
import com.drararen.android.activity.PlacesActivity;
import com.drararen.android.activity.UiDashboard;
import com.drararen.android.utils.Configs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import backend.BackendServer;

/** The camera page: switch camera, video on long press, still picture on tap, send it to a place. */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

    private BackendServer backend;
    private Application app;
    private UiDashboard dashboard;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        Configs.isMapFirstTime = false; // a new run of the app
        // Static fields survive between tests in the same JVM, so they are reset before each
        // dashboard is built.
        Utils.screenFlag = false;
        AppHost.signIn("Ann", "ann@example.com", "female");
        // Sets the user's location on the backend before any screen opens.
        AppHost.call((c, l) -> new UserController(c, l).updateLocation("13.05", "80.2824"));
        // The back camera records low quality video.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                192000, 15, 176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
    }

    @After
    public void tearDown() {
        AppHost.stop(backend);
    }

    /** The screen gives the preview view its surface, which Robolectric's TextureView never gets. */
    private static void showSurface(TextureView view) {
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // The surface is set on the view and then announced to the listener the preview
        // registered; getSurfaceTextureListener() returns null if none was set, so this runs only
        // after the page is shown.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
    }

    /** The clip being recorded gets a frame, so a thumbnail can be made of it. */
    private void recordingHasAFrame() {
        File[] clips = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles();
        Arrays.sort(clips);
        // Sorts by name and takes the last file, which relies on clip names sorting in the order
        // they were written.
        String clip = clips[clips.length - 1].getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Metadata and a frame at one second (1,000,000 microseconds) are registered for that
        // path, so the retriever returns a 64x64 bitmap when a thumbnail is made.
        ShadowMediaMetadataRetriever.addFrame(clip, 1000000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
    }

    private View view(int id) {
        return dashboard.findViewById(id);
    }

    private Intent send() {
        view(R.id.sendButton).performClick();
        // Send must start PlacesActivity for a result with the upload flag set; the intent is
        // returned so callers can read its extras and later launch it.
        Intent places = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(PlacesActivity.class.getName(), places.getComponent().getClassName());
        assertTrue(places.getBooleanExtra("should_upload_moment", false));
        return places;
    }

    /** Opens the dashboard on the camera page; answers the page's preview view. */
    private CameraTextureView cameraPage(ActivityController<UiDashboard> controller) {
        dashboard = controller.get();
        ((ViewPager) view(R.id.container)).setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The preview is the first child of the camera frame and exists only after the idle has
        // let the page build.
        CameraTextureView preview = (CameraTextureView) ((FrameLayout) view(R.id.cameraFrame)).getChildAt(0);
        showSurface(preview);
        return preview;
    }

    @Test
    public void takesVideosAndAStillPictureAndSendsItToAPlace() throws Exception {
        ActivityController<UiDashboard> controller = Robolectric.buildActivity(UiDashboard.class).setup();
        CameraTextureView preview = cameraPage(controller);
        ViewPager pager = (ViewPager) view(R.id.container);
        Camera back = preview.getCamera();
        assertTrue(shadowOf(back).isPreviewing());

        // Switching releases the old camera and opens id 1, which then previews; the second tap
        // switches back.
        view(R.id.iv_camera_switch).performClick();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(preview.getCamera()).isPreviewing());
        view(R.id.iv_camera_switch).performClick();

        // Hold: a video until release, sent with its thumbnail.
        final File pictures = Configs.getOutputImageFile().getParentFile();
        final int before = pictures.list().length;
        View capture = view(R.id.captureButton);
        // performLongClick returns true only if a long-click listener handled it.
        assertTrue(capture.performLongClick());
        // This runs after the long press because the clip file exists only once recording has
        // begun.
        recordingHasAFrame();
        // A synthetic ACTION_UP at (0,0) is the release that ends the recording.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Moves the main clock one second so work posted after the release runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(R.id.sendButton).getVisibility());
        // The thumbnail is written on a thread of its own, and its path kept just after.
        AppHost.waitUntil(() -> pictures.list().length == before + 1
                && Arrays.stream(pictures.listFiles()).allMatch(f -> f.length() > 0));
        // The pause gives that thread time to store the path after the file appears; without it
        // send() could read no thumbnail path.
        Thread.sleep(100);
        Intent places = send();
        assertEquals("video", places.getStringExtra("moment_media_type"));
        assertTrue(new File(places.getStringExtra("moment_video_path")).exists());
        // The thumbnail lands in the same pictures directory.
        assertEquals(pictures, new File(places.getStringExtra("moment_image_path")).getParentFile());

        // Hold without letting go: the timer ends the video.
        view(R.id.crossButton).performClick();
        assertTrue(capture.performLongClick());
        recordingHasAFrame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, capture.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Five seconds in, the capture button still shows; by eleven the recording has ended and
        // the button is hidden, so the limit falls between the two.
        assertEquals(View.GONE, capture.getVisibility());

        // Tap: a still picture, sent at once while it is still being written, shown, then shared at Marina Beach.
        view(R.id.crossButton).performClick();
        assertTrue(shadowOf(preview.getCamera()).isPreviewing());
        // Names present before the tap, so the still's file can be shown to be new.
        List<String> earlier = Arrays.asList(pictures.list());
        capture.performClick();
        places = send();
        assertEquals("image", places.getStringExtra("moment_media_type"));
        assertNull(places.getStringExtra("moment_video_path"));
        File still = new File(places.getStringExtra("moment_image_path"));
        assertFalse(earlier.contains(still.getName()));
        // Some bytes have been written by the time the length is read.
        assertTrue(still.length() > 0);
        final ImageView shown = (ImageView) view(R.id.iv_captured_image);
        AppHost.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso hands on results in batches
            return shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null;
        });
        // While the still is shown, the preview stays stopped.
        assertFalse(shadowOf(preview.getCamera()).isPreviewing());

        // The dashboard goes to the background while PlacesActivity runs, as it would on a device.
        controller.pause().stop();
        final PlacesActivity placesActivity = Robolectric.buildActivity(PlacesActivity.class, places).setup().get();
        final ListView list = (ListView) placesActivity.findViewById(R.id.list);
        AppHost.waitUntil(() -> list.getChildCount() > 0);
        // The first place is chosen, and the activity must finish with RESULT_OK.
        list.getChildAt(0).performClick();
        AppHost.waitUntil(placesActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(placesActivity).getResultCode());
        controller.restart();
        // The result is delivered by hand because the two activities are driven separately; after
        // it the picture is hidden and capture is shown again.
        shadowOf(dashboard).receiveResult(places, Activity.RESULT_OK, null);
        assertEquals(View.GONE, shown.getVisibility());
        assertEquals(View.VISIBLE, capture.getVisibility());

        // Back on the dashboard it shows home; the camera page opens again with its preview.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back, the dashboard shows page 2, the home page, and the camera page must reopen
        // with its capture button.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.captureButton).getVisibility());
    }

    /** The device's camera service: it opens only the cameras the device has, and none another app holds. */
    @Implements(Camera.class)
    public static class CameraService extends ShadowCamera {
        /**
         * Static so the test can flip it between lifecycle steps; the test clears it again before
         * going on.
         */
        static boolean heldByAnotherApp;

        @Implementation
        protected static Camera open(int cameraId) {
            // Camera ids count from zero, so an id equal to the number of cameras doesn't exist;
            // for example, with one camera, opening id 1 throws.
            if (heldByAnotherApp || cameraId >= Camera.getNumberOfCameras()) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }
    }

    /** The device's recorder: it can't start while another app holds the microphone, nor stop unstarted. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        static boolean microphoneHeldByAnotherApp;
        /**
         * Per-recorder state: stop() throws unless start() succeeded on the same instance.
         */
        private boolean started;

        @Implementation
        protected void start() {
            // This throws before started is set, so after a failed start stop() throws too.
            if (microphoneHeldByAnotherApp) throw new IllegalStateException("start failed");
            started = true;
        }

        @Implementation
        protected void stop() {
            if (!started) throw new IllegalStateException("stop called in an invalid state");
        }
    }

    @Test
    @Config(shadows = {CameraService.class, Recorder.class})
    public void aCameraOrMicrophoneInUseOrAPauseWhileRecordingCrashesNothing() throws Exception {
        ActivityController<UiDashboard> controller = Robolectric.buildActivity(UiDashboard.class).setup();
        CameraTextureView preview = cameraPage(controller);
        View capture = view(R.id.captureButton);

        // Another app holds the camera when the page comes back: no preview, and switching or leaving is safe.
        CameraService.heldByAnotherApp = true;
        controller.pause().resume();
        // The page keeps no camera when the open fails.
        assertNull(preview.getCamera());
        // Switching and pausing with no camera must not throw.
        view(R.id.iv_camera_switch).performClick();
        controller.pause();
        CameraService.heldByAnotherApp = false;
        controller.resume();
        // Once the camera is free, a resume opens it again.
        assertTrue(preview.getCamera() != null);

        // Another app holds the microphone: the video never starts, so letting go stops nothing.
        Recorder.microphoneHeldByAnotherApp = true;
        // The long press is still handled although the recorder refused to start.
        assertTrue(capture.performLongClick());
        Recorder.microphoneHeldByAnotherApp = false;
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Eleven seconds is past the recording limit seen in the first test, so any timer started
        // by the long press has fired; a visible button means nothing was left waiting on the
        // failed recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, capture.getVisibility());

        // Leaving the page while a video records, held or just let go, ends it without a picture.
        assertTrue(capture.performLongClick());
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The page is paused just after a release and then again while still held; each time the
        // recording must end and no send button show afterwards.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.resume();
        assertTrue(capture.performLongClick());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        controller.resume();
        assertEquals(View.VISIBLE, capture.getVisibility());
        assertEquals(View.GONE, view(R.id.sendButton).getVisibility());

        // A phone with a back camera only keeps it when the switch is tapped.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only camera 0, facing back, is registered, so Camera.getNumberOfCameras() is 1 and
        // CameraService refuses id 1.
        ShadowCamera.addCameraInfo(0, back);
        // A fresh dashboard is opened so it sees the single-camera setup.
        preview = cameraPage(Robolectric.buildActivity(UiDashboard.class).setup());
        view(R.id.iv_camera_switch).performClick();
        // The switch cannot open camera 1, and the back camera keeps previewing.
        assertTrue(shadowOf(preview.getCamera()).isPreviewing());
    }
}
