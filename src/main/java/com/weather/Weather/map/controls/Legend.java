/*
 * Shows a legend image or hides it. Both changes are posted to the ImageView's thread, so any
 * thread may call them, and update makes the image visible again after a hide.
 */
package com.weather.Weather.map.controls;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class Legend {

    private final ImageView legend;

    public Legend(final ImageView legend) {
        this.legend = legend;
    }

    public void hide() {
        legend.post(new Runnable() {
            @Override
            public void run() {
                legend.setVisibility(View.GONE);
            }
        });
    }

    public void update(final Drawable bitmap) {
        legend.post(new Runnable() {
            @Override
            public void run() {
                legend.setImageDrawable(bitmap);
                legend.setVisibility(View.VISIBLE);
            }
        });
    }
}
