package com.weather.Weather;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Activity.showDialog as the platform does it: the dialog is created once (onCreateDialog, then
 * its own onCreate, which builds its views) and prepared (onPrepareDialog) at every showing.
 * Robolectric's ShadowActivity prepares it once, before its views exist. Registered in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
