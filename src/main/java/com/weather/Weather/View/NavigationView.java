/*
 * Shows a row of dot buttons, one per location, and tracks which dot is marked current. setCount
 * rebuilds the dots, and setCurrent moves the selected state from the old index to the new one.
 * moveToCurrent clears every dot and asks the ControllerImpl singleton to switch to the given
 * location; processNavKey calls it for left and right D-pad keys while staying within the row.
 */
package com.weather.Weather.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;

public class NavigationView extends LinearLayout {
    private int mCount;
    private int mCurrent;

    public NavigationView(Context context) {
	super(context);
    }
    
    public NavigationView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public void moveToCurrent(int selectedIndex){
	for (int ii = 0; ii < getChildCount(); ii++){
	    getChildAt(ii).setSelected(false);
	}
	
	ControllerImpl.getInstance().setLoc(selectedIndex);
    }
    
    public void processNavKey(int keyup){
	switch (keyup) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		    if (mCurrent < getChildCount() - 1){
			moveToCurrent(mCurrent + 1);
		    }
		    
		break;
		    
		case KeyEvent.KEYCODE_DPAD_LEFT:
		    if (mCurrent > 0){
			moveToCurrent(mCurrent - 1);
		    }
		break;
	}
    }
    
    public void setBaseFocus(){
	// When mCurrent has no child, as after setCount shrank the row, focus falls back to moving to
	// the first location.
	if (getChildAt(mCurrent) != null){
	    getChildAt(mCurrent).requestFocus();
	}
	else{
	    Log.e("NavigationView", "Can't set base focus!!! mCurrent:" + mCurrent + " current children count:" + 
		    							       getChildCount());
	    if (getChildCount() > 0){
		Log.e("NavigationView", "Going to first location");
		moveToCurrent(0);
	    }
	    
	    Log.e("NavigationView", "No Current Children");
	}
    }
    
    public void setCount(int count, Context c) {
	removeAllViews();
	mCount = count;
	
	float buttonWidth = getResources().getDimension(R.dimen.dotButton_width); 	// Returns value in pixels
	
	for (int ii = 0; ii < count; ii++) {
	    DotButton vv = new DotButton(c, ii);
	    vv.setParent(this);
	    
	    vv.setImageResource(R.drawable.dot);
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)buttonWidth, 
								    LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    layoutParams.weight = 1;
	    addView(vv, layoutParams);
	    
	}
    }

    public void setCurrent(int idx) {
    	// Ignored while no dots exist or for a negative index; an index past the last dot still
    	// becomes mCurrent, but getChildAt returns null, so no dot is highlighted.
    	if (mCount < 1 || idx < 0){
    	    return;
    	}
    	
    	DotButton lastCurrent = (DotButton) getChildAt(mCurrent);
    	if (lastCurrent != null) {
    	    lastCurrent.setSelected(false);
    	}
    	
    	mCurrent = idx;
    	DotButton newCurrent = (DotButton) getChildAt(mCurrent);
    	
    	if (newCurrent != null) {
    	    newCurrent.setSelected(true);
    	}
    }

}
