/*
 * A TextureView that listens to its own surface events and runs the preview of the Camera it
 * holds. The preview starts in onSurfaceTextureAvailable or in setCamera, whichever of the two
 * comes second, and it stops when the surface is destroyed. The view never opens or releases the
 * Camera itself; it only starts and stops the preview.
 */
package com.drararen.android;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

/**
 * Shows the live preview of its camera. The preview starts when the view's surface is ready, or
 * at once when a camera is set while the surface is already there.
 */
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "CameraTextureView";

    private Camera camera;

    public CameraTextureView(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        // Registers itself, so the surface callbacks below drive the preview.
        setSurfaceTextureListener(this);
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Replaces the camera; null means none is open. A new camera previews here straight away if
     * the surface is ready.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null && isAvailable()) {
            // When the surface already exists, the availability callback has already fired, so the
            // preview must be started here.
            startCameraPreview(getSurfaceTexture());
        }
    }

    private void startCameraPreview(SurfaceTexture surface) {
        try {
            // The app is held in portrait, the camera sensor is landscape.
            camera.setDisplayOrientation(90);
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            // Failure is only logged, and the view stays blank.
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            startCameraPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            // The preview stops before the texture goes away, so the camera is not left writing
            // into a released surface.
            camera.stopPreview();
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
