package com.weather.Weather.activity;

/**
 * A wrapper that fails to load if MediaStore.Video.Thumbnails is not available on the device.
 */
public class ThumbnailWrapper {
    static {
        try {
            // A nested class needs its binary name with "$" separators for Class.forName.
            Class.forName("android.provider.MediaStore$Video$Thumbnails");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Call this to force the class to load; its static initializer throws if
     * Thumbnails is not available.
     */
    public static void checkAvailable() {
    }
}
