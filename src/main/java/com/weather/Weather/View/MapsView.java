/*
 * Hosts a weather map and drives its layers, data points, zoom controls, animation button and
 * location selection. A single map view is kept in a static soft reference and shared by every
 * instance. Each attach adds that map view and wires the chicklet buttons. init() then builds one
 * overlay from saved preferences and replays any data held back by setData. Redraws, zoom steps
 * and the fading of the zoom controls all go through one Handler. The flags mBoolDrawing,
 * mBoolClearToDraw and mBoolRedrawPending let gestures suppress drawing and stop redraw requests
 * from piling up. Detaching saves the layer, points, satellite and traffic state back to
 * preferences.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.weather.Weather.Chicklets.ChickletButton;
import com.weather.Weather.R;
import com.weather.Weather.ViewController.MapsController;
import com.weather.Weather.activity.AdProperties;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.data.Constants;
import com.weather.Weather.maps.DataPointType;
import com.weather.Weather.maps.WeatherMapView;
import com.weather.Weather.maps.WeatherOverlayStyle;
import com.weather.Weather.maps.twcMapOverlay;
import com.weather.Weather.maps.twcSelectLocation;
import com.weather.Weather.util.MyLocation;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.WeatherAlertsData;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.TimeZone;

public class MapsView extends ControlledView implements ChickletButton.OnActionListener, OnCreateContextMenuListener, OnMenuItemClickListener  {

	private static final String TAG ="MapsView";
	
	/**
	 * Delay between overlay series refreshes, in milliseconds: 300000 ms is five minutes.
	 */
	private static final long UPDATE_DELAY = 300000;
	/**
	 * Message codes the handler dispatches on; each must stay distinct so that removeMessages
	 * cancels only its own kind.
	 */
	private static final int LOADSERIESLIST_MSG = 3;
	private static final int REDRAWMAP_MSG = 2;
	private static final int ZOOM_IN_MSG = 4;
	private static final int ZOOM_OUT_MSG = 5;
	private static final int HIDE_ZOOM_MSG = 6;
	private static final int SHOW_ZOOM_MSG = 7;

	/**
	 * Static, so the map view survives across instances and attach cycles until the garbage
	 * collector clears it; every use must check both the reference and get() for null.
	 */
	private static SoftReference<WeatherMapView> mTwcMapView;

	private float mDensity;
	/**
	 * Set by StartDraw and cleared only by DrawComplete, so while it is true further StartDraw
	 * calls return at once.
	 */
	private boolean mBoolDrawing;
	/**
	 * False from startGesture until gestureDone or processFling, and redrawMap does nothing while
	 * it is false.
	 */
	private boolean mBoolClearToDraw = true;
	
	private boolean mBoolTrafficState;
	private boolean mBoolSatelliteState;
	/**
	 * True while a REDRAWMAP_MSG is queued, so redrawMap does not queue a second one; cleared when
	 * the message runs or a gesture starts.
	 */
	private boolean mBoolRedrawPending;
	/**
	 * Tracks whether the zoom controls are faded in, so showZoom only sends SHOW_ZOOM_MSG when
	 * they are hidden.
	 */
	private boolean mBoolShowing;
	private boolean bAttached = false;  // is the view already attached to a window?
	//TODO: Are there multithreaded consequences here?
	private twcSelectLocation mSearchResult;
	/**
	 * Computed by UpdateMapAnimationControls; the play button's listener starts an animation only
	 * while it is true.
	 */
	private boolean mAnimationAvail;
	private boolean mBoolTrafficCamsAvail;
	/**
	 * Last location the map was centered on; setData recenters only when a different location
	 * arrives.
	 */
	private TwcLocations.TwcLocation currentLoc = null;

	// data held until the view is attached to a window
	private TwcLocations.TwcLocation mHoldLoc;
	private CurrentConditionsData mHoldCC;
	private List<WeatherAlertsData> mHoldSev;

	/**
	 * Fade pair for the zoom controls; init sets fillAfter on both so each child keeps its final
	 * alpha after the fade ends.
	 */
	private AlphaAnimation animFadeIn = new AlphaAnimation(0.0f, 1.0f);
	private AlphaAnimation animFadeOut = new AlphaAnimation(1.0f, 0.0f);
	
	/**
	 * Created with no Looper argument, so it binds to the thread that builds the view, and every
	 * message below runs on that thread.
	 */
	private final Handler handler = new Handler() {

		// Kept as handler fields and looked up again on each hide or show message, because the
		// controls live in the activity layout.
		ZoomControls zoomControls;
		int numChildren;

		@Override
		public void handleMessage(Message msg) {						
			switch (msg.what) {		
			// Clearing the pending flag after invalidating lets the next redrawMap call queue a
			// new message.
			case REDRAWMAP_MSG:								
				if (mTwcMapView != null) {
					WeatherMapView view = mTwcMapView.get();
					if (view != null) {
						view.invalidate();						
					}
				}
				mBoolRedrawPending = false;				
				break;

			// Refreshes the overlay's series, then re-queues itself, so once started it repeats
			// every five minutes until the message is removed.
			case LOADSERIESLIST_MSG:
				twcMapOverlay overlay = getWeatherOverlay();
				overlay.updateSeries();
				handler.sendMessageDelayed(handler.obtainMessage(LOADSERIESLIST_MSG), UPDATE_DELAY);
				break;			
			// Each zoom step first pushes the auto-hide back by resetHideZoom, so the controls
			// stay visible while the user keeps zooming.
			case ZOOM_IN_MSG:
				resetHideZoom();
				if (mTwcMapView != null) {
					WeatherMapView view = mTwcMapView.get();
					if (view != null) {
						view.getController().zoomIn();
					}
				}				
				break;
			case ZOOM_OUT_MSG:
				resetHideZoom();
				if (mTwcMapView != null) {
					WeatherMapView view = mTwcMapView.get();
					if (view != null) {
						view.getController().zoomOut();
					}
				}				
				break;
			// Fades out every child of the zoom controls; mBoolShowing is cleared only when the
			// controls were found.
			case HIDE_ZOOM_MSG:
				zoomControls = (ZoomControls) ( (Activity) getContext() ).findViewById(R.id.map_zoom_controls);
				if (zoomControls != null) {
					numChildren = zoomControls.getChildCount();
					for (int i = 0; i < numChildren; i++) {
						zoomControls.getChildAt(i).clearAnimation();
						zoomControls.getChildAt(i).startAnimation(animFadeOut);
					}
					mBoolShowing = false;
				}
				break;
			// Fades the children back in and arms the four second auto-hide.
			case SHOW_ZOOM_MSG:
				zoomControls = (ZoomControls) ( (Activity) getContext() ).findViewById(R.id.map_zoom_controls);
				if (zoomControls != null) {
					mBoolShowing = true;
					numChildren = zoomControls.getChildCount();
					for (int i = 0; i < numChildren; i++) {
						zoomControls.getChildAt(i).clearAnimation();
						zoomControls.getChildAt(i).startAnimation(animFadeIn);
					}	
					resetHideZoom();
				}
				break;
			default :
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * The layout editor skips the toast and the density lookup; mDensity stays 0 there.
	 */
	public MapsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setClickable(true);
			Toast.makeText((Activity) getContext(), R.string.balloon_msg, Toast.LENGTH_LONG).show();
			mDensity = ControllerImpl.getDisplayMetrics().density;
			setClickable(true);
		}
	}
	
	/**
	 * Stops any running animation, then decides whether the current style can animate. Traffic
	 * mode turns animation off for every style. Otherwise only Radar, Sat, SatRad, Temp and
	 * EuroRad allow it. The play button is reset to its play icon and shown or hidden to match,
	 * and the whole control row is hidden when neither animation nor traffic cams are available.
	 */
	private void UpdateMapAnimationControls() {
		twcMapOverlay overlay = getWeatherOverlay();
		overlay.animate(false, false);
		WeatherMapView view;
		if (mTwcMapView == null) {
			return;
		}

		view = mTwcMapView.get();
		if (view == null) {
			return;
		}
		
		mAnimationAvail = false;
		if(mBoolTrafficState)
		{
			mAnimationAvail = false;
		}
		else
		{
			switch (overlay.getWeatherStyle())
			{
			case Radar:
			case Sat:
			case SatRad:
			case Temp:
			case EuroRad:
				mAnimationAvail = true;
				break;
			case DewPoint:
			case FeelsLike:
			case Rain:
			case Snow:
			case TempChange:
			case UV:
			case WindSpeed:
			default:
				mAnimationAvail = false;
				break;			
			}
			
		}
			
		ImageView v = (ImageView) findViewById(R.id.mapbuttonPlay);
		
		if (v != null) {	
			
			Drawable newDraw = getResources().getDrawable(R.drawable.android_standard_map_play);
			v.setImageDrawable(newDraw);
			v.setEnabled(mAnimationAvail);	
			
			if(mAnimationAvail)
				v.setVisibility(View.VISIBLE);
			else
				v.setVisibility(View.GONE);
			
		}				
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.map_controls);
				
		if(!mBoolTrafficCamsAvail && !mAnimationAvail)		
			ll.setVisibility(View.GONE);
		else
			ll.setVisibility(View.VISIBLE);
	}

	/**
	 * Applies a menu choice to the map and returns true only for ids it recognizes. A weather
	 * layer turns traffic off, sets the style, then refreshes the title and animation controls,
	 * which both read the new style, and redraws. The traffic entry turns traffic on and sets the
	 * style to None. Point entries change the data point type, mode entries toggle satellite, and
	 * every layer or point choice also posts an ad call.
	 */
	private boolean applyMenuChoice(MenuItem item) {
		twcMapOverlay overlay;
		
		if (mTwcMapView == null) {
			return false;
		}
		
		overlay = getWeatherOverlay();
		boolean handled = false;
		
		{
			WeatherMapView view = mTwcMapView.get();
			if (view == null) {
				return false;
			}
			
			switch (item.getItemId()) {
			case R.id.menu_mylocation:
				// The location arrives later through the callback, and the controller moves the
				// map there.
				new MyLocation(new MyLocation.LocationHandler() {
					@Override
					public void onLocationChanged(Location location) {
						((MapsController)mViewController).gotoLoc(location);
					}
				}, getContext()).calculate();
				handled = true;
				break;
			case R.id.menu_map_layer_radar:
				mBoolTrafficState = false;
				view.setTraffic(mBoolTrafficState);
				if (overlay != null) {
					overlay.setWeatherStyle(WeatherOverlayStyle.Radar);
					updateTitle();
					UpdateMapAnimationControls();
					StartDraw(0);
				}
				handled = true;
				break;

			case R.id.menu_map_layer_clouds:
				mBoolTrafficState = false;
				view.setTraffic(mBoolTrafficState);
				if (overlay != null) {
					overlay.setWeatherStyle(WeatherOverlayStyle.Sat);
					updateTitle();
					UpdateMapAnimationControls();
					StartDraw(0);
				}
				handled = true;
				break;

			case R.id.menu_map_layer_clouds_radar:
				mBoolTrafficState = false;
				view.setTraffic(mBoolTrafficState);
				if (overlay != null) {
					overlay.setWeatherStyle(WeatherOverlayStyle.SatRad);
					updateTitle();
					UpdateMapAnimationControls();
					StartDraw(0);
				}
				handled = true;
				break;
			case R.id.menu_map_layer_temp:
				mBoolTrafficState = false;
				view.setTraffic(mBoolTrafficState);
				if (overlay != null) {
					overlay.setWeatherStyle(WeatherOverlayStyle.Temp);
					updateTitle();
					UpdateMapAnimationControls();
					StartDraw(0);
				}
				handled = true;
				break;
			case R.id.menu_map_layer_rain:
				mBoolTrafficState = false;
				view.setTraffic(mBoolTrafficState);
				if (overlay != null) {
					overlay.setWeatherStyle(WeatherOverlayStyle.Rain);
					updateTitle();
					UpdateMapAnimationControls();
					StartDraw(0);
				}
				handled = true;
				break;
			case R.id.menu_map_layer_snow:
				mBoolTrafficState = false;
				view.setTraffic(mBoolTrafficState);
				if (overlay != null) {
					overlay.setWeatherStyle(WeatherOverlayStyle.Snow);
					updateTitle();
					UpdateMapAnimationControls();
					StartDraw(0);
				}
				handled = true;
				break;
			case R.id.menu_map_layer_wind:
				mBoolTrafficState = false;
				view.setTraffic(mBoolTrafficState);
				if (overlay != null) {
					overlay.setWeatherStyle(WeatherOverlayStyle.WindSpeed);
					updateTitle();
					UpdateMapAnimationControls();
					StartDraw(0);
				}
				handled = true;
				break;
			case R.id.menu_map_layer_traffic:
				mBoolTrafficState = true;
				view.setTraffic(mBoolTrafficState);
				if (overlay != null) {
					overlay.setWeatherStyle(WeatherOverlayStyle.None);
					updateTitle();
					UpdateMapAnimationControls();
					StartDraw(0);
				}
				handled = true;
				break;
			// Point types change only which markers are drawn, so the title and animation controls
			// are left as they are.
			case R.id.menu_map_points_cities:
				overlay.setDataPointType(DataPointType.City);
				StartDraw(0);
				handled = true;
				break;
			case R.id.menu_map_points_airports:
				overlay.setDataPointType(DataPointType.Airport);
				StartDraw(0);
				handled = true;
				break;
			case R.id.menu_map_points_golf:
				overlay.setDataPointType(DataPointType.Golf);
				StartDraw(0);
				handled = true;
				break;
			case R.id.menu_map_points_parks:
				overlay.setDataPointType(DataPointType.Recreation);
				StartDraw(0);
				handled = true;
				break;
			case R.id.menu_map_points_schools:
				overlay.setDataPointType(DataPointType.School);
				StartDraw(0);
				handled = true;
				break;
			case R.id.menu_map_points_lakes:
				overlay.setDataPointType(DataPointType.Lakes);
				StartDraw(0);
				handled = true;
				break;
			case R.id.menu_map_points_none:
				overlay.setDataPointType(DataPointType.None);
				StartDraw(0);
				handled = true;
				break;
			// Road and satellite modes only switch the base map; the weather style and point type
			// stay unchanged.
			case R.id.menu_map_mode_road:
				mBoolSatelliteState = false;
				view.setSatellite(mBoolSatelliteState);
				StartDraw(0);
				handled = true;
				break;
			case R.id.menu_map_mode_sat:
				mBoolSatelliteState = true;
				view.setSatellite(mBoolSatelliteState);
				StartDraw(0);
				handled = true;
				break;
			}	
			
			// Only layer and point choices post an ad call; the location and mode entries do not.
			switch (item.getItemId()) {
				case R.id.menu_map_layer_radar:
				case R.id.menu_map_layer_clouds:
				case R.id.menu_map_layer_clouds_radar:
				case R.id.menu_map_layer_temp:
				case R.id.menu_map_layer_rain:
				case R.id.menu_map_layer_snow:
				case R.id.menu_map_layer_wind:
				case R.id.menu_map_layer_traffic:
				case R.id.menu_map_points_cities:
				case R.id.menu_map_points_airports:
				case R.id.menu_map_points_golf:
				case R.id.menu_map_points_parks:
				case R.id.menu_map_points_schools:
				case R.id.menu_map_points_lakes:
				case R.id.menu_map_points_none: {
					
					//If the option is chosen, we call the postAdCall() in the ControllerImpl 
					ControllerImpl.getInstance().postAdCall();
					
					break;
				}			
			}
		}		

		return handled;
		
	}
	
	/**
	 * Returns the first twcMapOverlay in the map's overlay list. It returns null when the map view
	 * is gone, when no such overlay is present, or when any exception is thrown while looking.
	 */
	private twcMapOverlay getWeatherOverlay() {
		
		try {	
			
			if (mTwcMapView == null) {
				return null;
			}
			
			WeatherMapView view = mTwcMapView.get();
			if (view == null) {
				return null;
			}
			
			List<Overlay> o = view.getOverlays();
			for (Overlay ov:o) {
				if (ov instanceof twcMapOverlay) {
					return (twcMapOverlay)ov;
				}
			}
			
			Log.w("MAPS","No overlay found");
			return null;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	//If this method is true then the future animation datapoint series are available
	private boolean isFutureAnimationAvailable()
	{
		twcMapOverlay overlay;
		
		// Converts to whole seconds and compares against a fixed epoch-seconds threshold; once the
		// clock passes it this method returns false. Before that, the result requires both the
		// controller's new-feature check and the overlay's inLower48 test, and EuroRad outside
		// traffic mode is always refused.
		long currTime = System.currentTimeMillis()/1000;
		if (currTime <= 1325376000) {
			overlay = getWeatherOverlay();
			overlay.animate(false, false);					
			
			if (mTwcMapView != null) {
				WeatherMapView view = mTwcMapView.get();				
				if (view != null) {					
					
					boolean available = ControllerImpl.getInstance().canUseNewFeatures() && overlay.inLower48(view);
					
					if(!mBoolTrafficState && (overlay.getWeatherStyle() == WeatherOverlayStyle.EuroRad))
					{
						return false;
					}					
					return available;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks the layer entry that matches the current style and hides the regional layers when the
	 * overlay reports the map is outside inLower48. findItem returns null when the inflated menu
	 * lacks an item, so the dew point, UV, feels-like and temperature change entries are
	 * null-checked before use.
	 */
	private void prepareLayers(Menu menu, twcMapOverlay overlay) {
		if (mTwcMapView != null) {
			WeatherMapView view = mTwcMapView.get();
			if(view != null) {
				ControllerImpl.getInstance().getCurrentLoc();
				if(mBoolTrafficState)
				{
					menu.findItem(R.id.menu_map_layer_traffic).setChecked(true);
				}
				
				// EuroRad has no entry of its own and shows as the radar entry.
				if((overlay.getWeatherStyle() == WeatherOverlayStyle.Radar) || (overlay.getWeatherStyle() == WeatherOverlayStyle.EuroRad)) {
					menu.findItem(R.id.menu_map_layer_radar).setChecked(true);
				}
				if(overlay.getWeatherStyle() == WeatherOverlayStyle.Sat) {
					menu.findItem(R.id.menu_map_layer_clouds).setChecked(true);
				}
				boolean inLower48 = overlay.inLower48(view);
				MenuItem menuClouds = menu.findItem(R.id.menu_map_layer_clouds_radar);
				menuClouds.setVisible(inLower48);
				if(overlay.getWeatherStyle() == WeatherOverlayStyle.SatRad) {
					menuClouds.setChecked(true);
				}
				MenuItem menuRain = menu.findItem(R.id.menu_map_layer_rain);
				 menuRain.setVisible(inLower48);
				if(overlay.getWeatherStyle() == WeatherOverlayStyle.Rain) {
					menuRain.setChecked(true);
				}
				MenuItem menuSnow = menu.findItem(R.id.menu_map_layer_snow);
				menuSnow.setVisible(inLower48);
				if(overlay.getWeatherStyle() == WeatherOverlayStyle.Snow) {
					menuSnow.setChecked(true);
				}
				MenuItem menuTemp = menu.findItem(R.id.menu_map_layer_temp);
				menuTemp.setVisible(inLower48);
				if(overlay.getWeatherStyle() == WeatherOverlayStyle.Temp) {
					menuTemp.setChecked(true);
				}
				MenuItem menuWind = menu.findItem(R.id.menu_map_layer_wind);
				menuWind.setVisible(inLower48);
				if(overlay.getWeatherStyle() == WeatherOverlayStyle.WindSpeed) {
					menuWind.setChecked(true);
				}
				MenuItem menuDewPoint = menu.findItem(R.id.menu_map_layer_dewpoint);
				if(menuDewPoint != null)
				{
					menuDewPoint.setVisible(inLower48);
					if(overlay.getWeatherStyle() == WeatherOverlayStyle.DewPoint) {
						menuDewPoint.setChecked(true);
					}
				}
				MenuItem menuUV = menu.findItem(R.id.menu_map_layer_uv);
				if(menuUV != null)
				{
					menuUV.setVisible(inLower48);
					if(overlay.getWeatherStyle() == WeatherOverlayStyle.UV) {
						menuUV.setChecked(true);
					}
				}
				MenuItem menuFeels = menu.findItem(R.id.menu_map_layer_feels_like);
				
				if(menuFeels != null)
				{					
					menuFeels.setVisible(inLower48);
					if(overlay.getWeatherStyle() == WeatherOverlayStyle.FeelsLike) {
						menuFeels.setChecked(true);
					}
				}
				MenuItem menuTempChange = menu.findItem(R.id.menu_map_layer_temp_change);
				if(menuTempChange != null)
				{
					menuTempChange.setVisible(inLower48);
					if(overlay.getWeatherStyle() == WeatherOverlayStyle.TempChange) {
						menuTempChange.setChecked(true);
					}						}
			}
		}		
	}

	/**
	 * Exactly one of the two mode entries is checked, based on mBoolSatelliteState.
	 */
	private void prepareModes(Menu menu) {
		if (mBoolSatelliteState) {
			menu.findItem(R.id.menu_map_mode_sat).setChecked(true);
		} else {
			menu.findItem(R.id.menu_map_mode_road).setChecked(true);
		}
	}

	/**
	 * Checks the entry that matches the overlay's current data point type; each comparison is
	 * independent, so a type with no entry leaves none checked.
	 */
	private void preparePoints(Menu menu, twcMapOverlay overlay) {
		
		if(overlay.getDataPointType() == DataPointType.City) {
			menu.findItem(R.id.menu_map_points_cities).setChecked(true);
		}
		if(overlay.getDataPointType() == DataPointType.School) {
			menu.findItem(R.id.menu_map_points_schools).setChecked(true);
		}
		if(overlay.getDataPointType() == DataPointType.Airport) {
			menu.findItem(R.id.menu_map_points_airports).setChecked(true);
		}
		if(overlay.getDataPointType() == DataPointType.Recreation) {
			menu.findItem(R.id.menu_map_points_parks).setChecked(true);
		}
		if(overlay.getDataPointType() == DataPointType.Golf) {
			menu.findItem(R.id.menu_map_points_golf).setChecked(true);
		}
		if(overlay.getDataPointType() == DataPointType.Lakes) {
			menu.findItem(R.id.menu_map_points_lakes).setChecked(true);
		}
		if(overlay.getDataPointType() == DataPointType.None) {
			menu.findItem(R.id.menu_map_points_none).setChecked(true);
		}	
	}
	
	/**
	 * Sets the activity title from the current style. Traffic and None share the traffic title,
	 * and a style with no case here, such as EuroRad or UV, leaves the previous title in place.
	 */
	private void updateTitle() {
		
		twcMapOverlay overlay = getWeatherOverlay();
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.Radar) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_radar);			
		}
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.Sat) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_clouds);			
		}
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.SatRad) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_clouds_radar);			
		}		
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.Traffic) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_traffic);			
		}
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.None) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_traffic);			
		}
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.Temp) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_temp);			
		}
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.Rain) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_rain);			
		}
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.Snow) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_snow);			
		}
		if(overlay.getWeatherStyle() == WeatherOverlayStyle.WindSpeed) {
			((Activity) getContext()).setTitle(R.string.menu_title_em_wind);			
		}
	}

	/**
	 * Sets the zoom level and then the center. In portrait, the point 55 pixels above the target
	 * becomes the center, so the target sits 55 pixels below the middle of the map. For example, a
	 * target projected to y 400 gives a center at y 345.
	 */
	public void CenterMap(GeoPoint g, int level) {
		if (mTwcMapView == null) {
			return;
		}
		
		WeatherMapView view = mTwcMapView.get();
		if (view == null) {
			return;
		}
		
		MapController mapLocation = view.getController();
		mapLocation.setZoom(level);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Point p = new Point();
			view.getProjection().toPixels(g, p);
			g = view.getProjection().fromPixels(p.x, (p.y-55));
		}
		
		mapLocation.setCenter(g);		
	}
	
	/**
	 * Deselects by handing null to the overlay.
	 */
	public void ClearSelected()	{
		twcMapOverlay overlay = getWeatherOverlay();
		overlay.setSelected(null);
	}

	/**
	 * Returns false between startGesture and the gestureDone or processFling call that ends the
	 * gesture.
	 */
	public boolean ClearToDraw() {
		return mBoolClearToDraw;
	}

	/**
	 * Clears the drawing flag so the next StartDraw can proceed, and hides the title bar progress
	 * spinner.
	 */
	public void DrawComplete() {
		mBoolDrawing = false;
		((Activity) getContext()).setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * A chicklet action opens that chicklet's context menu, which onCreateContextMenu fills
	 * according to the chicklet's id.
	 */
	@Override
	public void OnAction(View view) {
		view.showContextMenu();
		
	}

	/**
	 * Ignored while a draw is in progress. A delay of 0 becomes 100 ms. The spinner is shown
	 * before the redraw is queued, and mBoolDrawing stays set until DrawComplete, even if
	 * redrawMap declines to queue because a redraw is already pending or a gesture is active.
	 */
	public void StartDraw(int delay) {
		if (mBoolDrawing) {
			return;
		}
		
		mBoolDrawing = true;
		if (delay == 0) {
			delay = 100;
		}
		
		((Activity) getContext()).setProgressBarIndeterminateVisibility(true);
		redrawMap(delay);
	}
	
	/**
	 * Ends a gesture: reopens drawing and queues a redraw half a second later.
	 */
	public void gestureDone() {
		mBoolClearToDraw = true;
        StartDraw(500);
	}
	
	/**
	 * Adds the current layer and point labels from getLayer and getPoints to the properties built
	 * by the superclass.
	 */
	@Override
	public AdProperties getAdProperties(String entry, boolean logSession) {	
		AdProperties adProperties = super.getAdProperties(entry, logSession);
		adProperties.setLayer(getLayer());
		adProperties.setPoints(getPoints());	
		return adProperties;		 
	}

	/**
	 * returns the layer value which is being used as metrics
	 * */
	public String getLayer() {
		// Maps the overlay style to a label, with nl when there is no overlay. Radar and Sat both
		// give clouds; any style not listed, such as WindSpeed, None or EuroRad, keeps nl.
		String localPoints = "nl";
		twcMapOverlay overlay = getWeatherOverlay();
		if (overlay == null) {
			return localPoints;
		}
		
		WeatherOverlayStyle moduleType = overlay.getWeatherStyle();
		switch (moduleType) {
			case Radar:
			case Sat:
				localPoints = "clouds";
			    break;
			case SatRad:
				localPoints = "radar_clouds";
				break;
			case Temp:
				localPoints = "temp";
				break;
			case FeelsLike:
				localPoints = "feels";
				break;
			case Rain:
				localPoints = "24h_rain";
				break;
			case Snow:
				localPoints = "24h_snow";
				break;
			case UV:
				localPoints = "uv";
				break;
			
		}
		return localPoints;
	}

	/**
	 * returns the points value which is being used as metrics
	 * */
	public String getPoints() {
		// Same scheme for the data point type; nl is returned only when there is no overlay,
		// because every type listed sets its own label.
		String localPoints = "nl";
		twcMapOverlay overlay = getWeatherOverlay();
		if (overlay == null) {
			return localPoints;
		}
		DataPointType pointType = overlay.getDataPointType();
		switch (pointType) {
			case City:
				localPoints = "cities";
			    break;
			case School:
				localPoints = "schools";
				break;
			case Airport:
				localPoints = "airports";
				break;
			case Recreation:
				localPoints = "parks";
				break;
			case Golf:
				localPoints = "golf";
				break;
			case Lakes:
				localPoints = "lake";
				break;
			case None:
				localPoints = "none";
				break;
			
		}
		return localPoints;
	}
	public twcSelectLocation getSearchResult() {
		return mSearchResult;	}
	
	/**
	 * Starts the overlay animation: opt 0 calls animate(true, false), and any other value calls
	 * animate(true, true). The play button then shows the pause icon.
	 */
	public void handleAnimation(int opt) {
		twcMapOverlay overlay;
		
		overlay = getWeatherOverlay();
		if (overlay != null) {
			if (opt == 0) {
				overlay.animate(true, false);
			}
			else {
				overlay.animate(true, true);
			}
		}		
		
		ImageView v = (ImageView) ( (Activity) getContext() ).findViewById(R.id.mapbuttonPlay);
		Drawable newDraw = getResources().getDrawable(R.drawable.android_standard_map_pause);
		v.setImageDrawable(newDraw);
	}
	
	/**
	 * Restores the style and point type from preferences, with Radar and City as defaults. valueOf
	 * throws IllegalArgumentException if a stored name matches no constant.
	 */
	public void init() {	
		WeatherOverlayStyle style = WeatherOverlayStyle.Radar;
		DataPointType type = DataPointType.City;
		
		SharedPreferences map_prefs = getContext().getSharedPreferences("twcmapprefs", Context.MODE_PRIVATE);
		
		if (map_prefs != null) {
			String sStyle = map_prefs.getString("MapLayer", "Radar");

			if (sStyle != null) {
				style = WeatherOverlayStyle.valueOf(sStyle);
			}	
		}
		
		if (map_prefs != null) {
			String sPoints = map_prefs.getString("MapPoints", "City");
			if (sPoints != null) {
				type = DataPointType.valueOf(sPoints);
			}	
		}
		
		// The MapMade key holds the satellite flag; onDetachedFromWindow writes it under the same
		// name.
		mBoolSatelliteState = map_prefs.getBoolean("MapMade", false);
		mBoolTrafficState = map_prefs.getBoolean("MapTraffic", false);
		
		if (mTwcMapView != null) {
			WeatherMapView view = mTwcMapView.get();
			if (view != null) {
				
				// The overlay gets this view so it can call back into it.
				twcMapOverlay overlay = new twcMapOverlay(getContext(), this);			
			
				List<Overlay> listOfOverlays = view.getOverlays();
				// Any previous overlays are discarded, so getWeatherOverlay() finds only this new one.
				listOfOverlays.clear();
				listOfOverlays.add(overlay);
				overlay.setDataPointType(type);
				overlay.setWeatherStyle(style);
				updateTitle();
				view.setSatellite(mBoolSatelliteState);
				view.setTraffic(mBoolTrafficState);
				
			}
		}
		
		// The play button toggles. While animating it stops, rewinds and restores the play icon.
		// Otherwise, if animation is allowed, it either opens the animation dialog when future
		// frames are available or starts a plain animation.
		ImageView buttonAnimate = (ImageView)((Activity) getContext()).findViewById(R.id.mapbuttonPlay);
		
		if (buttonAnimate != null) {
			buttonAnimate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					twcMapOverlay currentOverlay = getWeatherOverlay();
					if (currentOverlay.IsAnimating()) {
						currentOverlay.animate(false, false);
						currentOverlay.resetCurrentFrame();
						Drawable newDraw = getResources().getDrawable(R.drawable.android_standard_map_play);
						buttonAnimate.setImageDrawable(newDraw);							
					} else if (mAnimationAvail) {
						
						if(isFutureAnimationAvailable())
						{
							((Activity)getContext()).showDialog(Constants.DIALOG_ANIMATION);
						}
						else
						{							

							handleAnimation(0);

						}
					}
				}
			});
		}
		// Runs after the overlay is installed so it reads the restored style and traffic state.
		UpdateMapAnimationControls();
		
		// fillAfter keeps a faded-out control invisible instead of snapping back to full alpha.
		animFadeIn.setFillAfter(true);
		animFadeOut.setFillAfter(true);
		
		ZoomControls controls = (ZoomControls) ( (Activity) getContext() ).findViewById(R.id.map_zoom_controls);
		// SHOW is sent before the zoom step; both go to the same handler queue and run in that
		// order.
		controls.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {		
				handler.sendEmptyMessage(SHOW_ZOOM_MSG);
				handler.sendEmptyMessage(ZOOM_IN_MSG);
			}
		});	
		
		controls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {				
				handler.sendEmptyMessage(SHOW_ZOOM_MSG);
				handler.sendEmptyMessage(ZOOM_OUT_MSG);
			}
		});
		
		// The controls start visible and hide themselves after four seconds unless used.
		mBoolShowing = true;
		resetHideZoom();
		
		// bAttached must be true before this setData call, or the held data would just be stored
		// again instead of applied.
		bAttached = true;
		
		setData(mHoldLoc, mHoldCC, mHoldSev);
	}

	/**
	 * Reuses the shared map view when the soft reference still holds it and otherwise creates a
	 * new one. It is added at index 0 so it sits beneath the view's other children. It then wires
	 * the three menu chicklets and the hurricane chicklet, and calls init.
	 */
	@Override
	protected void onAttachedToWindow() {
		headerOn = false;
		super.onAttachedToWindow();	
		
		if (!isInEditMode()) {
			WeatherMapView view = null;
			if (mTwcMapView != null) {
				view = mTwcMapView.get();
			}
			if (view == null) {		
				view = new WeatherMapView(getContext());
				mTwcMapView = new SoftReference<WeatherMapView>(view);			
			}
			
			addView(view, 0);
			
			ChickletButton chicklet = (ChickletButton) getRootView().findViewById(R.id.chickletSubNavPoints);
			chicklet.setOnCreateContextMenuListener(this);
			chicklet.setOnActionListener(this);
			chicklet = (ChickletButton) getRootView().findViewById(R.id.chickletSubNavModes);
			chicklet.setOnActionListener(this);
			chicklet.setOnCreateContextMenuListener(this);
			chicklet = (ChickletButton) getRootView().findViewById(R.id.chickletSubNavLayers);
			chicklet.setOnActionListener(this);
			chicklet.setOnCreateContextMenuListener(this);
			
			chicklet  = (ChickletButton) getRootView().findViewById(R.id.chickletSubNavHurricanes);
			chicklet.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ControllerImpl.getInstance().launchHurricaneCentralActivity();
				}
			});
			
			init();
		}	

	}

	/**
	 * Inflates the menu belonging to the chicklet that was pressed, marks its current choice, and
	 * routes every item click to onMenuItemClick. An unknown id inflates nothing, so the loop runs
	 * zero times.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		MenuInflater inflater = ((Activity) getContext()).getMenuInflater();
		twcMapOverlay overlay;
		
		switch (v.getId()) {
		case R.id.chickletSubNavLayers:
			inflater.inflate(R.menu.menu_oldmap_subnav_layers, menu);
			overlay = getWeatherOverlay();
		
			prepareLayers(menu, overlay);
			break;
		case R.id.chickletSubNavPoints:
			inflater.inflate(R.menu.menu_oldmap_subnav_points, menu);
			overlay = getWeatherOverlay();
		
			preparePoints(menu, overlay);
			break;
		case R.id.chickletSubNavModes:
			inflater.inflate(R.menu.menu_oldmap_subnav_modes, menu);
			
			prepareModes(menu);
			break;
		}
		
		int l = menu.size();
		for (int x = 0; x < l; x++) {
			menu.getItem(x).setOnMenuItemClickListener(this);
		}
		
	}

	/**
	 * Saves the layer, point type, satellite and traffic state, using defaults when no overlay
	 * exists, and stops any running animation first. It then cancels queued redraws, detaches the
	 * shared map view and empties its overlays so the next init installs a fresh one. commit
	 * writes synchronously before the superclass detach runs.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// remove all the overlays
		twcMapOverlay mapOverlay;
		
		SharedPreferences.Editor editor = getContext().getSharedPreferences("twcmapprefs", Context.MODE_PRIVATE).edit();
		
		mapOverlay = getWeatherOverlay();
		ImageView animate = (ImageView) findViewById(R.id.mapbuttonPlay);
		if (mapOverlay == null) {			
			editor.putString("MapLayer", "Radar");
			editor.putString("MapPoints", "City");
			editor.putBoolean("MapMade", false);
			editor.putBoolean("MapTraffic", false);		
		}
		else {						
			if (mapOverlay.IsAnimating()) {
				mapOverlay.animate(false, false);
				mapOverlay.resetCurrentFrame();
				animate.setImageDrawable(getResources().getDrawable(R.drawable.android_standard_map_play));
			}
			
			editor.putString("MapLayer", mapOverlay.getWeatherStyle().toString());
			editor.putString("MapPoints", mapOverlay.getDataPointType().toString());
			editor.putBoolean("MapMade", mBoolSatelliteState);
			editor.putBoolean("MapTraffic", mBoolTrafficState);
		}
		handler.removeMessages(REDRAWMAP_MSG);
		
		if (mTwcMapView != null) {
			WeatherMapView view = mTwcMapView.get();
			if (view != null) {			
				removeView(view);
				view.getOverlays().clear();
			}			
		}
		
		
		editor.commit();
		
		super.onDetachedFromWindow();
	}

	/**
	 * Always reports the click as consumed, even when applyMenuChoice did not recognize the item.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		applyMenuChoice(item);						
		return true;
	}
	
	/**
	 * Unrecognized items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.i("MapsView","menuitem:"+item.getTitle());
		if (applyMenuChoice(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
		
	}


	/**
	 * The map chicklet group is shown only while the options menu is open.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		menu.setGroupVisible(R.id.MapsChickletButton, false);	
		return;
	}
	
	/**
	 * Modes are prepared first because they need no overlay; layers and points are skipped when
	 * the overlay is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		menu.setGroupVisible(R.id.MapsChickletButton, true);
		twcMapOverlay overlay;
		
		prepareModes(menu);
		overlay = getWeatherOverlay();
		if (overlay != null) {
			prepareLayers(menu, overlay);
			preparePoints(menu, overlay);
		}
		return true;
	}
	
	/**
	 * A fling ends a gesture just as gestureDone does: drawing reopens and a redraw follows 500 ms
	 * later.
	 */
	public boolean processFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mBoolClearToDraw = true;
		StartDraw(500);
		return true;
	}
	
	/**
	 * Hit-tests the tap against each selectable location, stopping at the first hit. Before
	 * testing, y is shifted by the content area's screen top divided by density. A location
	 * matches inside its balloon rectangle, or inside a box around its screen point from 20
	 * density units left to right and from 33 above to 7 below. At density 2 with the point at
	 * (100, 200), x must lie in (60, 140) and y in (134, 214).
	 */
	public boolean processTap(MotionEvent e) {
		
		if (mTwcMapView == null) {
			return false;
		}
		
		WeatherMapView view = mTwcMapView.get();
		if (view == null) {
			return false;
		}
		
		boolean found = false;
	
		int x = (int) e.getX();
		int y = (int) e.getY();
		View content = ((Activity) getContext() ).findViewById(android.R.id.content);
		int[] loc = new int[2];
		content.getLocationOnScreen(loc);
		y = (int) (y + loc[1]/mDensity);
		
		twcMapOverlay overlay = getWeatherOverlay();
		int selectCount = overlay.getSelectCount();
		twcSelectLocation selected = overlay.getSelected();
		
		twcSelectLocation found_location = null;
		
		for (int i = 0; i < selectCount && !found; i++) {
			twcSelectLocation location = overlay.getSelectObject(i);
			int a = location.getScreenX();
			int b = location.getScreenY();

			int top = location.getBalloonTopLeftScreenY();
			int bottom = location.getBalloonBottomRightScreenY();
			
			int left = location.getBalloonTopLeftScreenX();
			int right = location.getBalloonBottomRightScreenX();
			
			if (x > left && x < right && y > top &&
					y < bottom) {
					found = true;
					found_location = location;
			}
			else if ((x > (a - 20*mDensity) && x < (a + 20*mDensity)) && (y > (b - 33*mDensity) && y < (b + 7*mDensity))) {
				found = true;
				found_location = location;
			}
			
		}
		
		// Tapping the location that is already selected opens its forecast. Tapping a different
		// one selects it, centers on it at the current zoom, posts an ad call and asks the
		// controller for its details.
		if (found) {		
			if (selected != null && selected.compareLoc(found_location)) {
				((MapsController)mViewController).showForecast(found_location.getLocationId(), found_location.getLocationType(), found_location.isSevere());				
			}
			else {
				overlay.setSelected(found_location);			
				// GeoPoint takes microdegrees, so a latitude of 40.5 becomes 40500000.
				GeoPoint geoLoc = new GeoPoint( (int) (found_location.getlatitude() * 1000000), (int) (found_location.getLongitude() * 1000000) );
			
				CenterMap(geoLoc, view.getZoomLevel());
				
				//If selecting a location on the overlay, we post the AdCall which loads in the ad...
				ControllerImpl.getInstance().postAdCall();
				((MapsController)mViewController).getSelectedLocation(found_location.getLocationId(), found_location.getLocationType());					
			}
			return true;
		}
		else {	
			// A miss clears the selection, redraws at once, and returns false so the tap can be
			// handled elsewhere.
			overlay.setSelected(null);
			redrawMap(0);
		}
		
		return false;
	}
	
	/**
	 * Reorders the date text and play button within the controls row. Landscape puts the date
	 * first and right-aligned; portrait puts the button first and the date left-aligned.
	 */
	@Override
	public void reOrient() {
		LinearLayout ll = (LinearLayout) ((Activity) getContext()).findViewById(R.id.map_controls);
		TextView tv = (TextView) ( (Activity) getContext() ).findViewById(R.id.mapSeekDate);
		ImageView v = (ImageView) ((Activity) getContext()).findViewById(R.id.mapbuttonPlay);
		
		ll.removeView(tv);
		ll.removeView(v);
		
		if (( (Activity) getContext() ).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {			
			tv.setGravity(Gravity.RIGHT);
			ll.addView(tv);
			ll.addView(v);
		}
		else {
			tv.setGravity(Gravity.LEFT);			
			ll.addView(v);
			ll.addView(tv);
		}		
	}
	
	/**
	 * Coalesces redraws: nothing is queued while one is pending or a gesture is active. A delay of
	 * 0 posts the message for immediate handling.
	 */
	public void redrawMap(int delay) {
		if (!mBoolRedrawPending && mBoolClearToDraw) {
			mBoolRedrawPending = true;
			handler.removeMessages(REDRAWMAP_MSG);
			if (delay!=0){
				handler.sendMessageDelayed(handler.obtainMessage(REDRAWMAP_MSG), delay);
			}
			else{
				handler.sendEmptyMessage(REDRAWMAP_MSG);
			}
		}
	}
	/**
	 * Replaces any queued hide with a new one four seconds out, so each call restarts the
	 * countdown.
	 */
	public void resetHideZoom() {
		handler.removeMessages(HIDE_ZOOM_MSG);
		handler.sendEmptyMessageDelayed(HIDE_ZOOM_MSG, 4000);
	}
	
	/**
	 * Recenters at zoom 10 only when the location differs from currentLoc, then always asks for a
	 * draw.
	 */
	public void setData(TwcLocations.TwcLocation location) {		
		double lat = (location.getLat().floatValue() * 1E6);
		double lng = (location.getLng().floatValue() * 1E6);
		
		GeoPoint loc = new GeoPoint((int)lat, (int)lng);
		if (!location.equals(currentLoc)) {
			currentLoc = location;
			CenterMap(loc, 10);
		}
		StartDraw(0);
		
	}	
			
	/**
	 * While the view is not attached, or init has not run, the arguments are held and replayed by
	 * init. After that, nothing happens unless the location, conditions and alert list are all
	 * non-null. The location then becomes the selected search result, marked severe when the alert
	 * list is non-empty.
	 */
	public void setData(TwcLocations.TwcLocation loc, CurrentConditionsData cc, List<WeatherAlertsData> sev) {
		if (!bAttached || !isAttachedToWindow()) {
			mHoldLoc = loc;
			mHoldCC = cc;
			mHoldSev = sev;
			return; //save this data for later setData call if not attach to window
		}

		if (mTwcMapView == null) {
			return;
		}
		
		WeatherMapView view = mTwcMapView.get();

		if (view == null) {
			return;
		}

		if (loc != null && cc != null && sev != null) {		
			double lat = (loc.getLat().floatValue() * 1E6);
			double lng = (loc.getLng().floatValue() * 1E6);
			
			GeoPoint location = new GeoPoint((int)lat, (int)lng);
			
			// Passing null makes the projection allocate and return a new Point.
			Point p = view.getProjection().toPixels(location, null);
			
			int x = p.x;
			int y = p.y;
			
			int wxicon;
			// An icon code that cannot be parsed as an integer, including a null one, falls back
			// to 25.
			try {
				wxicon = Integer.parseInt(cc.getWxIcon());
			} catch (Exception e) {
				wxicon = 25;
			}			
			mSearchResult = new twcSelectLocation(loc.getKey(), loc.getType(), loc.getName(), wxicon, cc.getText(), cc.getTemp(), loc.getLat().floatValue(), loc.getLng().floatValue(), x, y, sev.size()>0);
			ClearSelected();
			
			twcMapOverlay overlay = getWeatherOverlay();
			overlay.setSelected(mSearchResult);
			overlay.setTimeZone(loc.getTimeZone());
			
			
			if (!loc.equals(currentLoc)) {
				currentLoc = loc;
				CenterMap(location, 10);
			}
			StartDraw(0);		
		}
		
	}

	/**
	 * Does nothing if the date text view is not in the activity layout.
	 */
	public void setTimeStamp(String t) {
		TextView tv = (TextView) ((Activity) getContext() ).findViewById(R.id.mapSeekDate);
		if (tv != null) {
			tv.setText(t);
		}
	}
	public void setTimeZone(TimeZone timezone) {
		twcMapOverlay overlay = getWeatherOverlay();
		if (overlay != null) {
			overlay.setTimeZone(timezone);
		}
	}
	/**
	 * Always restarts the auto-hide, and fades the controls in only when they are currently
	 * hidden.
	 */
	public void showZoom() {
		resetHideZoom();
		if (!mBoolShowing) {
			handler.sendEmptyMessage(SHOW_ZOOM_MSG);
		} 		
	}
	

	/**
	 * Blocks drawing until the gesture ends, aborts the overlay's in-flight loads, drops any
	 * queued redraw with its pending flag, and clears the drawing state and spinner so the next
	 * StartDraw is not ignored.
	 */
	public void startGesture() {
		mBoolClearToDraw = false;
		twcMapOverlay overlay = getWeatherOverlay();
		if (overlay != null) {
			overlay.abortCurrentLoads();
		}
		handler.removeMessages(REDRAWMAP_MSG);
		mBoolRedrawPending = false;
		DrawComplete();
	}
	
}
