/*
 * Polls the playback position every 500 ms from a posted Runnable, starting when start is called,
 * and calls the listener the first time the position reaches half the duration; polling ends
 * there, or on stopPlayback or detach.
 */
package com.weather.Weather.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells its listener once per playback when half of the video has played.
 */
public class VideoViewWithMidpoint extends VideoView {
    private static final int CHECK_INTERVAL_MS = 500;

    public interface OnMidpointListener {
        void onMidpoint();
    }

    private OnMidpointListener mListener;
    private boolean mMidpointReached = false;
    private final Runnable mCheck = new Runnable() {
        public void run() {
            checkMidpoint();
        }
    };

    public VideoViewWithMidpoint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void checkMidpoint() {
        int duration = getDuration();
        // Integer halving: a 9001 ms video fires at 4500 ms. A duration of 0 or less, before it is
        // known, keeps polling instead of firing at once.
        if (duration > 0 && getCurrentPosition() >= duration / 2) {
            mMidpointReached = true;
            if (mListener != null) {
                mListener.onMidpoint();
            }
        } else {
            postDelayed(mCheck, CHECK_INTERVAL_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mCheck);
        super.onDetachedFromWindow();
    }

    public void setMidPointListener(OnMidpointListener listener) {
        mListener = listener;
    }

    /**
     * A start before the midpoint (a new playback) watches for it again.
     */
    @Override
    public void start() {
        super.start();
        int duration = getDuration();
        // Resuming past the midpoint keeps the flag, so the listener is not called twice for one
        // playback.
        if (duration <= 0 || getCurrentPosition() < duration / 2) {
            mMidpointReached = false;
        }
        // Removed before posting so repeated starts never run two polling chains.
        removeCallbacks(mCheck);
        if (!mMidpointReached) {
            post(mCheck);
        }
    }

    @Override
    public void stopPlayback() {
        removeCallbacks(mCheck);
        super.stopPlayback();
    }
}
