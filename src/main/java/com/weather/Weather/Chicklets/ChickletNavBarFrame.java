package com.weather.Weather.Chicklets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.weather.Weather.R;

/**
 * Shared base for top-level and sub nav bars. It holds the current button, the content holder and,
 * for sub bars, the parent button.
 */
public abstract class ChickletNavBarFrame extends LinearLayout {

	public static final String TAG = "TWC ChickletNavBarFrame";
	public String aalabel;
	protected ContentHolder mContentHolder;
	public ChickletButton mCurrentChickletButton; //The current selected chickletButton
	private ChickletButton mParent;
	private ContentHolder mTempContentHolder = null;
	private int mContentViewId;

	public ChickletNavBarFrame(Context context) {
		super(context);
	}
	
	public ChickletNavBarFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(isInEditMode()) 
			return;
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ChickletNavBar);
		// Index 0 of the styleable names the content holder view. It is resolved from the root on
		// each attach.
		mContentViewId = a.getResourceId(0, -1);
		if(mContentViewId < 0) Log.e("Chicklet NavBar", "No switcher specified");
		a.recycle();
	}
	public Activity getActivity() {
		return (Activity)getContext();
	}

	/**
	 * Helper routine for getting chickletButton by index value
	 * @param index value corresponding to index of chickletButton
	 * @return a chickletButton at index
	 */
	public ChickletButton getChickletAtIndex(int index) 
	{
		// Every child is assumed to be a ChickletButton. An out-of-range index returns null.
		return((ChickletButton) getChildAt(index));
	}

	public abstract boolean isSubNav();

	/**
	 * Returns the current chicklet, falling back to the first visible one
	 * when there is none or it is not visible.
	 */
	public ChickletButton getCurrentChickletButton() {
		// Falls back to the first visible child. If none is visible, the previous value is
		// returned, which may be null or hidden.
		if(mCurrentChickletButton == null ||
				mCurrentChickletButton.getVisibility() != View.VISIBLE) {
			for(int i=0,il = getChildCount();i<il;i++) {
				if(((ChickletButton)getChildAt(i)).getVisibility() == View.VISIBLE) {
					this.setCurrentChickletButton((ChickletButton)getChildAt(i));
					break;
				}
			}
		}
		return(mCurrentChickletButton);
	}
	
	public ChickletButton getParentChicklet() {
		return mParent;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		mContentHolder = (ContentHolder)getRootView().findViewById(mContentViewId);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Holder-dependent calls become no-ops while detached.
		mContentHolder = null;
		super.onDetachedFromWindow();
	}

	public void postParentTrigger(ContentHolder holder) {
		if(mParent != null) {
			mParent.trigger(holder, false);
		} else {
			// Until the parent button is known, only the latest holder is kept. setParent replays
			// it.
			mTempContentHolder = holder;
		}
	}
	
	public void selectChicklet(ChickletButton chickletIn)
	{
		if (chickletIn != null) {chickletIn.setSelected(true);}
	}

	/**
	 * This method should be called to set the current selected ChickletButton
	 * @param currentChickletButton
	 */
	public abstract void setCurrentChickletButton(ChickletButton currentChickletButton);

	public void setLabel(String aalabel) {
		this.aalabel = aalabel;
	}
	
	public void setParent(ChickletButton chk) {
		mParent = chk;
		if(mTempContentHolder != null) {
			mParent.trigger(mTempContentHolder, false);
			mTempContentHolder = null;
		}
	}

	/**
	 * Fires a click on the targeted chicklet
	 * @param chicklet
	 */
	public void triggerChicklet(ChickletButton chicklet) {
		if(chicklet != null) {
			chicklet.trigger(mContentHolder, true);
		} else {
			Log.e("ChickletNavBar","Chicklet has NULL ChickletButton");
		}
	}

	/**
	 * Starts the chicklet's activity if it has one, otherwise triggers the chicklet.
	 * @param chicklet 
	 */
	public void triggerChickletAndFlipToView(ChickletButton chicklet) {
		if(chicklet != null) { 
			boolean rc = chicklet.startActivityIfAppropriate();
			// A finishing Activity is logged and triggering stops.
			if(getActivity().isFinishing()) {
				Log.d(TAG, "finishing, so aborting...");
				return;
			}
			// The chicklet is triggered only when no Activity was started.
			if(!rc) {
				triggerChicklet(chicklet);
			}
		} else {
			Log.e("ChickletNavBar","Chicklet is NULL");
		}
	}

	public void triggerChickletAtIndexAndFlipToView(int index) {
		triggerChickletAndFlipToView(getChickletAtIndex(index));
	}

}
