/*
 * Wraps the dropdown's show and dismiss calls in try/catch, so any Exception they throw is logged
 * with its stack trace instead of reaching the caller.
 */
package com.weather.Weather.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AutoCompleteTextView;

/**
 * <p> AutoCompleteTextView that does not crash the app if something unexpected happens when showing the dropdown menu.
 * </p>
 * 
 * 
 */
public class SafeAutoCompleteTextView extends AutoCompleteTextView {

    private static final String TAG = "SafeAutoCompleteTextView";

    public SafeAutoCompleteTextView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public void dismissDropDown() {
        try {
            super.dismissDropDown();
        } catch (Exception e) {
            // The exception is swallowed, so callers get no signal that dismissing failed.
            Log.e(TAG, "error dismissing " + "dropdown");
            e.printStackTrace();
        }
    }

    @Override
    public void showDropDown() {
        try {
            super.showDropDown();
        } catch (Exception e) {
            // The exception is swallowed here too; the caller continues as if the dropdown had
            // shown.
            Log.e(TAG, "error showing dropdown");
            e.printStackTrace();
        }
    }
}
