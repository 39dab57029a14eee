/*
 * A navigation button that reads its layout, controller class, sub-bar id and behaviour flags from
 * XML attributes, and on click asks the root ChickletNavBar to trigger it. trigger marks the
 * button current on its parent frame. When a sub-bar is configured, it first hands inflation to
 * that sub-bar's current button; otherwise it starts the controller class as an Activity or asks
 * the ContentHolder to show it. getInflatedView builds the view by reflection, binds a new
 * ViewController to it, and caches it per location unless alwaysReload is set. The sub-bar
 * reference is looked up lazily and cleared on detach.
 */
package com.weather.Weather.Chicklets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.weather.Weather.R;
import com.weather.Weather.View.ControlledView;
import com.weather.Weather.ViewController.ViewController;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.data.Constants;
import com.weather.Weather.util.DebugUtil;
import com.weather.dal.TwcLocations;

public class ChickletButton extends Button implements OnClickListener {
	
	/**
	 * Optional callback, run by onClick only after the nav bar has triggered this chicklet.
	 */
	public interface OnActionListener {
		public void OnAction(View v);
	}
	
	private OnActionListener mOnActionListener;
	private int layoutId = -1;
	/**
	 * Never read from attributes; only setRemoteViewURL changes it.
	 */
	private String url = null;
	private final String controllerClassname;
	private final boolean locationSwipeable;
	private final boolean hideOnOpening;
	/**
	 * Resource id of a ChickletSubNavBar in the same Activity; sub-bar delegation needs a value
	 * above zero, and -1 means none.
	 */
	private final int subId;
	private final boolean alwaysReload;
	/**
	 * A buttonOnly button never shows a selected state and never inflates or starts anything
	 * itself in trigger; a parent's getCurrentId reports the parent's own id instead of it.
	 */
	private final boolean buttonOnly;
	private final boolean setLocationFlag;
	private final String label;
	private ChickletSubNavBar subNavBar = null;

	public ChickletButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Attributes are read by position in the ChickletButton styleable, so these indices must
		// match the declared attribute order.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ChickletButton);
		layoutId = a.getResourceId(0, -1);
		controllerClassname = a.getString(1);
		locationSwipeable = a.getBoolean(3, false);
		hideOnOpening = a.getBoolean(6, false);
		subId = a.getResourceId(4, -1);
		alwaysReload = a.getBoolean(7, false);
		buttonOnly = a.getBoolean(9, false);
	    setLocationFlag = a.getBoolean(8, false);
	    label = a.getString(5);
		a.recycle();
		
		// The button is its own click listener; replacing it elsewhere would bypass the nav-bar
		// triggering in onClick.
		setOnClickListener(this);
	}

	/**
	 * Determines if the given class, or one of its ancestors below Object,
	 * is the class with the given name.
	 */
	private boolean isParentClass(Class<?> cls, String superclassName) throws Exception {
		// Class.forName runs again on each step, and a name that does not resolve throws
		// ClassNotFoundException out to the caller.
		for (; cls.getSuperclass() != null; cls = cls.getSuperclass()) {
			if (cls == Class.forName(superclassName)) {
				return true;
			}
		}
		return false;
	}
	
	private void setSubNavBar() {
		
		if(subNavBar == null) {
			// Assumes the context is an Activity and subId names a ChickletSubNavBar already in
			// its layout; setParent may at once replay a trigger the sub-bar deferred.
			subNavBar = (ChickletSubNavBar) ((Activity)getContext()).findViewById(subId);
			subNavBar.setParent(this);
		}
	}

	public String getControllerClassname() {
		return controllerClassname;
	}

	public int getCurrentId() {
		if(subId > 0) {
			setSubNavBar();
			
			// Example: a parent whose sub-bar's current button is a normal one reports that
			// button's id, so content is tied to the sub-chicklet.
			if(!subNavBar.getCurrentChickletButton().buttonOnly) 
				return(subNavBar.getCurrentChickletButton().getId());
			else
				return getId();
		} else 
			return getId();
	}

	/**
	 * Returns null when the controller class is not a ViewController subclass or any step throws;
	 * otherwise the view is either freshly inflated and bound, or taken from the holder cache for
	 * this button and location.
	 */
	public ControlledView getInflatedView(ViewGroup container, TwcLocations.TwcLocation curLoc, int parentHash, ContentHolder holder) {
		Activity gui = (Activity) getContext();
		ControlledView ret;
		try {
			Class cls = Class.forName(controllerClassname);
			if (!isParentClass(cls, "com.weather.Weather.ViewController.ViewController")) {
				return(null);
			}
			
			/*
			 * if we have a view that already exists, then 
			 * use it - this should save us on reflation
			 */
			boolean hasdoneInit = false;
			// alwaysReload skips both the cache lookup and the later cacheView, so every call
			// inflates a new view.
			ret = (alwaysReload ? null : holder.getCachedView(this,curLoc));
			if(ret == null) {
				ret = (ControlledView) gui.getLayoutInflater().inflate(layoutId, container, false);
				ret.setLocationSwipeable(locationSwipeable);
			
				// Needs an accessible no-argument constructor; otherwise newInstance throws and
				// the method returns null.
				final ViewController vc = (ViewController) cls.newInstance();
				vc.setChickletId(getCurrentId());
				vc.setView(ret);
				vc.setChickletId(getId());
				ret.setController(vc);
				ret.setLocation(curLoc);
				hasdoneInit = true;

				if(!alwaysReload)
					holder.cacheView(this,curLoc,ret);
			
			} 
			// A cached view only receives the new location through update when setLocationFlag is
			// set; a fresh view already got it from setLocation.
			if (setLocationFlag && !hasdoneInit) {
				ret.update(curLoc);	
			}
		} catch (ClassNotFoundException e) {
			Log.e("ChickletAdapter", e.toString());
			return(null);
		} catch (IllegalAccessException e) {
			Log.e("ChickletAdapter", e.toString());
			return(null);
		} catch (InstantiationException e) {
			Log.e("ChickletAdapter", e.toString());
			return(null);
		} catch (InflateException  e) {
			DebugUtil.dumpHprofData();
			e.printStackTrace();
			Log.e("ChickletAdapter", e.toString());
			return(null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ChickletAdapter", e.toString());
			return(null);
		}
		return(ret);
	}

	public String getLabel() {
		return label;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public String getRemoteViewURL() {
		return url;
	}
	
	public ChickletSubNavBar getSubNavBar() {
		return subNavBar;
	}

	public void inflateView(ContentHolder holder, TwcLocations.TwcLocation curLoc, int chickletHash) {
		holder.showView(this, curLoc, chickletHash);
		// Besides showing the view, hideOnOpening collapses the nav bar through the controller
		// singleton.
		if (hideOnOpening) {
			ControllerImpl.getInstance().autoHideNavBar(); 
		}
	}

	public boolean isLocationSwipeable() {
		return locationSwipeable;
	}
	
	public boolean isSwipeable() {
		return locationSwipeable;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resolving the sub-bar on attach lets it learn its parent button early, so a deferred
		// parent trigger can run.
		if(subId != -1) {
			setSubNavBar();
		}
	}

	/*
	 * Click Event for clicking chicklets buttons
	 */
	@Override
	public void onClick(View v) {
		try{
			// The nav bar is looked up from the root view on each click; if it is absent, the
			// NullPointerException is only printed and the action listener is not called.
			ChickletNavBar nav = (ChickletNavBar) v.getRootView().findViewById(R.id.chickletNavBar);
			nav.triggerChickletAndFlipToView(this);
			
			if (mOnActionListener != null)
			{
				mOnActionListener.OnAction(v);
			}
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the reference makes setSubNavBar look the sub-bar up again after the button is
		// reattached.
		subNavBar = null;
	}

	/**
	 * This method handles the visual components of the chicklet button displayed in the NavBar
	 * along with showing or hiding any subnavbars that are attached to this chicklet button
	 * @param value
	 */
	public void setCurrent(boolean value) {
		int visible = View.GONE;

		if (value) {
			
			if(!buttonOnly)
				this.setSelected(true);
				
			visible = View.VISIBLE;
		} else {

			
			if(!buttonOnly)
				this.setSelected(false);
		}
		
		// The sub-bar's visibility follows selection: VISIBLE when this button becomes current,
		// GONE otherwise.
		if(subId > 0) {
			setSubNavBar();
			subNavBar.setVisibility(visible);
		}
	}

	public void setOnActionListener(OnActionListener mOnActionListener) {
		this.mOnActionListener = mOnActionListener;
	}

	public void setRemoteViewURL(String url) {
		this.url = url;
	}

	/**
	 * Returns true only when the controller class extends Activity or PreferenceActivity and was
	 * started for result with CHICKLET_SETTINGS; any lookup failure yields false.
	 */
	public boolean startActivityIfAppropriate() {
		Activity activity = (Activity) getContext();

		Class cls = null;

		boolean success = false;
		try {
			cls = Class.forName(controllerClassname);

			if (isParentClass(cls, "android.preference.PreferenceActivity") || isParentClass(cls, "android.app.Activity")) {
				Intent intent = new Intent(activity, cls);
				activity.startActivityForResult(intent, Constants.CHICKLET_SETTINGS);
				success = true;
			}
			

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	public boolean trigger(ContentHolder holder, boolean inflate) {
		boolean success = false;
		// Assumes the parent view is a ChickletNavBarFrame; on the top-level bar, becoming current
		// also recentres its scroll view on this button.
		ChickletNavBarFrame parentNav = (ChickletNavBarFrame)getParent();
		
		parentNav.setCurrentChickletButton(this);
		
		// On a sub-bar, the owning parent button is marked current too, without inflating; if the
		// parent is not known yet, the holder is stored and replayed by setParent.
		if(parentNav.isSubNav()) {
			parentNav.postParentTrigger(holder);
		}
		
		/*
		 * if we have a subbar, and we've been asked to inflate a view, then
		 * pass this off to the first one on the subbar, so that it might take
		 * precedence.
		 */
		if(inflate) {
			if(subId > 0) {
				setSubNavBar();
				// Example: when the sub-bar's current button inflates, this returns true, so the
				// parent neither starts an Activity nor inflates.
				success = subNavBar.getCurrentChickletButton().trigger(holder, true);
			}
			
			// Because of short-circuit order, startActivityIfAppropriate runs only when delegation
			// failed and the button is not buttonOnly.
			if(!success && 
					!buttonOnly &&
					!startActivityIfAppropriate()) {
			
				success = true;
				inflateView(holder, ControllerImpl.getInstance().getCurrentLoc(), 0);
			
				// Also alert the controller that we inflated a chickletButton
				ControllerImpl.getInstance().chickletFlipped();
			} 
		}
		
		return(success);
	}


}
