package com.weather.Weather.View;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weather.Weather.R;

/**
 * Settings row that shows the Georgia film logo; Settings opens the link when it is tapped.
 */
public class GAFilmPreference extends Preference {

    public GAFilmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        ImageView logo = new ImageView(getContext());
        logo.setImageResource(R.drawable.gafilmlogo);
        logo.setContentDescription(getContext().getString(R.string.gafilm));
        return logo;
    }
}
