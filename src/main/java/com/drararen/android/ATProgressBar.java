/*
 * A custom View that draws a translucent white track with an opaque white fill over it, the fill's
 * width in proportion to progress. startProgress records a start time and posts progressUpdater on
 * the Handler of the thread that built the view. Each run recomputes progress from elapsed uptime,
 * redraws, and posts itself again every 30 ms until the bar is full, then calls the listener once.
 * stopProgress and resetProgress cancel the pending run, and resetProgress also empties the bar.
 */
package com.drararen.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar that fills from left to right over a fixed time once started, and tells its
 * listener when it is full.
 */
public class ATProgressBar extends View {

    /** Time the bar takes to fill, in milliseconds. */
    private static final long FILL_DURATION = 10000;
    /** Time between two redraws while filling. */
    private static final long FRAME_DELAY = 30;

    private Paint trackPaint = new Paint();
    private Paint fillPaint = new Paint();
    private Handler handler = new Handler();
    /**
     * Optional; when it is null, completion passes silently.
     */
    private OnProgressCompletionListener completionListener;
    /** Filled fraction, 0 to 1. */
    private float progress = 0;
    /**
     * Uptime at the last startProgress; progress is measured from this moment.
     */
    private long startTime;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Derived from elapsed time rather than from a count of frames, so late callbacks do
            // not slow the bar: after 2500 ms progress is 0.25 however many frames ran. Clamped at
            // 1.
            progress = Math.min(1f, (float) (SystemClock.uptimeMillis() - startTime) / FILL_DURATION);
            invalidate();
            // Rescheduling stops once the bar is full, so the listener fires once for each start.
            if (progress < 1f) {
                handler.postDelayed(this, FRAME_DELAY);
            } else if (completionListener != null) {
                completionListener.progressCompleted();
            }
        }
    };

    public ATProgressBar(Context context) {
        this(context, null);
    }

    public ATProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ATProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Alpha 90 of 255 lets the background show through the unfilled part.
        trackPaint.setColor(Color.argb(90, 255, 255, 255));
        fillPaint.setColor(Color.WHITE);
    }

    public void setOnProgressCompletionListener(OnProgressCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Starts filling from empty.
     */
    public void startProgress() {
        // Cancels any pending run, so a restart never leaves two updaters looping.
        handler.removeCallbacks(progressUpdater);
        progress = 0;
        startTime = SystemClock.uptimeMillis();
        handler.post(progressUpdater);
    }

    /**
     * Stops filling and keeps the bar as far as it got.
     */
    public void stopProgress() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Stops filling and empties the bar.
     */
    public void resetProgress() {
        handler.removeCallbacks(progressUpdater);
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // The fill is drawn over the track; a view 400 px wide at progress 0.25 fills 100 px.
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), fillPaint);
    }

    public interface OnProgressCompletionListener {
        void progressCompleted();
    }
}
