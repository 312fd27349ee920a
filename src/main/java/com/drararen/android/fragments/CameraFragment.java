/*
 * Shows a live camera preview and turns one capture button into a photo or short-video recorder,
 * then hands the result to the place-picking screen. A tap grabs the current preview frame as a
 * still. A long press prepares a MediaRecorder on the unlocked camera and records until the finger
 * lifts or the progress bar completes; a micro thumbnail of the video then becomes its still.
 * Either way the still is JPEG-compressed and written on a background thread, which sendMoment
 * joins before launching PlacesActivity. A non-null mMediaRecorder is the class-wide signal that a
 * recording is in progress, and onPause/onResume release and reopen the camera.
 */
package com.drararen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.ATProgressBar;
import com.drararen.android.CameraTextureView;
import com.drararen.android.R;
import com.drararen.android.activity.PlacesActivity;
import com.drararen.android.utils.Configs;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class containing a camera functionality
 */
public class CameraFragment extends Fragment implements View.OnTouchListener {

    private static final int VIDEO_CAPTURE = 101;
    private File pictureFile;
    private CameraTextureView cameraTextureView;
    /**
     * Stays Integer.MAX_VALUE when initData finds no camera of that facing; with several cameras
     * of one facing, the highest index wins because the loop overwrites it.
     */
    private int frontCameraId = Integer.MAX_VALUE;
    private int backCameraId = Integer.MAX_VALUE;
    /**
     * Tracks which side is open; switchCamera flips it and prepareMediaRecorder uses it to pick
     * the orientation hint.
     */
    private boolean isFacingBack = true;
    public final int MEDIA_TYPE_IMAGE = 1;
    public final int MEDIA_TYPE_VIDEO = 2;
    View rootView;
    private Button captureButton, crossButton, sendButton;
    private ImageView ivCameraSwitch, ivCapturedImage;
    private FrameLayout cameraFrame;
    private int currentCameraId, numOfCameras;
    MediaRecorder mMediaRecorder;
    private File videoFile;
    private ATProgressBar pbRecordingProgress;
    private boolean isCaptureButtonLongPressed = false;
    boolean isVoiceButtonHeld = false;
    /**
     * Either "image" or "video"; sent as moment_media_type and read by the writer thread to decide
     * whether to show the still.
     */
    private String currentMomentMediaType = "image";
    /**
     * videoFilePath is set only when a recording stops and is cleared in startPreview, so a photo
     * moment sends a null video path; imageFilePath is assigned by the writer thread.
     */
    private String imageFilePath, videoFilePath;
    Context context;
    ViewPager myPager;
    Handler handler;
    /**
     * Wall-clock start of the current recording, used in onTouch to delay stopping a very short
     * one.
     */
    long recordingStartTime;
    Boolean flag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        initData();


    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_camera, container, false);
        initControllers();
        // initViews must run before initListeners, which attaches listeners to the views it looks
        // up.
        initViews();
        initListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When Utils.screenFlag is set, the hosting activity's pager is moved to page index 2 once,
        // posted because the pager can't change pages while the fragments are being resumed.
        if (Utils.screenFlag) {
            Utils.screenFlag = false;
            myPager = (ViewPager) this.getActivity().findViewById(R.id.container);
            myPager.post(new Runnable() {
                @Override
                public void run() {
                    myPager.setCurrentItem(2);
                }
            });
        }

        // The view holds null after onPause, so the camera is reopened here on currentCameraId,
        // keeping a front-camera choice across a pause; on the first resume the camera opened in
        // initViews is still set and nothing is reopened.
        if (cameraTextureView.getCamera() == null) {
            cameraTextureView.setCamera(getCameraInstance(currentCameraId));
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // The recorder goes first because releasing it relocks the camera, which must still be
        // open; clearing the view's camera afterwards is what makes onResume reopen it.
        if (mMediaRecorder != null) {
            releaseMediaRecorder();
        }
        releaseCamera();
        cameraTextureView.setCamera(null);
    }

    /**
     * initialising data structure
     */
    private void initData() {
        // Walks every camera index and records one back and one front id; the back camera starts
        // as current.
        numOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < numOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;

            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
            }
        }
        currentCameraId = backCameraId;
    }

    private void initControllers() {
        handler = new Handler();
    }

    /**
     * initialising all fields for fragment
     */
    private void initViews() {
        cameraFrame = (FrameLayout) rootView.findViewById(R.id.cameraFrame);// add the Camera Preview View into this frame
        // Create our Preview view and add it to the camera frame.
        cameraTextureView = new CameraTextureView(context, getCameraInstance(backCameraId));
        cameraFrame.addView(cameraTextureView);

        ivCameraSwitch = (ImageView) rootView.findViewById(R.id.iv_camera_switch);
        ivCapturedImage = (ImageView) rootView.findViewById(R.id.iv_captured_image);
        captureButton = (Button) rootView.findViewById(R.id.captureButton);
        crossButton = (Button) rootView.findViewById(R.id.crossButton);
        sendButton = (Button) rootView.findViewById(R.id.sendButton);
        pbRecordingProgress = (ATProgressBar) rootView.findViewById(R.id.pb_recording);
    }

    /**
     * initialising all clickListeners
     */
    private void initListeners() {

        ivCameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });

        // The touch listener consumes only ACTION_UP while recording, so ordinary taps still reach
        // the click listener and long presses the long-click listener.
        captureButton.setOnTouchListener(this);
        captureButton.setOnLongClickListener(recordHoldListener);
        // A plain tap happens with no recorder, so stopCapturing takes its still-image branch.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopCapturing();
            }
        });

        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards the captured moment and returns to the live preview.
                startPreview();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMoment();
            }
        });

        // Fires when the recording progress bar runs full, ending the recording the same way as
        // lifting the finger.
        pbRecordingProgress.setOnProgressCompletionListener(new ATProgressBar.OnProgressCompletionListener() {
            @Override
            public void progressCompleted() {
                // onPause may have released the recorder in the meantime
                if (mMediaRecorder != null) {
                    stopCapturing();
                }
            }
        });
    }

    /**
     * Stopping to capture and preview
     */
    private void stopCapturing() {
        // A non-null recorder means a video is being recorded; otherwise the current preview frame
        // becomes the photo.
        if (mMediaRecorder != null) {
            pbRecordingProgress.stopProgress();
            // The path is taken before releaseMediaRecorder clears the recorder; it is what gets
            // sent as moment_video_path.
            videoFilePath = videoFile.getAbsolutePath();
            mMediaRecorder.stop();
            stopPreview();
            // Releasing the recorder also relocks the camera so the preview can be restarted
            // later.
            releaseMediaRecorder();
            // The type is set before createImage starts its thread, so the thread sees "video" and
            // does not show the thumbnail.
            currentMomentMediaType = "video";
            // MICRO_KIND gives a small thumbnail, and that thumbnail is what gets written as the
            // video moment's image file.
            bMap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                    MediaStore.Video.Thumbnails.MICRO_KIND);
            createImage(bMap);
        } else {
            stopPreview();
            currentMomentMediaType = "image";
            // The still is whatever frame cameraTextureView returns from getBitmap, taken after
            // the preview has been stopped.
            Bitmap bitmap = cameraTextureView.getBitmap();
            cameraTextureView.getCamera().stopPreview();
            createImage(bitmap);
        }


    }

    /**
     * send moment either video or image
     */
    private void sendMoment() {
        flag = true;
        // The picture is written on its own thread; imageFilePath is set once the file is complete.
        try {
            takePictureThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The result returns to onActivityResult under PLACE_SELECTION_REQUEST, where RESULT_OK
        // restarts the preview.
        Intent intent = new Intent(context, PlacesActivity.class);
        intent.putExtra("should_upload_moment", true);
        intent.putExtra("moment_video_path", videoFilePath);
        intent.putExtra("moment_image_path", imageFilePath);
        intent.putExtra("moment_media_type", currentMomentMediaType);
        startActivityForResult(intent, PLACE_SELECTION_REQUEST);
    }

    /**
     * create image from moment user capture
     *
     * @param bitmap to  create bitmap from moment user capture
     */
    private void createImage(final Bitmap bitmap) {
        // Compresses the bitmap at JPEG quality 70 and writes it to a new file from Configs;
        // imageFilePath is assigned only after the stream is closed, which the join in sendMoment
        // relies on.
        Runnable takePictureRunnable = new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byteArray = stream.toByteArray();
                try {
                    pictureFile = Configs.getOutputImageFile();
                    pictureFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    fos.write(byteArray);
                    fos.close();
                    imageFilePath = pictureFile.getAbsolutePath();

                    // Only photos are shown in ivCapturedImage; posting through the handler,
                    // created on the main thread, moves the view update off this worker thread.
                    if (currentMomentMediaType.equals("image")) {
                        handler.post(imageSetterRunnable);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        // Each capture replaces this reference, so sendMoment waits only for the latest write.
        takePictureThread = new Thread(takePictureRunnable);
        takePictureThread.start();
    }

    /**
     * start camera preview for taking moment and setting up incidental visibilities
     */
    private void startPreview() {
        // Clearing the video path stops a later photo moment from sending a stale one; the rest
        // undoes stopPreview's visibility changes and resets the progress bar.
        videoFilePath = null;
        Camera camera = cameraTextureView.getCamera();
        if (camera != null) {
            cameraTextureView.getCamera().startPreview();
        }
        ivCapturedImage.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        ivCameraSwitch.setVisibility(View.VISIBLE);
        crossButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        pbRecordingProgress.resetProgress();
    }

    /**
     * stop camera preview from taking moment and setting up incidental visibilites
     */
    private void stopPreview() {
        Camera camera = cameraTextureView.getCamera();
        if (camera != null) {
            cameraTextureView.getCamera().stopPreview();
        }
        // Swaps the capture controls for the discard and send buttons.
        captureButton.setVisibility(View.GONE);
        ivCameraSwitch.setVisibility(View.GONE);
        crossButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
    }

    Bitmap bMap;
    byte[] byteArray;
    Thread takePictureThread;

    /**
     * capture image from camera
     */
    private void captureImage() {


        // get an image from the camera
        cameraTextureView.getCamera().takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                cameraTextureView.getCamera().stopPreview();
            }
        }, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The callback's bytes are written unchanged to a fresh file; the local
                // pictureFile shadows the field, so neither the field nor imageFilePath changes
                // here.
                try {
                    File pictureFile = Configs.getOutputImageFile();
                    pictureFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    fos.write(data);
                    fos.close();
                } catch (FileNotFoundException e) {
                    Log.d("ERROR ", "File not found: " + e.getMessage());
                } catch (IOException e) {
                    Log.d("ERROR ", "Error accessing file: " + e.getMessage());
                }
                camera.stopPreview();
            }
        });
    }

    /**
     * Runs on the main thread through handler and loads the file the writer thread just finished
     * into the preview image view.
     */
    Runnable imageSetterRunnable = new Runnable() {
        @Override
        public void run() {
            ivCapturedImage.setVisibility(View.VISIBLE);
            Picasso.with(context).load(pictureFile).into(ivCapturedImage);
        }
    };

    /**
     * start recording video
     */
    private void recordVideo() {
        // The bar starts first; runOnUiThread runs the start immediately when called from the main
        // thread, as it is from the long-click listener.
        pbRecordingProgress.startProgress();

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
               try {
                   mMediaRecorder.start();
               }catch(Exception ex){
                   ex.printStackTrace();
                   // Not recording after all: the recorder goes, so the release stops nothing.
                   releaseMediaRecorder();
                   pbRecordingProgress.resetProgress();
               }
            }
        });
    }


    /**
     * Builds a recorder bound to the open camera in the order MediaRecorder needs: unlock and
     * attach the camera, set sources, then the profile, output file and limits, and prepare last.
     * Only the file steps and prepare sit inside the try; on their failure the recorder is
     * released and false returned.
     */
    private boolean prepareMediaRecorder() {
        Camera mCamera = cameraTextureView.getCamera();
        mMediaRecorder = new MediaRecorder();

        // unlock hands the camera to MediaRecorder; releaseMediaRecorder locks it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // The profile also sets output format and encoders, so it has to follow the audio and
        // video sources.
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));

        // Example: the back camera records with a 90-degree hint, the front with 270; players
        // rotate the video by that many degrees.
        if (isFacingBack) {
            mMediaRecorder.setOrientationHint(90);
        } else {
            mMediaRecorder.setOrientationHint(270);
        }
        try {
            videoFile = Configs.getOutputVideoFile(context);
            videoFile.createNewFile();
            mMediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            mMediaRecorder.setMaxDuration(100000); // Set max duration 100 sec.
            mMediaRecorder.setMaxFileSize(10000000); // Set max file size 10M
            mMediaRecorder.prepare();

        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Frees the camera but leaves the view's reference in place; onPause clears it separately.
     */
    private void releaseCamera() {
        Camera mCamera = cameraTextureView.getCamera();
        if (mCamera != null) {
            mCamera.release();

        }
    }

    /**
     * Resets and releases the recorder, nulls the field the class treats as "recording in
     * progress", then relocks the camera for preview use.
     */
    private void releaseMediaRecorder() {
        Camera mCamera = cameraTextureView.getCamera();

        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    /**
     * method to get camera instant
     * @param cameraId to resolve for camera based on id, like back or front
     * @return the opened camera, or null if it is unavailable
     */
    public Camera getCameraInstance(int cameraId) {
        // Camera.open throws when the id is in use or missing, which is caught so callers get
        // null; if only the flash setting throws, the already-opened camera is still returned.
        Camera c = null;
        try {
            c = Camera.open(cameraId); // attempt to get a Camera instance
            c = setCurrentFlashMode(c);
        } catch (Exception e) {
            e.printStackTrace();
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * turn the camera flash off
     * @param c camera instant
     */
    private Camera setCurrentFlashMode(Camera c) {
        // Reads the full parameter set, sets flash off and writes it back; returns the same camera
        // for chaining.
        Camera.Parameters params = c.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        c.setParameters(params);
        return c;
    }

    void switchCamera() {

        // Needs at least two cameras; otherwise the switch does nothing.
        if (numOfCameras > 1) {
            // The current camera, if one could be opened, is released before the other one is opened.
            if (cameraTextureView.getCamera() != null) {
                cameraTextureView.getCamera().stopPreview();
                cameraTextureView.getCamera().release();
            }

            if (isFacingBack) {
                currentCameraId = frontCameraId;
                cameraTextureView.setCamera(getCameraInstance(frontCameraId));
            } else {
                currentCameraId = backCameraId;
                cameraTextureView.setCamera(getCameraInstance(backCameraId));
            }
            // The flag flips after the other camera is opened, so the next recording uses the
            // matching orientation hint.
            isFacingBack = isFacingBack ? false : true;

        }

    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returning true consumes the release during a recording, so the button's click listener
        // does not also call stopCapturing.
        int action = event.getActionMasked();
        switch (action) {

            case MotionEvent.ACTION_UP:

                if (mMediaRecorder != null) {
                    long currentTime = System.currentTimeMillis();
                    long diff = currentTime - recordingStartTime;

                    // keep very short recordings running for a second before stopping
                    if (diff < 1000) {
                        // Example: released 400 ms after the start, the stop runs 1000 ms later,
                        // giving about 1.4 s of video.
                        handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pbRecordingProgress.stopProgress();
                                                    // onPause may have released the recorder in the meantime
                                                    if (mMediaRecorder != null) {
                                                        stopCapturing();
                                                    }
                                                }
                                            },
                                1000);
                    } else {
                        pbRecordingProgress.stopProgress();
                        stopCapturing();
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Starts a recording on long press only if none is running; returning true marks the press as
     * handled, so lifting the finger is not also taken as a tap.
     */
    View.OnLongClickListener recordHoldListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View arg0) {
            boolean returnFlag = false;
            if (mMediaRecorder == null) {
                if (prepareMediaRecorder()) {
                    recordVideo();
                    recordingStartTime = System.currentTimeMillis();
                } else {
                    Toast.makeText(context, "Error on recording video", Toast.LENGTH_SHORT).show();
                }
                returnFlag = true;
            } else {
                returnFlag = false;
            }
            return returnFlag;
        }
    };

    private static final int PLACE_SELECTION_REQUEST = 123;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return clears the captured moment; on cancel the discard and send
        // buttons stay shown.
        if (requestCode == PLACE_SELECTION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("fa", "ok");
                startPreview();
            }
        }
    }


}
