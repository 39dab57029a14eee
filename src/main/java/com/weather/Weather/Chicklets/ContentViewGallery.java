/*
 * Pages horizontally through per-location controlled views supplied by an adapter, and implements
 * HeldView so that ContentHolder can forward calls to whichever page is selected. When the user
 * settles on a new page, onItemSelected posts UPDATE_CURRENT_LOCATION to the handler, which calls
 * ControllerImpl.changeLoc only if the position differs from mLastPostion. In the other direction,
 * setLocation and goToCurrentLocation post SET_SELECTION to move the gallery to a location's page.
 * A gesture detector watches intercepted touches, and a mostly horizontal scroll or fling sets
 * bStealing. That flag makes onInterceptTouchEvent take over the gesture, suspends layout and
 * selection syncing, and is cleared on ACTION_UP or ACTION_CANCEL.
 */
package com.weather.Weather.Chicklets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.View.ControlledView;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.dal.TwcLocations.TwcLocation;

public class ContentViewGallery extends Gallery implements HeldView,
		OnItemSelectedListener {
	/**
	 * Handler message codes; only their distinctness matters.
	 */
	private static final int REQUEST_LAYOUT = 7;

	private static final int SET_SELECTION = 6;

	private static final int UPDATE_CURRENT_LOCATION = 5;

	protected static final int SET_ADAPTER = 2;

	/**
	 * True from a detected horizontal gesture until the touch ends or is cancelled.
	 */
	private boolean bStealing;

	private GestureDetector mGestureDetector;

	/**
	 * Last page position known to match the controller's location; used to suppress duplicate
	 * changeLoc calls.
	 */
	private int mLastPostion;

	class XScrollDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// The horizontal component must be more than twice the vertical one: distanceX 30
				// against distanceY 10 steals (30 > 20), while 15 against 10 does not.
				if (Math.abs(velocityX) > Math.abs(velocityY) * 2) {
					startStealing();
					// Replays the original down event and the current event into the gallery's own
					// touch handling, so its scroll starts from where the finger first landed.
					onTouchEvent(e1);
					onTouchEvent(e2);
				}
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			try {
				if (Math.abs(distanceX) > Math.abs(distanceY) * 2) {
					startStealing();
					onTouchEvent(e1);
					onTouchEvent(e2);
				}
			} catch (Throwable t) {
			}
			return false;
		}
	}

	/**
	 * Handler for the messages posted by this gallery
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case REQUEST_LAYOUT: {
				ControlledView view = getCurrentView();
				// A left edge of 0 means the selected page sits fully aligned in the gallery, so
				// fixLayout runs only once scrolling has settled.
				if (view != null && view.getLeft() == 0) {
					view.fixLayout();
				}
			}
				break;
			case SET_SELECTION: {
				setSelection(msg.arg1);
				SpinnerAdapter ad = getAdapter();
				// Notifying the adapter makes the gallery request its pages again after the jump.
				if (ad != null && ad instanceof BaseAdapter) {
					((BaseAdapter) ad).notifyDataSetChanged();
				}
			}
				break;

			case UPDATE_CURRENT_LOCATION: {
				// Ignored when the selection is not a controlled view, and for negative positions.
				if (getCurrentView() != null) {
					int position = msg.arg1;

					if (position >= 0 && mLastPostion != position) {
						ControllerImpl.getInstance().changeLoc(position);
						mLastPostion = position;
					}
				}
			}
				break;
			}
		}
	};

	public ContentViewGallery(Context context, AttributeSet attr) {
		super(context, attr);

		setHorizontalScrollBarEnabled(false);

		setCallbackDuringFling(false);
		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity; the casts here and in getActivity depend on it.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(
				metrics);
		setSpacing(0);

		View v = getRootView();
		View empty = v.findViewById(R.id.empty_gallery_view);
		setEmptyView(empty);
		setHorizontalFadingEdgeEnabled(false);
		((Activity) getContext()).registerForContextMenu(this);
		// Starting from the controller's current position means the first selection of that same
		// page triggers no changeLoc.
		mLastPostion = ControllerImpl.getInstance().getCurrentLocPosition();
		mGestureDetector = new GestureDetector(new XScrollDetector());
		setOnItemSelectedListener(this);
	}

	private Activity getActivity() {
		return ((Activity) getContext());
	}

	@Override
	protected boolean addViewInLayout(View child, int index,
			ViewGroup.LayoutParams params, boolean preventRequestLayout) {

		try {
			// Children that report isAttached are reattached with attachViewToParent rather than
			// added anew; children that are not controlled views, such as the placeholder
			// TextView, fall through the ClassCastException to the normal add.
			ControlledView cv = (ControlledView) child;
			if (cv.isAttached()) {
				attachViewToParent(child, index, params);

				return true;
			} else {
				return super.addViewInLayout(child, index, params,
						preventRequestLayout);
			}
		} catch (ClassCastException cce) {
			return super.addViewInLayout(child, index, params,
					preventRequestLayout);
		}
	}

	public ControlledView getCurrentView() {

		View tv = null;

		tv = getSelectedView();

		// The adapter's placeholder TextView, or no selection at all, gives null.
		if (tv instanceof TextView) {
			return null;
		}

		return (ControlledView) tv;

	}

	public void goToCurrentLocation() {
		// Skipped while a drag is in progress, so the page is not moved under the user's finger.
		if (!bStealing) {
			int currentLocPosition = ControllerImpl.getInstance()
					.getCurrentLocPosition();

			Message msg = handler.obtainMessage(SET_SELECTION,
					currentLocPosition, -1);
			handler.sendMessage(msg);
		}
	}

	public boolean makeBottomAdCall() {
		boolean ret = false;
		ControlledView view = getCurrentView();
		if (view != null) {
			ret = view.makeBottomAdCall();
		}
		return ret;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void onConfigurationChanged() {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Down and up events also ask the selected page to lay itself out again.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			View child = getCurrentView();
			if (child != null) {
				child.requestLayout();
			}
		}

		// The result of the Gallery's own intercept is ignored; it is called so the gallery can
		// track the gesture.
		super.onInterceptTouchEvent(event);

		mGestureDetector.onTouchEvent(event);

		// Returning true once stealing starts sends the rest of the gesture to onTouchEvent
		// instead of the child page.
		return bStealing;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (ControllerImpl.getInstance().getLocationList() != null) {
			// Dropping any pending update means that, during rapid swiping, only the last selected
			// page is reported.
			handler.removeMessages(UPDATE_CURRENT_LOCATION);
			Message msg = handler.obtainMessage(UPDATE_CURRENT_LOCATION, position,
					0);
			handler.sendMessage(msg);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// if the focus is on an EditBox, deal with it here before others
		View focusedChild = getActivity().getCurrentFocus();
		if (focusedChild != null && focusedChild instanceof EditText) {
			return focusedChild.dispatchKeyEvent(event);
		}

		// else pass to the super to deal with as normal
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// While stealing, children are not repositioned; a new layout pass is requested instead,
		// and it completes once bStealing is cleared.
		if (bStealing) {
			if (getCurrentView() != null) {
				requestLayout();

			}
		} else {
			super.onLayout(changed, l, t, r, b);
		}

	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			synchronized (handler) {
			}

		}

		// The end of any gesture, whether completed or cancelled, stops stealing.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			bStealing = false;
		}

		super.onTouchEvent(event);

		// Always claims the event so that the gallery keeps receiving the rest of the gesture.
		return true;
	}

	public void postFixLayout() {
		// Delays one second so the page has time to settle before the left-edge check in
		// REQUEST_LAYOUT.
		handler.sendEmptyMessageDelayed(REQUEST_LAYOUT, 1000);
	}

	public void reOrient() {
		ControlledView cv = getCurrentView();
		if (cv != null) {
			cv.reOrient();
		}
	}

	public void setAdapter(SpinnerAdapter ad, ControlledView newView) {
		super.setAdapter(ad);
		// The jump is not animated. mLastPostion is the page it shows (the first one when the
		// current location has no position yet), so the resulting selection does not call changeLoc.
		setSelection(ControllerImpl.getInstance().getCurrentLocPosition(), false);
		mLastPostion = getSelectedItemPosition();
	}

	public void setLocation(TwcLocation loc) {
		if (!bStealing) {
			int position = ControllerImpl.getInstance().getLocPosition(loc);

			// Locations without a page position (negative) are ignored.
			if (position >= 0) {
				Message msg = handler.obtainMessage(SET_SELECTION, position,
						-1);
				handler.sendMessage(msg);
			}
		}

	}

	public void startStealing() {
		bStealing = true;
	}

	public void update() {
		// The current view must also implement HeldView for this cast.
		HeldView hv = (HeldView) getCurrentView();
		if (hv != null) {
			hv.update();
		}
	}

	public void updateCurrentView() {
		ControlledView cv = getCurrentView();
		if (cv != null) {
			cv.update();
		}
	}

}
