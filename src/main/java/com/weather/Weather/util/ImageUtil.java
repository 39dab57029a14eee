package com.weather.Weather.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.weather.Weather.activity.ControllerImpl;

/**
 * Helper class for image processing related misc
 * 
 */
public final class ImageUtil {
    public static final String TAG = "ImageUtil";
    
    public static enum AnchorType {
        CROP_ANCHOR_TOP_LEFT, CROP_ANCHOR_TOP_CENTER, CROP_ANCHOR_TOP_RIGHT, CROP_ANCHOR_CENTER_LEFT, 
        CROP_ANCHOR_CENTER_CENTER, CROP_ANCHOR_CENTER_RIGHT, CROP_ANCHOR_BOTTOM_LEFT, 
        CROP_ANCHOR_BOTTOM_CENTER, CROP_ANCHOR_BOTTOM_RIGHT
    }
    
    private ImageUtil() {
        // utility class, no instance needed
    }
    
    /**
     * crops a supplied bitmap based on the static params
     * @param original - the original image
     * @param anchorType - what type of alignment to use
     * @param viewWidth - how large the final bitmap will be
     * @param viewHeight - how large the final bitmap will be
     * @return a new Bitmap with the supplied parameters, made from the original image
     */
    public static Bitmap crop(final Bitmap original, final AnchorType anchorType, 
            final int viewWidth, final int viewHeight) {
        // width and height start as the requested view size and are clamped to the source bounds
        // below.
        int xLoc = 0;
        int yLoc = 0;
        int width = viewWidth;
        int height = viewHeight;
        
        int sourceWidth = original.getWidth();
        int sourceHeight = original.getHeight();
        
        Bitmap retval = original;
        
        // if the view is larger than the bitmap, scale the bitmap up so it covers the view
        if (viewWidth > sourceWidth || viewHeight > sourceHeight) {
            float fWidth = (float)sourceWidth/viewWidth;
            float fHeight = (float)sourceHeight/viewHeight;
            
            // Dividing by the smaller ratio makes both sides at least the view size. Example:
            // source 400x800, view 800x600 gives fW 0.5, fH 1.33 and fMax 0.5, so the result is
            // 800x1600. The (int) cast can leave a side one pixel short, which the clamps below
            // absorb.
            float fMax = Math.min(fWidth, fHeight);
            sourceWidth = (int) (sourceWidth / fMax);
            sourceHeight = (int) (sourceHeight / fMax);
            
            retval = Bitmap.createScaledBitmap(original, sourceWidth, sourceHeight, true);
            StringBuilder builder = new StringBuilder();
            builder.append("scaling: fW:").append(fWidth).append(", fH:").append(fHeight);
            builder.append("; original sW:").append(original.getWidth()).append(", osH:").append(original.getHeight());
            builder.append("; new sW:").append(sourceWidth).append(", nsH:").append(sourceHeight);
            builder.append("; vW: ").append(viewWidth).append(", vH:").append(viewHeight);
            Log.i(TAG, builder.toString());
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        // ControllerImpl.getCurrentContext() must be an Activity, or this cast throws
        // ClassCastException.
        final Display display = ((Activity)ControllerImpl.getCurrentContext()).getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // check x location and bitmap size
        switch (anchorType) {
        default:
        case CROP_ANCHOR_TOP_LEFT:
        case CROP_ANCHOR_CENTER_LEFT:
        case CROP_ANCHOR_BOTTOM_LEFT:
            xLoc = 0;
            break;
        case CROP_ANCHOR_TOP_CENTER:
        case CROP_ANCHOR_CENTER_CENTER:
        case CROP_ANCHOR_BOTTOM_CENTER:
            // Example: sourceWidth 1600, width 800 gives xLoc 400 for centre and 800 for right.
            xLoc = (sourceWidth - width) / 2;
            break;
        case CROP_ANCHOR_TOP_RIGHT:
        case CROP_ANCHOR_CENTER_RIGHT:
        case CROP_ANCHOR_BOTTOM_RIGHT:
            xLoc = sourceWidth - width;
            break;
        }
        // check y location and bitmap size
        switch (anchorType) {
        default:
        case CROP_ANCHOR_TOP_LEFT:
        case CROP_ANCHOR_TOP_CENTER:
        case CROP_ANCHOR_TOP_RIGHT:
            yLoc = 0;
            break;
        case CROP_ANCHOR_CENTER_LEFT:
        case CROP_ANCHOR_CENTER_CENTER:
        case CROP_ANCHOR_CENTER_RIGHT:
            yLoc = (sourceHeight - height) / 2;
            break;
        case CROP_ANCHOR_BOTTOM_LEFT:
        case CROP_ANCHOR_BOTTOM_CENTER:
        case CROP_ANCHOR_BOTTOM_RIGHT:
            yLoc = sourceHeight - height;
            break;
        }
        // check bitmap width and location
        if (width > sourceWidth) {
            width = sourceWidth;
        }
        if (height > sourceHeight) {
            height = sourceHeight;
        }
        if (xLoc < 0) {
            xLoc = 0;
        }
        if (yLoc < 0) {
            yLoc = 0;
        }
        
        Bitmap cropped = Bitmap.createBitmap(retval, xLoc, yLoc, width, height);
        // Only the scaled intermediate is recycled; the caller's bitmap is left untouched.
        if (retval != original) {
            retval.recycle();
        }
        return cropped;
    }
}
