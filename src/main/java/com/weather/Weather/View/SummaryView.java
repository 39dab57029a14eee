/*
 * Shows one list row per saved location, with its nickname, a home marker and the current
 * conditions text, temperature and icon. setData stores the home location, rebuilds the conditions
 * list through rebuildCCList, attaches listeners and creates the adapter, whose getView binds each
 * row through a ViewWrapper kept in the row's tag. mLocationList and mCCList are parallel lists
 * indexed by row position; setCurrentConditionsData fills one slot and refreshes the list. It
 * relies on setData having set mLocationList and mListView first. A long press builds a
 * per-location context menu whose items call the controller.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.ViewController.SummaryController;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.data.Constants;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.DebugUtil;
import com.weather.dal.LocationType;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>View that provides a summary of current conditions for each location.</p>
 */

public class SummaryView extends ControlledView implements OnCreateContextMenuListener
{
	/**
	 * Row order for the list; index i here matches index i in mCCList.
	 */
	private List<TwcLocation> mLocationList;
	/**
	 * Conditions per row, holding null until data for that location arrives; rebuildCCList keeps
	 * its size equal to mLocationList.
	 */
	private List<CurrentConditionsData> mCCList;
	private ListView mListView;
	private WeatherSummaryListAdapter mAdapter;
	private TwcLocation mHomeLocation;
	/**
	 * Static, so shared by every SummaryView instance; written by onCreateContextMenu.
	 */
	private static int mSelectedPos = -1;
	
	/**
	 * <p>Holds the data displayed by the view and implements a cache for view look-ups.</p>
	 */
	class ViewWrapper {
		/**
		 * Child views cached on first look-up, so a wrapper must stay with the one row view it was
		 * created for; later calls return the cached child whatever view is passed.
		 */
		TextView mDisplayName = null;
		TextView mForecast = null;
		ImageView mHomeIcon = null;
		ImageView mIcon = null;
		/**
		 * Row position last bound by setData, or -1 when unbound; onCreateContextMenu reads it to
		 * find the location.
		 */
		int mPosition = -1;
		
		TextView getDisplayNameView(View v) {
			if (mDisplayName == null) {
				mDisplayName = (TextView)v.findViewById(R.id.display_name);
			}
			return mDisplayName;
		}
		
		TextView getForecastView(View v) {
			if (mForecast == null) {
				mForecast = (TextView)v.findViewById(R.id.forecast);
			}
			return mForecast;
		}

		ImageView getHomeIconView(View v) {
			if (mHomeIcon == null) {
				mHomeIcon = (ImageView)v.findViewById(R.id.home_icon);
			}
			return mHomeIcon;
		}
		
		ImageView getIconView(View v) {
			if (mIcon == null) {
				mIcon = (ImageView)v.findViewById(R.id.wx_icon);
			}
			return mIcon;
		}
		
		public void invalidate() {
			mPosition = -1;
		}

		void setData(int pos, View v) {
			mPosition = pos;
			// Only one list for all data
			TwcLocation nextLoc = mLocationList.get(pos);
            getDisplayNameView(v).setText(nextLoc.getNickname());
            // Keys are compared by value, so a home location object that is not the same instance
            // as the list entry still marks the row.
            if (mHomeLocation == null || (mHomeLocation.getKey().compareTo(nextLoc.getKey()) != 0)) { 
            	getHomeIconView(v).setVisibility(View.INVISIBLE);
            } else {
            	getHomeIconView(v).setVisibility(View.VISIBLE);
            }
            
            CurrentConditionsData cc = mCCList.get(pos);
            // With no conditions for this position yet, the forecast text and icon are cleared.
            if (mCCList != null && cc != null) {
            	StringBuilder sb = new StringBuilder();
            	
	            // Produces the condition text, a space, then whatever appendTemperatureAndUnits
	            // writes for the integer temperature; e.g. text "Cloudy" and temperature 15 give
	            // "Cloudy " followed by that method's output for 15.
	            sb.append(mCCList.get(pos).getText()).append(' ');
	            DataConverter.appendTemperatureAndUnits(sb, cc.getTemp().intValue());
	            
	            getForecastView(v).setText(sb);
	            // The icon code arrives as a string; a non-numeric value falls back to the icon
	            // for -1 rather than failing the row.
	            try {
	                getIconView(v).setImageResource(DataConverter.getWeatherIcon(Integer.parseInt(cc.getWxIcon())));
	            } catch (NumberFormatException nfe) {
	                getIconView(v).setImageResource(DataConverter.getWeatherIcon(-1));
	            }
            } else {
            	getForecastView(v).setText("");
            	getIconView(v).setImageDrawable(null);
            }
		}
	}
	
	/**
	 * Constructor
	 * @param context passes to the super
	 * @param attrs passes to the super 
	 */
	public SummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Synchronized on the view so the two lists are swapped together. The first call only sizes
	 * mCCList to nulls and adopts the list, without notifying, because setData creates the adapter
	 * afterwards.
	 */
	private void  rebuildCCList(List<TwcLocation> locList) {
		synchronized(this) {
			if (mCCList == null) {
				mCCList = new ArrayList<CurrentConditionsData>(Collections.<CurrentConditionsData>nCopies(locList.size(),
				    null));
				mLocationList = locList;
			} else {
				List<CurrentConditionsData> newList = new ArrayList<CurrentConditionsData>(Collections.<CurrentConditionsData>nCopies(locList.size(),null));
				final int count = locList.size();
				int oldLoc = -1;
				
				// Matching uses indexOf, so equals() on TwcLocation decides identity; e.g. old
				// [A,B,C] with conditions [a,b,c] and new [C,A,D] give [c,a,null].
				for (int i=0; i<count; i++) {
					/*
					 * Carry over the conditions of each location that was already
					 * in the old list to its new position.
					 */
					oldLoc = this.mLocationList.indexOf(locList.get(i));
					
					if (oldLoc >= 0) {
						newList.set(i, mCCList.get(oldLoc));
					}
				}
				
				mCCList = newList;
				this.mLocationList = locList;
				
				// Rows must rebind, because positions of surviving locations may have moved.
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private class WeatherSummaryListAdapter extends BaseAdapter {

		public WeatherSummaryListAdapter() {
		}

		/**
		 * Count comes from the location list, so rows appear before any conditions arrive.
		 */
		public int getCount() {
			return mLocationList.size();
		}

		public Object getItem(int pos) {
			return mCCList.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View currentView, ViewGroup parent) {
			View viewToReturn = currentView;
			
			ViewWrapper viewWrapper = null;
			try {
				// A recycled row reuses the wrapper stored in its tag. A view that is not a
				// RelativeLayout, such as an earlier error TextView, is replaced by a newly
				// inflated row.
				if (currentView instanceof RelativeLayout) {
					try {

						viewToReturn = currentView;
						viewWrapper = (ViewWrapper)viewToReturn.getTag();
					} catch (ClassCastException cce) {
						
						return currentView;
					}
				} else {
					
					// A newly inflated row gets a new wrapper in its tag; the wrapper is what
					// onCreateContextMenu later reads.
					viewToReturn = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.summary_line, parent, false);
					viewWrapper = new ViewWrapper();
					viewToReturn.setTag(viewWrapper);
					// The id records the position at inflation only; a recycled row keeps its
					// first id.
					viewToReturn.setId(pos);
				}
				
				viewWrapper.setData(pos, viewToReturn);
			} catch (Exception e) {
				// Any binding failure dumps heap data and shows the exception text in place of the
				// row.
				DebugUtil.dumpHprofData();
				
				TextView textView = new TextView(getContext());
				textView.setText(e.toString());
				
				viewToReturn = textView;
			}
			
			return viewToReturn;
		}

		public boolean hasStableIds() {
			return true;
		}
		
	}
	
	/**
	 * Static and holding only the location captured when the menu was built, so it keeps no
	 * reference to the view.
	 */
	private static class SummaryMenuItemClickListener implements OnMenuItemClickListener {

		TwcLocation location;
		
		public SummaryMenuItemClickListener(TwcLocation loc) {
			location = loc;
		}
		
		public boolean onMenuItemClick(MenuItem item) {
			// The controller's current context supplies the resources and the toast's host
			// activity.
			Activity activity = (Activity)ControllerImpl.getCurrentContext();
			switch (item.getItemId()) {
			case R.id.menu_nickname:
				ControllerImpl.getInstance().showDialogInCurrentContext(
					Constants.DIALOG_NICKNAME, location);
				break;
			case R.id.menu_delete_place:
				try {
					// A false result and an IllegalArgumentException both show the same
					// widget-ownership message; only the false result is also logged.
					if (!ControllerImpl.getInstance().deleteLocation(
							location)) {
						Resources r = activity.getResources();
						CharSequence message = r
							.getString(R.string.unable_to_delete_loc_that_belongs_to_widget);
						Toast.makeText(activity,
							message, Toast.LENGTH_LONG).show();
						
						Log.w("WeatherController", "deletion failed!");
					}
				} catch (IllegalArgumentException e) {
					Resources r = activity.getResources();
					CharSequence message = r
						.getString(R.string.unable_to_delete_loc_that_belongs_to_widget);
					Toast.makeText(activity,
							message, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.menu_set_as_home:
				ControllerImpl.getInstance().setHomeLocation(location);
				break;
			case R.id.menu_unset_as_home:
				ControllerImpl.getInstance().clearHomeLocation();
				break;
			}
			
			// Returns true for every item, including ids not matched by the switch.
			return true;
		}
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		// The inherited header flag is cleared before the base class handles the attach.
		headerOn = false;
		super.onAttachedToWindow();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The position comes from the row's wrapper rather than from menuInfo, so it is the
		// position last bound to that row.
		ViewWrapper vw = (ViewWrapper)((AdapterContextMenuInfo)menuInfo).targetView.getTag();
		mSelectedPos = vw.mPosition;
		final TwcLocation loc = mLocationList.get(mSelectedPos);

		menu.setHeaderTitle(loc.getNickname());
		menu.setHeaderIcon(android.R.drawable.arrow_down_float);
				
		OnMenuItemClickListener summaryMenuItemClickListener = new SummaryMenuItemClickListener(loc);
		
		MenuInflater mi = ((Activity)getContext()).getMenuInflater();
		mi.inflate(R.menu.menu_summary_context, menu);
		
		menu.findItem(R.id.menu_nickname).setOnMenuItemClickListener(summaryMenuItemClickListener);
		MenuItem unsetAsHomeMenuItem = menu.findItem(R.id.menu_unset_as_home);
		MenuItem setAsHomeMenuItem = menu.findItem(R.id.menu_set_as_home);
		menu.findItem(R.id.menu_delete_place).setOnMenuItemClickListener(summaryMenuItemClickListener);

		setAsHomeMenuItem.setOnMenuItemClickListener(summaryMenuItemClickListener);
		unsetAsHomeMenuItem.setOnMenuItemClickListener(summaryMenuItemClickListener);
		
		// Exactly one of set/unset home is visible; here equals() is used, while the row's home
		// icon compares keys.
		if (mHomeLocation != null && mHomeLocation.equals(loc)) {
			unsetAsHomeMenuItem.setVisible(true);
			setAsHomeMenuItem.setVisible(false);
		} else {
			setAsHomeMenuItem.setVisible(true);
			unsetAsHomeMenuItem.setVisible(false);
		}
		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = super.onInterceptTouchEvent(event);
	
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);

		return result;
	}
	
    /**
	 * <p>Loads current conditions data into the list adapter.</p>
	 * @param location The {@link TwcLocation} for the associated data.
	 * @param currentConditionsData The data to be loaded.
	 */
	public void setCurrentConditionsData(TwcLocation location, CurrentConditionsData currentConditionsData) {
		// An unknown location changes no slot, but the list is still created or refreshed below.
		int item = mLocationList.indexOf(location);
		if(item != -1){
			mCCList.set(item, currentConditionsData);
		}
		
		// Conditions may arrive before the adapter exists, in which case the first call creates
		// it.
		if (mAdapter == null) {
			mAdapter = new WeatherSummaryListAdapter();
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * <p>Binds the data to the associate panel view.</p>
	 * @param locationList The location list.
	 * @param homeLocation The current home location.
	 */
	public void setData(List<TwcLocation> locationList, TwcLocation homeLocation){
		// A null list is ignored entirely, including the home location argument.
		if(locationList != null){
			mHomeLocation = homeLocation;
			rebuildCCList(locationList);
			
			// The list is looked up and its listeners reattached on every call; only the adapter
			// is created once.
			mListView = (ListView)findViewById(R.id.summary_list);
	        mListView.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped row position is passed on, so it must match the controller's own
					// location order.
					ControllerImpl.getInstance().gotoChicklet(R.id.RightNowChicklet, position);
				}
	        });
	        
	        mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Returning false leaves the long press unhandled, letting the ListView open
					// the context menu registered below.
					return false;
				}
	        });
	        mListView.setOnCreateContextMenuListener(this);
	        
	        if (mAdapter == null) {
	        	mAdapter = new WeatherSummaryListAdapter();
	        	mListView.setAdapter(mAdapter);
	        }
		}
	}
	
	/**
	 * <p>Requests the
	 * {@link SummaryController} to update its list adapter with new weather data for a specific location.</p>
	 * @param key The key of the location to be updated.
	 * @param locaType The {@link LocationType} for the key.
	 */
	public void updateLoc(String key, LocationType locaType) {
		// If setData has not run, the controller's location list is adopted so the key can still
		// be resolved.
		if (mLocationList == null) {
			mLocationList = ControllerImpl.getInstance().getLocationList();
		}
		if (mLocationList != null) {
			final int size = mLocationList.size();
			for (int i = 0; i < size; i++) {
				TwcLocation loc = mLocationList.get(i);
				// Both key and location type must match; only the first match is forwarded.
				if (loc.getKey().equals(key) && loc.getType() == locaType) {
					((SummaryController)mViewController).updateLoc(loc);
					break;
				}
				
			}
		}
	}
}
