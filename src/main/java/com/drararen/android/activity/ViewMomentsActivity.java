/*
 * Plays a list of shared moments full screen one after another, newest first, and finishes the
 * activity after the last one. Images stay up for one run of the progress bar once they have
 * loaded, while videos play from local cached files until they end. Tapping the image or the video
 * skips ahead, and tapping the creator image opens that user's profile. Video downloads start
 * before anything is shown, and each finished download task bumps a counter. The task that brings
 * the counter level with the number of downloads started shows the first moment.
 */
package com.drararen.android.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.model.Poondi;
import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.TrendingCity;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.ATProgressBar;
import com.drararen.android.R;
import com.drararen.android.utils.Configs;
import com.drararen.android.utils.ImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewMomentsActivity extends FragmentActivity{
    private static String TAG = "ViewMomentsActivity";

    ImageView ivMomentImage;
    List<SharedMoment> momentList;
    /**
     * -1 means no moment is shown yet; moveToNextMoment increments before reading the list, so its
     * first call shows index 0.
     */
    int currentMomentIndex = -1;
    TextView tvCityName;
    TextView tvPlaceName;
    TextView tvUploadTime;
    SharedMoment currentSharedMoment;
    ImageView ivCreatorImage;
    ATProgressBar pbTimeSpent;
    ScalableVideoView vvMomentVideo;
    /**
     * Set true in loadVideo before the player is even prepared, so moveToNextMoment and onPause
     * stop the view whenever a video moment is on screen.
     */
    boolean isVideoPlaying = false;
    FrameLayout viewVideoContainer;
    View viewCreatorImage;
    /**
     * Playback waits until every download started here has finished, whether or not it succeeded.
     */
    int totalVideo = 0, completedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //To disable the phone lock while app is open
        setContentView(R.layout.activity_view_moments);
        // initData must run before initViews, because downloadVideos and moveToNextMoment read
        // momentList; listeners are attached only after the first moment may already be showing.
        initData();
        initControllers();
        initViews();
        initListeners();
    }

    private void initData() {
        isVideoPlaying = false;
        currentMomentIndex = -1;
        TrendingCity city = (TrendingCity)getIntent().getSerializableExtra("city");
        if (city != null) {
            momentList = city.getMomentList();
        }

        // Assigned after the "city" list, so when both extras are present the "poondi" list wins.
        Poondi poondi = (Poondi)getIntent().getSerializableExtra("poondi");
        if (poondi != null) {
            momentList = poondi.getMomentList();
        }

        sortMomentsList();

    }

    private void sortMomentsList() {
        if (momentList != null) {
            Collections.sort(momentList, new Comparator<SharedMoment>() {
                public int compare(SharedMoment sm1, SharedMoment sm2) {
                    // The arguments are swapped so later creation dates sort first; the list
                    // returned by getMomentList is sorted in place.
                    return sm2.getCreationDate().compareTo(sm1.getCreationDate());
                }
            });
        }

    }

    private void initControllers() {
    }

    private void initViews() {
        tvCityName = (TextView)findViewById(R.id.tv_city_name);
        tvPlaceName = (TextView)findViewById(R.id.tv_place_name);
        tvUploadTime = (TextView)findViewById(R.id.tv_upload_time);
        ivMomentImage = (ImageView)findViewById(R.id.iv_uploaded_moment);
        ivCreatorImage = (ImageView)findViewById(R.id.iv_creator_image);
        pbTimeSpent = (ATProgressBar)findViewById(R.id.pb_time_spent);
        viewVideoContainer = (FrameLayout)findViewById(R.id.view_video_container);
        viewCreatorImage = findViewById(R.id.view_creator_image);
        // downloadVideos must run before the check so totalVideo counts pending downloads; with
        // none, both counters are 0 and the first moment shows at once, otherwise the last
        // download's onPostExecute shows it.
        downloadVideos();
        if (areMomentsViewable()) {
            moveToNextMoment();
        }
    }

    private void downloadVideos() {
        File videoFile;
        try {
            // Download the videos that are not cached yet
            for (SharedMoment moment : momentList) {
                // Only a media type of exactly "video" is downloaded, while initCurrentMoment
                // sends every type except "image" to loadVideo, which reads the local file.
                if (moment.getMediaType().equals("video")) {
                    videoFile = Configs.getMomentVideoFile(this, moment.getContentUrl());
                    if (!videoFile.exists()) {
                        totalVideo++;
                        // The empty file exists at once, so exists() above treats this URL as
                        // cached from now on, unless its download fails.
                        videoFile.createNewFile();
                        new FileDownloader().execute(moment.getContentUrl(), videoFile.getAbsolutePath());
                    }

                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean areMomentsViewable() {
        return (totalVideo == completedCount);
    }

    private void initListeners() {
        ivMomentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbTimeSpent.resetProgress();
                moveToNextMoment();
            }
        });

        viewVideoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToNextMoment();
            }
        });

        ivCreatorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user_id = currentSharedMoment.getCreatorId();
                // parseInt needs the creator id to be a decimal integer string, otherwise it
                // throws NumberFormatException.
                int userId = Integer.parseInt(user_id);
                openProfile(userId);
            }
        });

       // Acts as the image timer: startProgress is only called after an image loads, so this
       // advances past images, while videos advance through their completion listener.
       pbTimeSpent.setOnProgressCompletionListener(new ATProgressBar.OnProgressCompletionListener() {
           @Override
           public void progressCompleted() {
               moveToNextMoment();
           }
       });
    }

    private void moveToNextMoment() {
        // While downloads are still pending, taps and timer calls do nothing.
        if (areMomentsViewable()) {
            pbTimeSpent.resetProgress();
            pbTimeSpent.stopProgress();
            if (isVideoPlaying) {
                vvMomentVideo.stop();
                isVideoPlaying = false;
            }

            // If this is the last moment, stop it.
            if (currentMomentIndex == momentList.size() - 1) {
                finish();
            } else {
                currentMomentIndex++;
                currentSharedMoment = momentList.get(currentMomentIndex);
                initCurrentMoment();
            }
        }
    }

    private void openProfile(int userId) {
        Intent intent = new Intent(ViewMomentsActivity.this, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    private void initCurrentMoment() {
        if (currentSharedMoment != null) {
            setMomentInfo();
            if (currentSharedMoment.getMediaType().equals("image")) {
                loadImage();
            } else {
                loadVideo();
            }
        } else {
            Log.e(TAG, "current moment is null");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isVideoPlaying) {
            vvMomentVideo.stop();
            isVideoPlaying = false;
        }
    }

    private void setMomentInfo() {
        tvCityName.setText(currentSharedMoment.getCityName());
        tvPlaceName.setText(currentSharedMoment.getPlaceName());
        tvUploadTime.setText(Utils.getTimeSpan(currentSharedMoment.getCreationDate()));
        if (viewCreatorImage.getVisibility() != View.VISIBLE) {
            viewCreatorImage.setVisibility(View.VISIBLE);
        }
        ImageLoader.LoadImage(this, ivCreatorImage, currentSharedMoment.getCreatorImageUrl(), R.drawable.default_user);
    }

    private void loadImage() {
        pbTimeSpent.setVisibility(View.VISIBLE);
        ivMomentImage.setVisibility(View.VISIBLE);
        viewVideoContainer.setVisibility(View.GONE);
        // The timer starts only in onSuccess; if the image fails to load it never starts, so the
        // moment stays until tapped.
        Picasso.with(this).load(currentSharedMoment.getContentUrl()).into(ivMomentImage, new Callback() {
            @Override
            public void onSuccess() {
                pbTimeSpent.startProgress();
            }

            @Override
            public void onError() {

            }
        });
    }

    private void loadVideo() {
        ivMomentImage.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the progress bar's layout space while a video plays.
        pbTimeSpent.setVisibility(View.INVISIBLE);
        viewVideoContainer.setVisibility(View.VISIBLE);
        File videoFile;
        try {
            // A new ScalableVideoView replaces the previous one for each video moment, so the
            // container holds at most one player.
            if (viewVideoContainer.getChildCount() > 0) {
                viewVideoContainer.removeAllViews();
            }
            isVideoPlaying = true;
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            vvMomentVideo = new ScalableVideoView(this);
            viewVideoContainer.addView(vvMomentVideo, params);
            videoFile = Configs.getMomentVideoFile(this, currentSharedMoment.getContentUrl());
            // The path comes from the same Configs.getMomentVideoFile call used in downloadVideos,
            // so a URL maps to the file that was downloaded for it.
            vvMomentVideo.setDataSource(videoFile.getAbsolutePath());
            vvMomentVideo.setScalableType(ScalableType.CENTER_CROP);
            vvMomentVideo.prepareAsync(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The media type is checked again once preparation finishes, before playback
                    // starts.
                    if (currentSharedMoment.getMediaType().equals("video")) {
                        vvMomentVideo.start();
                        vvMomentVideo.setVisibility(View.VISIBLE);
                    }
                }
            });

        } catch (IOException ioe) {
            ioe.printStackTrace();
            // A video that can't be read is skipped.
            isVideoPlaying = false;
            moveToNextMoment();
        }

        // Playback ending is what moves past a video moment; isVideoPlaying is cleared first so
        // moveToNextMoment does not stop a player that has already finished.
        vvMomentVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isVideoPlaying = false;
                moveToNextMoment();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the shared Utils.screenFlag after the default back handling has run.
        Utils.screenFlag = true;
    }

    /**
     * Downloads one URL (params[0]) to one file path (params[1]) on a background thread, returning
     * null on success or an error description, which onPostExecute does not read.
     */
    class FileDownloader extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            int count;
            HttpURLConnection connection = null;
            String fileUrl = params[0];
            URL url;
            InputStream input = null;
            OutputStream output = null;
            try {
                url = new URL(fileUrl);
                String filePath = params[1];

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Deletes the placeholder created in downloadVideos so that exists() is false
                    // on a later visit and the download is tried again.
                    new File(filePath).delete();
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(filePath);

                // Copies in 4096-byte chunks; for example 2048 bytes read of a reported 8192
                // publishes 2048 * 100 / 8192 = 25, and total is a long so that total * 100 cannot
                // overflow on large files.
                byte data[] = new byte[4096];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    // allow canceling the task
                    if (isCancelled()) {
                        input.close();
                        // A cancelled task returns null.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

            } catch (Exception e) {
                // Only a complete download is kept, so a later visit tries again.
                new File(params[1]).delete();
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException closeError) {
                    // A return inside finally replaces whatever the try or catch returned, so a
                    // close failure's message becomes the task result.
                    return closeError.toString();
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A failed download counts as finished too, so the other moments still play.
            // Must run on the UI thread; onPostExecute does, so the counter and
            // moveToNextMoment need no locking.
            completedCount++;
            // For example, with totalVideo at 3, the third task to finish brings completedCount to
            // 3 and shows the first moment; the earlier two only count.
            if(areMomentsViewable()){
                moveToNextMoment();
            }
        }
    }
}
