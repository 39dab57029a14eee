/*
 * Hosts one chicklet's content, either as a swipeable gallery of per-location pages
 * (R.id.contentGallery) or as a single inflated view in R.id.contentFrame. showView picks the mode
 * and records it in showingGallery, which getHeldView reads so that later calls reach the right
 * child. If those two children cannot be found yet, the request is stored and replayed from
 * onAttachedToWindow. Controlled views are kept in a small least-recently-used cache of soft
 * references, keyed by controller class and, for swipeable chicklets, by location. Most public
 * methods simply forward to the current HeldView or its ControlledView and do nothing when there
 * is none.
 */
package com.weather.Weather.Chicklets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.weather.Weather.R;
import com.weather.Weather.View.ControlledView;
import com.weather.Weather.View.SummaryView;
import com.weather.Weather.activity.AdProperties;
import com.weather.dal.LocationType;
import com.weather.dal.TwcLocations.TwcLocation;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContentHolder extends FrameLayout {

	/**
	 * True while the gallery is the visible child; set only by showView and read by getHeldView.
	 */
	private boolean showingGallery = false;

	/*************************************************************************
	 * Stuff for Caching ControlledViews
	 *************************************************************************/

	private static final int MAX_ENTRIES = 10;

	/**
	 * Values are soft references, so the garbage collector may clear a cached view; callers then
	 * see null from getCachedView.
	 */
	private LinkedHashMap<String, SoftReference<ControlledView>> mViewCache;

	/**************************************************************************/

	private ChickletButton mPostedChickletButton = null;
	/**
	 * Arguments of the last showView call that ran before the children existed; a later call
	 * overwrites an earlier one.
	 */
	private TwcLocation mPostedLoc = null;
	private int mPostedHash = -1;

	public ContentHolder(Context context, AttributeSet attr) {
		super(context, attr);

		// The third argument, true, makes the map access-ordered, so each get or put moves that
		// key to the newest end.
		mViewCache = new LinkedHashMap<String, SoftReference<ControlledView>>(
				10, 1F, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, SoftReference<ControlledView>> eldest) {
				// With 10 entries present, the 11th distinct put pushes size to 11 and the eldest,
				// least recently accessed entry is evicted.
				if (size() > MAX_ENTRIES) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * The returned child must implement HeldView for the cast; in frame mode an empty frame gives
	 * a null child and so null.
	 */
	private HeldView getHeldView() {
		HeldView ret = null;
		View child = null;
		if (showingGallery) {
			child = findViewById(R.id.contentGallery);
		} else {
			FrameLayout frame = (FrameLayout) findViewById(R.id.contentFrame);
			child = frame.getChildAt(0);
		}
		ret = (HeldView) child;

		return ret;
	}

	/**
	 * Non-swipeable chicklets share one entry per controller class ("C"); swipeable ones get one
	 * entry per location ("C:key:type"), so each location's page is cached separately.
	 */
	private String getKey(ChickletButton chickletButton, TwcLocation loc) {
		StringBuffer ret = new StringBuffer(
				chickletButton.getControllerClassname());
		if (chickletButton.isSwipeable()) {
			ret.append(":").append(loc.getKey()).append(":").append(
					loc.getType());
		}
		return ret.toString();
	}

	private void postShowView(ChickletButton chickletButton, TwcLocation loc,
			int chickletHash) {
		mPostedChickletButton = chickletButton;
		mPostedLoc = loc;
		mPostedHash = chickletHash;
	}

	public void cacheView(ChickletButton chickletButton, TwcLocation loc,
			ControlledView view) {
		String key = getKey(chickletButton, loc);
		mViewCache.put(key, new SoftReference<ControlledView>(view));
	}

	public AdProperties getAdProperties(String entry, boolean logSession) {
		ControlledView cv = getCurrentView();
		if (cv != null) {
			return cv.getAdProperties(entry, logSession);
		} else {
			// Fallback ad properties when nothing is showing, with the caller's entry kept as the
			// last argument.
			return new AdProperties("nl", "nl", "nl", "nl", "nl", entry);
		}
	}

	public ControlledView getCachedView(ChickletButton chickletButton,
			TwcLocation loc) {
		String key = getKey(chickletButton, loc);
		SoftReference<ControlledView> ref = mViewCache.get(key);
		ControlledView ret = ref != null ? ref.get() : null;
		return ret;
	}

	public ControlledView getCurrentView() {
		ControlledView view = null;
		HeldView heldView = getHeldView();
		if (heldView != null) {
			view = heldView.getCurrentView();
		}
		return view;
	}

	public boolean makeBottomAdCall() {
		boolean ret = false;
		HeldView heldView = getHeldView();
		if (heldView != null) {
			ret = heldView.makeBottomAdCall();
		}
		return ret;
	}

	@Override
	protected void onAttachedToWindow() {
		// The posted fields are cleared after the replay whether or not a call was pending.
		super.onAttachedToWindow();
		// if a call to showView() was posted instead of executed,
		// execute it now since we know that we have an attached view
		if (mPostedChickletButton != null) {
			showView(mPostedChickletButton, mPostedLoc, mPostedHash);
		}
		mPostedChickletButton = null;
		mPostedLoc = null;
		mPostedHash = -1;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		ControlledView view = getCurrentView();
		if (view != null) {
			return view.onOptionsItemSelected(item);
		}
		return false;
	}

	public void onOptionsMenuClosed(Menu menu) {
		ControlledView view = getCurrentView();
		if (view != null) {
			view.onOptionsMenuClosed(menu);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		ControlledView view = getCurrentView();
		if (view != null) {
			return view.onPrepareOptionsMenu(menu);
		}
		return false;
	}

	public void onResume() {
		ControlledView view = getCurrentView();
		if (view != null) {
			// Waits one second, then asks the view captured now to lay itself out again.
			postDelayed(new Updater(view), 1000);
		}
	}

	/**
	 * Any exception thrown by requestLayout is swallowed, so a view that has since gone away
	 * cannot crash the delayed task.
	 */
	static class Updater implements Runnable {
		private View mView = null;

		public Updater(View v) {
			mView = v;
		}

		public void run() {
			try {
				if (mView != null) {
					mView.requestLayout();
				}
			} catch (Exception e) {

			}
		}
	}

	public void reOrientCurrentView() {
		HeldView heldView = getHeldView();
		if (heldView != null) {
			heldView.reOrient();
		}
	}

	public void resetCache() {
		mViewCache.clear();
	}

	public void setLocation(TwcLocation loc) {
		HeldView heldView = getHeldView();
		if (heldView != null) {
			heldView.setLocation(loc);
		}
	}

	/**
	 * The gallery and frame are looked up on every call; if either is missing, the request is
	 * deferred until the view is attached.
	 */
	public void showView(ChickletButton chickletButton, TwcLocation loc,
			int chickletHash) {
		ContentViewGallery gallery = (ContentViewGallery) findViewById(R.id.contentGallery);
		FrameLayout frame = (FrameLayout) findViewById(R.id.contentFrame);
		if (gallery == null || frame == null) {
			postShowView(chickletButton, loc, chickletHash);
		} else {
			// The frame is emptied in both modes, so the previous single view is always dropped.
			frame.removeAllViews();
			// Location-swipeable chicklets get a fresh adapter with one page per location, and the
			// frame is hidden.
			if (chickletButton.isLocationSwipeable()) {
				FlipperAdapter adapter = new FlipperAdapter(chickletButton,
						this, gallery);
				gallery.setAdapter(adapter, getCurrentView());
				gallery.setVisibility(View.VISIBLE);
				frame.setVisibility(View.GONE);
				showingGallery = true;
			} else {
				// Other chicklets inflate a single view for the given location and hash; the
				// gallery gets an empty adapter so it holds no pages while hidden.
				View child = chickletButton.getInflatedView(this, loc, chickletHash,
						this);
				frame.addView(child);
				frame.setVisibility(View.VISIBLE);
				gallery.setVisibility(View.GONE);
				gallery.setAdapter(new EmptyAdapter(), getCurrentView());

				// The flag is updated last, so getCurrentView calls made earlier in this method
				// still follow the previous mode.
				showingGallery = false;
			}
		}
	}

	public void startStealing() {
	}

	public void updateCurrentView() {
		HeldView heldView = getHeldView();
		if (heldView != null) {
			heldView.update();
		}
	}

	public void updateLocation(String sourceName, LocationType sourceType) {
		// Only a SummaryView that is currently showing gets the update directly; otherwise every
		// cached view whose location matches both key and type is refreshed.
		ControlledView cv = getCurrentView();
		// Special check here for the Summary screen, which handles the
		// location update through its own updateLoc() method.
		if (cv != null && cv instanceof SummaryView) {
			((SummaryView) cv).updateLoc(sourceName, sourceType);
		} else {
			// iterate over the cache
			for (SoftReference<ControlledView> val : mViewCache.values()) {
				// Soft references that have already been cleared return null and are skipped.
				cv = val.get();
				if (cv != null) {
					TwcLocation loc = cv.getLocation();
					if (loc != null) {
						if (loc.getKey().equals(sourceName)
								&& loc.getType().equals(sourceType)) {
							cv.update();
						}
					}
				}
			}
		}
	}
}
