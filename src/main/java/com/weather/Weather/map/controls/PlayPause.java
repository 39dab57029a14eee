/*
 * Runs a toggle button that starts and stops the map animation and swaps its icon to match. The
 * isAnimating flag tracks the state and changes only inside Runnables posted to the button; clicks
 * read the flag to choose between play and pause. update shows or hides the button and its
 * controls row depending on whether the selected overlay layer supports animation.
 */
package com.weather.Weather.map.controls;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weather.Weather.map.MapInterface;
import com.weather.Weather.map.options.OverlayLayer;

public class PlayPause {
    private final ImageView button;
    private final Drawable play;
    private final Drawable pause;
    private final LinearLayout controls;
    /**
     * True after play has started the map animation, until pause stops it.
     */
    private boolean isAnimating = false;
    private final MapInterface map;

    public PlayPause(final MapInterface map, final ImageView button, final Drawable play,
            final Drawable pause, final LinearLayout controls) {
        this.map = map;
        this.button = button;
        this.play = play;
        this.pause = pause;
        this.controls = controls;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!isAnimating) {
                    play();
                }
                else {
                    pause();
                }
            }
        });
    }

    public void pause() {
        // The check and the change run on the view's thread. The isAnimating guard makes repeated
        // pauses do nothing, so stopAnimation is sent at most once per play.
        button.post(new Runnable() {
            @Override
            public void run() {
                if (isAnimating) {
                    isAnimating = false;
                    map.stopAnimation();
                    // Shows the play icon because the next click starts playback again.
                    button.setImageDrawable(play);
                }
            }
        });
    }

    public void play() {
        button.post(new Runnable() {
            @Override
            public void run() {
                if (!isAnimating) {
                    isAnimating = true;
                    map.startAnimation();
                    button.setImageDrawable(pause);
                }
            }
        });
    }

    public void update(final OverlayLayer layer) {
        button.post(new Runnable() {
            @Override
            public void run() {
                // When hidden, the views use GONE, so the controls row takes no layout space.
                if (layer.isAnimationAvailable()) {
                    button.setEnabled(true);
                    button.setVisibility(View.VISIBLE);
                    controls.setVisibility(View.VISIBLE);
                }
                else {
                    button.setEnabled(false);
                    button.setVisibility(View.GONE);
                    controls.setVisibility(View.GONE);
                }
            }
        });
    }
}
