package com.weather.Weather.activity;

import android.content.Context;
import android.media.AudioManager;

//Combine audio focus code into a single class so that it can be removed easily.

public class twcVideoPlayerAudioEventListenerWrapper {
    /**
     * A single listener instance, so abandonAudioFocus releases the same listener that
     * requestAudioFocus registered.
     */
    static private Object mInstance;
    
    // Invoke constructor for twcVideoPlayerAudioEventListener at startup so the exception, if one is
    // generated at startup, does not occur at other times when calls made by twcVideoPlayerAudioEventListenerWrapper
    // methods are made and so it is easier to track down later.
    // The static constructor will throw an exception early in the startup (before identifying itself in
    // the logcat) when the android.media.AudioManager$OnAudioFocusChangeListener class is not available.
    // That exception will indicate a problem.
    static {
        try {
            // Wrapping in RuntimeException makes class initialization fail, which the caller's
            // catch of Throwable turns into mAudioEventListenerAvailable = false.
            mInstance = new twcVideoPlayerAudioEventListener();
        } catch (Exception exc) {
            // Viewing this exception thrown during startup will indicate the problem occurs within the
            // static constructor for the twcVideoPlayerAudioEventListener class.
            throw new RuntimeException(exc);
      	}
    }
        
    /**
     * Intentionally empty; calling it only forces this class, and its static initializer, to load.
     */
    public static void checkAvailable() {
    }
       
    public static void abandonAudioFocus(Context context) {
        try {
            ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).
            	abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)mInstance);
        } catch (Exception exc) {
            // Rethrown unchecked so callers can handle failures with a plain catch of Exception.
            throw new RuntimeException(exc);
        }
    }
    
    /**
     * Called with AUDIOFOCUS_GAIN_TRANSIENT to pause other audio while the video plays; released
     * again in twcVideoPlayer.onDestroy.
     */
    public static void requestAudioFocus(Context context, int streamType, int durationHint) {
        try {
            ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).
            	requestAudioFocus((AudioManager.OnAudioFocusChangeListener)mInstance, streamType, durationHint);
    	} catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }
}
