/*
 * A sub-level chicklet bar nested under a parent ChickletButton. isSubNav returns true so that
 * trigger also marks the parent, and selecting a button deselects the previous one with no
 * scrolling and no same-button check.
 */
package com.weather.Weather.Chicklets;

import android.content.Context;
import android.util.AttributeSet;

public class ChickletSubNavBar extends ChickletNavBarFrame {

	public ChickletSubNavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(isInEditMode());
	}
	
    @Override
	public boolean isSubNav() {
		return true;
	}

	/**
	 * This method should be called to set the current selected ChickletButton
	 * @param currentChickletButton
	 */
	@Override
	public void setCurrentChickletButton(ChickletButton currentChickletButton) {
		if(mCurrentChickletButton != null) {
			mCurrentChickletButton.setCurrent(false);
		}
		currentChickletButton.setCurrent(true);
		mCurrentChickletButton = currentChickletButton;
	}

}
