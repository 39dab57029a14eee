/*
 * Each measure pass compares the height offered by the parent with the screen height minus the
 * visible frame's top inset, and tells an optional listener whether the gap exceeds 128 pixels,
 * which counts as a soft keyboard being shown.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.RelativeLayout;

/**
 * Helper class for virtual keyboard detection
 */
public class KeyBoardDetector extends RelativeLayout {
	
	public KeyBoardDetector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
	    // The view must be inflated with an Activity context, or this cast fails.
	    final Activity activity = (Activity)getContext();
	    Rect rect= new Rect();
	    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	    int StatusBarHeight= rect.top;
	    int screenHeight= activity.getWindowManager().getDefaultDisplay().getHeight();
	    // For example, 800 screen minus 25 top gives 775; an offered 400 leaves 375, so shown is
	    // true.
	    int diff= (screenHeight-StatusBarHeight)-proposedheight;

	    if (listener != null) {
	        //-- check if the keyboard is being shown
	        listener.onSoftKeyboardShown(diff > 128); // assume all soft keyboards are taller than 128 pixels
	    }
	    // Normal measuring always follows the listener call.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public interface Listener {
	        public void onSoftKeyboardShown(boolean isShowing);
	}


	private Listener listener;
	public void setListener(Listener listener) {
	        this.listener = listener;
	}
	
}
