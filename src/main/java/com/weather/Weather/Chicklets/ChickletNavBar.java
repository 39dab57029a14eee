/*
 * The top-level chicklet bar tracks the selected button, centres it in an enclosing horizontal or
 * vertical scroll view, and forwards menu, resume, location, ad and update calls to the
 * ContentHolder the frame finds on attach. Each forwarded call does nothing when that holder is
 * absent. A startup chicklet id given before the bar is attached is kept and triggered in
 * onAttachedToWindow; after attachment it is triggered at once. The bar also shows and hides the
 * surrounding nav layout and its handle button, either by sliding animations or by plain
 * visibility changes, keeping bNavBarVisible in step.
 */
package com.weather.Weather.Chicklets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewParent;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weather.Weather.R;
import com.weather.Weather.activity.AdProperties;
import com.weather.dal.LocationType;
import com.weather.dal.TwcLocations;

public class ChickletNavBar extends ChickletNavBarFrame {
	
	/**
	 * toggleNavBarVisiblity reads this flag to pick the opposite state.
	 */
	private boolean bNavBarVisible = true;
	/**
	 * Only values above zero count as a pending startup id; -1 means nothing is pending.
	 */
	private int mStartupChickletId = -1; // placeholder value
	/**
	 * True between attach and detach; setInitialChickletId uses it to choose between deferring and
	 * triggering at once.
	 */
	private boolean bAttached = false;

	/**
	 * Utility routine for the landscape check; every orientation
	 * is currently reported as landscape.
	 * @return always true
	 */
	private static boolean isLandscape() {
		
		// Reads the system-wide Resources configuration rather than this view's own context.
		if(Resources.getSystem().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)  {
			//"Portrate
		} else if (Resources.getSystem().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			//"Landscape";
			return true;
		} else if (Resources.getSystem().getConfiguration().orientation==Configuration.ORIENTATION_SQUARE) {
			//"Square";
			return true;
		}
		return true;
	}

	public int addNewChicklet(ChickletButton item) {
		int rc = -1;
		LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int widthMargin = (int) getResources().getDimension(R.dimen.chicklet_button_layoutMargin);
		
		lp.setMargins(widthMargin, widthMargin, widthMargin, widthMargin);
		// With no children the index is -1, which ViewGroup treats as append.
		addView(item, getChildCount()-1, lp); // insert before the last child
		
		// Returns -1 on every call.
		return rc;
	}
	
	/**
	 * Callable passthrough for getting AdPackage
	 * @param packageTag tag identifying the package
	 * @return the ad properties with the user action index set
	 */
	public AdProperties getAdProperties(String packageTag, int userAction) {
		// Delegates with logSession false, then sets the user action index on the result.
		AdProperties props = getAdProperties(packageTag,false);
		props.setUserActionIndex(userAction);
		return(props);
	}

	/**
	 * Callable passthrough for getting AdPackage
	 *
	 * @return AdProperties
	 */
	public AdProperties getAdProperties(String entry,boolean logSession) {
		AdProperties rc = null;

		if(mContentHolder != null) {
			rc = mContentHolder.getAdProperties(entry,logSession);
		} else {
			// Without a content holder, a default AdProperties is built from fixed literals, with
			// the entry as its last argument.
			rc = new AdProperties("nl", "nl", "nl", "nl", "nl", entry);
		}

		return rc;
	}

	public ContentHolder getContentHolder() {
		return mContentHolder;
	}

	public int getCurrentChickletId() {
		int ret = -1;
		if (mCurrentChickletButton != null) {
			// Delegates to the button, so a button with a sub-bar reports its sub-bar's current
			// id.
			ret = mCurrentChickletButton.getCurrentId();
		}
		return ret;
	}

	public int getCurrentChickletLayoutId() {
		// Falls back to the summary layout when no button is selected.
		int ret = R.layout.summary;
		if (mCurrentChickletButton != null) {
			ret = mCurrentChickletButton.getLayoutId();
		}
		return ret;

	}

	public String getCurrentChickletRemoteViewURL() {
		String ret = null;

		if(mCurrentChickletButton != null) {
			ret = mCurrentChickletButton.getRemoteViewURL();
		}
		return ret;
	}

	public String getLabel() {
		// Returns the label stored by setLabel in the frame, not a ChickletButton label.
		return(aalabel);
	}

	public boolean getNavBarVisibility() {
		return bNavBarVisible;
	}

	@Override
	public boolean isSubNav() {
		// Returning false makes ChickletButton.trigger skip the parent-trigger step for buttons on
		// this bar.
		return false;
	}

	public void locationUpdate(Activity activity, String key, LocationType type) {
		if(mContentHolder != null) {
			mContentHolder.updateLocation(key, type);
		} 
		return;
	}

	public boolean makeBottomAdCall(String feedName) {
		boolean rc = false;
		if(mContentHolder != null) {
			rc = mContentHolder.makeBottomAdCall();
		}
		return(rc);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		bAttached = true;

		if(!isInEditMode()) {
			int startupId = mStartupChickletId;
			
			// The pending id is cleared before triggering, so a later reattach does not trigger it
			// again; edit-mode previews skip this.
			if(startupId > 0) {
				ChickletButton chk = (ChickletButton) getRootView().findViewById(startupId);
				mStartupChickletId = -1;
				triggerChickletAndFlipToView(chk);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		bAttached = false;
		super.onDetachedFromWindow();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		if(mContentHolder != null) {
			rc = mContentHolder.onOptionsItemSelected(item);
		}
		return(rc);
	}

	public void onOptionsMenuClosed(Menu menu) {

		if(mContentHolder != null) {
			mContentHolder.onOptionsMenuClosed(menu);
		} 
		return;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rc = false;
		if(mContentHolder != null) {
			rc = mContentHolder.onPrepareOptionsMenu(menu);
		}
		return(rc);
	}

	public void onResume() {
		if(mContentHolder != null) {
			mContentHolder.onResume();
		} 
		return;
	}

	/**
	 * Instructs the content holder to re-orient itself to the current
	 * chicklet
	 */
	public void reOrientCurrentFlipperView() {

		if (mContentHolder != null) {
			mContentHolder.reOrientCurrentView();
		}
	}
	/**
	 * This method should be called to set the current selected ChickletButton
	 * @param currentChickletButton
	 */
	@Override
	public void setCurrentChickletButton(ChickletButton currentChickletButton) {
		// Selecting the button that is already current does nothing, not even a scroll.
		if(currentChickletButton != mCurrentChickletButton) {
			if(mCurrentChickletButton != null) 
				mCurrentChickletButton.setCurrent(false);
			currentChickletButton.setCurrent(true);
			mCurrentChickletButton = currentChickletButton;

			//The following section will make sure that the newly selected chicklet is centered in the scrollview
			ViewParent parent = getParent();
			if(parent instanceof HorizontalScrollView) {
				HorizontalScrollView myParent = (HorizontalScrollView)(parent);
				int parentWidth = myParent.getWidth();
				// Example: a button spanning 300 to 500 in a 400-wide scroll view gives x = 400 -
				// 200 = 200, putting its centre in the middle.
				int x = (currentChickletButton.getLeft()+currentChickletButton.getRight())/2 - parentWidth/2;
				myParent.scrollTo(x, 0);
			} else if (parent instanceof ScrollView) {
				ScrollView myParent = (ScrollView)(parent);
				int parentHeight = myParent.getHeight();
				// Same centring as the horizontal case, using top and bottom against the scroll
				// view's height.
				int y = (currentChickletButton.getTop()+currentChickletButton.getBottom())/2 - parentHeight/2;
				myParent.scrollTo(0, y);
			}
		}
	}

	public void setCurrentChickletById(int id) {
		// Searches only this bar's descendants, unlike setInitialChickletId, which searches from
		// the root view; an unknown id is ignored.
		ChickletButton chk = (ChickletButton) findViewById(id);
		if(chk != null) {
			triggerChickletAndFlipToView(chk);
		} 
	}

	public void setHolderTopMargin(int newTopMargin) {
		if(mContentHolder != null) {
			MarginLayoutParams mlp = (MarginLayoutParams) mContentHolder.getLayoutParams();
			// The margin is changed in place and takes effect when the holder is next laid out.
			mlp.topMargin = newTopMargin;
		}
	}

	public void setInitialChickletId(int id) {
		if (!bAttached) {
			mStartupChickletId = id;
		} else {
			// Once attached, the id is looked up from the root view and triggered at once; a
			// missing id reaches triggerChickletAndFlipToView as null and is only logged.
			triggerChickletAndFlipToView((ChickletButton) getRootView().findViewById(id));
		}
	}

	/**
	 * Passively change the Location in the Content Holder so that chicklets can
	 * retrieve it later
	 *
	 * @param loc
	 */
	public void setLocation(TwcLocations.TwcLocation loc) {
		if (mContentHolder != null) {
			mContentHolder.setLocation(loc);
		}
	}

	/**
	 * Sets the Navigation Bar visibility 
	 * This method is to figure out static NavBars AND the visible nav bars from ones with handles
	 * @param context
	 * @param shouldBeVisible
	 */
	public void setNavBarVisibility(Context context, boolean shouldBeVisible) {
		View navLayout = ((Activity)context).findViewById(R.id.navlayout);
		ImageButton navHandleButton = (ImageButton) ((Activity)context).findViewById(R.id.imageButton_doublenav_handle);
		/* 
		 * Figure out how we need to grab the height
		 */
		boolean bLandscape = isLandscape();
		// Since isLandscape returns true, popHeight is 0 and the plain visibility branches below
		// are taken; getHeight is not evaluated in that case.
		float popHeight = (bLandscape ? 0.0f : (float)navLayout.getHeight());

		// If either view is missing, only an error is logged and bNavBarVisible stays unchanged.
		if((navLayout != null) && (navHandleButton != null)) {
			if(shouldBeVisible) {
				if(!bLandscape) {
					// Slides up from popHeight over 300 ms; fillAfter keeps the layout at its end
					// position, while the handle snaps back after its animation.
					TranslateAnimation popUp = new TranslateAnimation(0,0,popHeight,0);
					popUp.setDuration(300);
					popUp.setFillAfter(true);

					TranslateAnimation moveArrowUp = new TranslateAnimation(0,0,popHeight,0);
					moveArrowUp.setDuration(300);
					moveArrowUp.setFillAfter(false);
					
					navHandleButton.setImageResource(R.drawable.doublenav_handle_close);
					navHandleButton.startAnimation(moveArrowUp);
					navLayout.startAnimation(popUp);
				} else {
					navLayout.setVisibility(View.VISIBLE);
					navHandleButton.setImageResource(R.drawable.doublenav_handle_close);
				}
				bNavBarVisible = true;
			} else { // we want to shift things down
				if(!bLandscape) {
					// Slides the layout down by its height; fillAfter keeps it drawn offset while
					// its visibility stays unchanged.
					TranslateAnimation pushDown = new TranslateAnimation(0,0,0,popHeight);
					pushDown.setDuration(300);
					pushDown.setFillAfter(true);		
					navLayout.startAnimation(pushDown);

					TranslateAnimation moveArrowDown = new TranslateAnimation(0,0,0,popHeight);
					moveArrowDown.setDuration(300);
					moveArrowDown.setFillAfter(false);
					navHandleButton.setImageResource(R.drawable.doublenav_handle_open);
					navHandleButton.startAnimation(moveArrowDown);
				} else {
					navLayout.setVisibility(View.GONE);
					navHandleButton.setImageResource(R.drawable.doublenav_handle_open);
				}
				bNavBarVisible = false;
			}
		} else {
			Log.e(TAG, "NavBar and Handle have not been set yet!");
		}
	}

	/**
	 *
	 * Set a chicklet visible/invisible given the chicklet Id
	 * @param chickletId
	 * @param makeVisible
	 * @param currentContext
	 */
	public boolean showHideChickletButton(int chickletId, boolean makeVisible, Activity currentContext) {
		// Assumes the id exists in the Activity; it returns true whenever it does not throw.
		View chickletView = currentContext.findViewById(chickletId);
		if(makeVisible) {
			chickletView.setVisibility(View.VISIBLE);
		} else {
			chickletView.setVisibility(View.GONE);
		}
		return(true);
	}


	/**
	 * Toggle the visiblity of the nav bar
	 * @param context
	 */
	public void toggleNavBarVisiblity(Context context) {

		if(bNavBarVisible) {
			setNavBarVisibility(context, false);
		} else {
			setNavBarVisibility(context, true);
		}
	}

	/**
	 * Tell the content holder to update it's contents against the 
	 * current location
	 */
	public void updateCurrentFlipperView() {
		if (mContentHolder != null) {
			mContentHolder.updateCurrentView();
		}
	}

	/**
	 * Unlike setNavBarVisibility, this only ever shows, without animation, and also makes the
	 * handle visible; passing false does nothing.
	 */
	public void setNavBarVisible(Context context, boolean shouldBeVisible) {
		View navLayout = ((Activity)context).findViewById(R.id.navlayout);
		ImageButton navHandleButton = (ImageButton) ((Activity)context).findViewById(R.id.imageButton_doublenav_handle);

		if((navLayout != null) && (navHandleButton != null)) {
			// make sure navLayout is visible, but not animating
			if(shouldBeVisible) {
				navLayout.setVisibility(View.VISIBLE);
				navHandleButton.setImageResource(R.drawable.doublenav_handle_close);
				navHandleButton.setVisibility(View.VISIBLE);
				bNavBarVisible = true;
			}
		}
		
	}
	
	/**
	 * The frame constructor reads the content holder id from the attributes.
	 */
	public ChickletNavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
