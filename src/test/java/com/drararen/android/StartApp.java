/*
 * Starts the backend server and the shared device setup, then launches UiRegister through its full
 * create-start-resume cycle. It draws the window into a bitmap and saves it as a PNG, then stops
 * the server.
 */
package com.drararen.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.drararen.android.activity.UiRegister;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start: the backend stand-in on 127.0.0.1, then the launcher UiRegister under Robolectric
 * with its devices; writes the screen it shows to target/screenshots/UiRegister.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = AppHost.start();
        System.out.println("Backend stand-in at " + backend.getUrl());
        // setup runs create, start and resume, and the idle after it runs work the screen posted
        // while starting.
        Activity activity = Robolectric.buildActivity(UiRegister.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/UiRegister.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // compress answers false if writing fails, which fails the test. PNG ignores the
            // quality of 100.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        AppHost.stop(backend);
    }
}
