package com.weather.Weather.View;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * One location dot of a NavigationView. A tap moves to the location at its index.
 */
public class DotButton extends ImageView implements View.OnClickListener {
    private final int mIndex;
    private NavigationView mParent;

    public DotButton(Context context, int index) {
        super(context);
        mIndex = index;
        setClickable(true);
        setOnClickListener(this);
    }

    public void onClick(View v) {
        if (mParent != null) {
            mParent.moveToCurrent(mIndex);
        }
    }

    public void setParent(NavigationView parent) {
        mParent = parent;
    }
}
