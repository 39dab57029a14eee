/*
 * Shows the timestamp text of the current animation frame, and hides the label when the chosen
 * overlay layer has no animation. Both updates are posted to the TextView so they run on its
 * thread.
 */
package com.weather.Weather.map.controls;

import android.view.View;
import android.widget.TextView;

import com.weather.Weather.map.options.OverlayLayer;

public class TimeStamp {

    private final TextView text;

    public TimeStamp(final TextView text) {
        this.text = text;
    }

    public void setFrame(final String latestTimeStamp) {
        text.post(new Runnable() {
            @Override
            public void run() {
                // The text is set even while the label is hidden, so it is already current when
                // update shows the label again.
                text.setText(latestTimeStamp);
            }
        });
    }

    public void update(final OverlayLayer layer) {
        text.post(new Runnable() {
            @Override
            public void run() {
                if (layer.isAnimationAvailable()) {
                    text.setEnabled(true);
                    text.setVisibility(View.VISIBLE);
                } else {
                    text.setEnabled(false);
                    text.setVisibility(View.GONE);
                }
            }
        });
    }
}
