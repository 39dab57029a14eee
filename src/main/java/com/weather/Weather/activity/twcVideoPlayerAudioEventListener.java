/*
 * Focus-change listener that the wrapper instantiates once and passes to AudioManager; it only
 * logs each change code.
 */
package com.weather.Weather.activity;

import android.media.AudioManager;
import android.util.Log;

public class twcVideoPlayerAudioEventListener implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "twcVideoPlayerAudioEventListener";
    
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "onAudioFocusChange: focusChange=" + focusChange);
    }

}
