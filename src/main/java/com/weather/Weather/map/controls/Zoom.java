/*
 * Wires the zoom-in and zoom-out buttons to the map and tracks whether they are shown. Visibility
 * is applied to each child button rather than to the ZoomControls container. The isVisible flag
 * changes only inside posted Runnables.
 */
package com.weather.Weather.map.controls;

import android.view.View;
import android.widget.ZoomControls;

import com.weather.Weather.map.MapInterface;

public class Zoom {

    private final ZoomControls zoomControls;
    /**
     * While this is false, clicks do nothing, so hidden buttons cannot zoom the map.
     */
    private boolean isVisible = false;

    public Zoom(final MapInterface map, final ZoomControls zoomControls) {
        this.zoomControls = zoomControls;
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (isVisible) {
                    // Each click calls show, which does nothing when the buttons are already
                    // visible.
                    show();
                    map.zoomIn();
                }
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (isVisible) {
                    show();
                    map.zoomOut();
                }
            }
        });
    }

    public void hide() {
        zoomControls.post(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    // setVisible posts a further Runnable, so the children change one message
                    // after isVisible does. INVISIBLE keeps the buttons' layout space.
                    setVisible(View.INVISIBLE);
                    isVisible = false;
                }
            }
        });
    }

    /**
     * Sets the visibility of every child instead of the container's; with no children nothing
     * changes.
     */
    public void setVisible(final int visibility) {
        zoomControls.post(new Runnable() {
            @Override
            public void run() {
                final int childCount = zoomControls.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    zoomControls.getChildAt(i).setVisibility(visibility);
                }
            }
        });
    }

    public void show() {
        zoomControls.post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible) {
                    setVisible(View.VISIBLE);
                    isVisible = true;
                }
            }
        });
    }

}
