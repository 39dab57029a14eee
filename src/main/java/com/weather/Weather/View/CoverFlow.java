/*
 * Scales each child about its centre by the factor ImageAdapter.getScale gives for the child's
 * offset from the selected item, and hands the gallery's new size to ImageAdapter on each size
 * change.
 */
package com.weather.Weather.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Gallery of iWitness thumbnails: items are sized from the gallery's height and shrink with
 * their distance from the selected one, as the ImageAdapter's scale gives.
 */
public class CoverFlow extends Gallery {

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the Gallery never calls getChildStaticTransformation, so no child would be
        // scaled.
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        SpinnerAdapter adapter = getAdapter();
        int position = getPositionForView(child);
        // Returning false draws the child unscaled, for any other adapter or a child not bound to
        // a position.
        if (!(adapter instanceof ImageAdapter) || position == INVALID_POSITION) {
            return false;
        }
        // Selected item 5 and a child at 3 give offset -2 and getScale(false, -2); only the
        // selected child passes true.
        int offset = position - getSelectedItemPosition();
        float scale = ((ImageAdapter) adapter).getScale(offset == 0, offset);
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        t.getMatrix().setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ImageAdapter.setViewSize(w, h);
    }
}
