/*
 * Checks that FileUploadController stores a profile image and image and video moments on the test
 * backend, and that the returned URLs serve exactly the uploaded bytes. Every call answers through
 * the shared listener and is read back by its task. The video case first points the Backendless
 * client at the same test server. It then finds the video's own URL by loading trending cities
 * through MomentsController, and ends with a path that was never written, to see the failure
 * message.
 */
package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.TrendingCity;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;
import com.backendless.Backendless;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUploadControllerTest extends BackendTestSupport {

    /**
     * Built over the inherited context and listener, so the answer to every upload lands where ok
     * and await read it.
     */
    private final FileUploadController uploads = new FileUploadController(context, listener);

    @Test
    public void profileImageAndImageMomentAreStoredAndServed() throws Exception {
        signUpAndLogin("Ann", "female");
        byte[] photo = "photo bytes".getBytes("UTF-8");
        uploads.uploadProfileImage("Ann", file("me.jpg", photo).getPath());
        // The first data item of the profile upload answer is the URL the photo is served from.
        String photoUrl = (String) ok(ApiTask.UPLOAD_PROFILE_IMAGE).data(0);
        assertArrayEquals(photo, fetch(photoUrl));

        // uploadImageMoment returns the moment's URL, which must serve the bytes the helper
        // uploaded for p3.
        String momentUrl = uploadImageMoment("p3");
        assertArrayEquals("image at p3".getBytes("UTF-8"), fetch(momentUrl));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aVideoMomentGoesToBackendlessFirst() throws Exception {
        // Backendless must be initialized and aimed at the test server before the upload, because
        // the video goes through that client while UPLOAD_MOMENT answers with the thumbnail's URL.
        Backendless.initApp(context, "APP", "KEY");
        Backendless.setUrl(server.getUrl());
        signUpAndLogin("Ann", "female");
        byte[] video = "video bytes".getBytes("UTF-8");
        File videoFile = file("clip.mp4", video);
        File thumbnail = file("clip.jpg", "thumbnail".getBytes("UTF-8"));

        uploads.uploadMoment(videoFile.getPath(), thumbnail.getPath(), "p1", "video");
        assertArrayEquals("thumbnail".getBytes("UTF-8"), fetch((String) ok(ApiTask.UPLOAD_MOMENT).data(0)));

        new MomentsController(context, listener).loadTrendingCities();
        List<TrendingCity> cities = (List<TrendingCity>) ok(ApiTask.LOAD_TRENDING_CITIES).data(0);
        SharedMoment moment = cities.get(0).getMomentList().get(0);
        assertEquals("video", moment.getMediaType());
        assertTrue(moment.getContentUrl(), moment.getContentUrl().endsWith("/MomentVideos/clip.mp4"));
        assertArrayEquals(video, fetch(moment.getContentUrl()));

        // gone.mp4 is never created in the cache directory, so this upload answers a failure with
        // the message checked next.
        uploads.uploadMoment(new File(context.getCacheDir(), "gone.mp4").getPath(), thumbnail.getPath(), "p1", "video");
        assertEquals("Uploading data does not exist", await(ApiTask.UPLOAD_MOMENT).message);
    }
}
