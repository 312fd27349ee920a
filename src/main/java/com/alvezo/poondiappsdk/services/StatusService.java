/*
 * A Runnable on a main-thread Handler reschedules itself. onCreate runs it once at once, and each
 * run calls makeMeActive on the StatusController, then posts itself again ACTIVE_INTERVAL later.
 * onDestroy removes the pending post, which ends the loop. Results only go to the log.
 */
package com.alvezo.poondiappsdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alvezo.poondiappsdk.controller.StatusController;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;

/**
 * Tells the backend that I'm active, right away and then every ACTIVE_INTERVAL while it runs.
 * MessageActivity starts it in onPause and stops it in onResume.
 */
public class StatusService extends Service implements ServiceListener {

    private static final String TAG = StatusService.class.getSimpleName();

    /**
     * 30 * 1000 = 30000 milliseconds, the delay postDelayed takes, so 30 seconds pass between
     * calls.
     */
    public static final long ACTIVE_INTERVAL = 30 * 1000;

    private Handler handler;

    private StatusController statusController;

    private final Runnable makeMeActiveRunnable = new Runnable() {
        @Override
        public void run() {
            statusController.makeMeActive();
            handler.postDelayed(this, ACTIVE_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        statusController = new StatusController(this, this);
        // handler and statusController must both exist before this first run, since the Runnable
        // uses both.
        makeMeActiveRunnable.run();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes only the queued next run; a makeMeActive call already made is not undone.
        handler.removeCallbacks(makeMeActiveRunnable);
        super.onDestroy();
    }

    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {
        Log.d(TAG, task.getTask() + " " + status + ": " + message);
    }
}
