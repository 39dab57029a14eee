/*
 * Hosts a web-based weather map in a ControlledView. On first attach it wires three chicklet
 * buttons to context menus and builds a WebViewMap over the mapwebview WebView, together with
 * markers, play/pause, zoom, time stamp and legend controls. It restores the layer, data-point and
 * map-mode choices from TwcPrefs and loads the map at the controller's current location. The map
 * then calls back through MapListener: onInit and onDisplayOptionChange push the chosen layer and
 * mode into the map, getTileUrl turns tile coordinates into a quad key, requests point data and
 * returns the tile image URL, and marker and bubble clicks go to the AjaxMapsController. Location
 * and conditions data arrive through the setData methods and are kept in fields, so markers can be
 * drawn once the map is ready.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.weather.Weather.Chicklets.ChickletButton;
import com.weather.Weather.R;
import com.weather.Weather.ViewController.AjaxMapsController;
import com.weather.Weather.activity.AdProperties;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.map.MapInterface;
import com.weather.Weather.map.MapListener;
import com.weather.Weather.map.QuadKey;
import com.weather.Weather.map.SeriesList;
import com.weather.Weather.map.ajax.WebViewMap;
import com.weather.Weather.map.controls.Legend;
import com.weather.Weather.map.controls.PlayPause;
import com.weather.Weather.map.controls.TimeStamp;
import com.weather.Weather.map.controls.Zoom;
import com.weather.Weather.map.options.DataPointManager;
import com.weather.Weather.map.options.DataPointType;
import com.weather.Weather.map.options.LayerManager;
import com.weather.Weather.map.options.MapMode;
import com.weather.Weather.map.options.MapModeManager;
import com.weather.Weather.map.options.Markers;
import com.weather.Weather.map.options.Markers.Marker;
import com.weather.Weather.map.options.OverlayLayer;
import com.weather.Weather.map.options.PoiConnection;
import com.weather.Weather.map.options.PoiReceiver;
import com.weather.Weather.map.options.Region;
import com.weather.Weather.util.MyLocation;
import com.weather.Weather.util.TwcPrefs;
import com.weather.dal.LocationType;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;

public class NativeMapsView extends ControlledView implements MapListener, OnMenuItemClickListener, OnCreateContextMenuListener, ChickletButton.OnActionListener {
    
    public static final boolean USE_AJAX_MAPS = true;
	
	private Legend legend;
	private TimeStamp timeStamp;
	private PlayPause playPause;
	private Zoom zoom;
	
	/**
	 * Starts at CONUS and is replaced only through setCurrentRegion; the managers use it to decide
	 * which options and menu entries apply.
	 */
	private Region currentRegion = Region.CONUS;
	
	private Markers markers;
	
	private LayerManager layerManager;
	private MapModeManager mapModeManager;
	private DataPointManager dataPointManager;
		
	private TwcLocation selectedLocation;
	/**
	 * The current* pair belongs to the controller's current location and the selected* pair to the
	 * last location passed to setData; both stay null until data arrives, and onInit draws markers
	 * only once selectedCC is set.
	 */
	private CurrentConditionsData currentCC = null;
	private Boolean currentIsSevere = null;
	private CurrentConditionsData selectedCC = null;
	private Boolean selectedIsSevere = null;
	private SeriesList seriesList;
	
	/**
	 * onAttachedToWindow can run again after the view is detached and reattached; this flag keeps
	 * the listeners, map and controls from being built twice, so the first WebViewMap and its
	 * markers stay in use.
	 */
	private Boolean alreadyAttached = false; // have we been attached?
	private MapInterface map;

	public NativeMapsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("WEBMAP", "java FF constructor");
	}

	@Override
	protected void onAttachedToWindow() {
		Log.d("WEBMAP", "java FF onAttachedToWindow");
		headerOn = false;
		
		super.onAttachedToWindow();
		// In a layout editor preview the view lookups and the controller singleton below are not
		// available, so setup runs only on a device.
		if (!isInEditMode()) {
		    if (!alreadyAttached) {
    			// The chicklets are looked up from the root view rather than from this view; each
    			// gets this view as both tap and context-menu listener, so a tap (OnAction) opens
    			// the menu built in onCreateContextMenu.
    			ChickletButton chicklet = (ChickletButton)getRootView().findViewById(R.id.chickletSubNavAjaxPoints);
    			chicklet.setOnActionListener(this);
    			chicklet.setOnCreateContextMenuListener(this);
    			chicklet = (ChickletButton)getRootView().findViewById(R.id.chickletSubNavAjaxModes);
    			chicklet.setOnActionListener(this);
    			chicklet.setOnCreateContextMenuListener(this);
    			chicklet = (ChickletButton)getRootView().findViewById(R.id.chickletSubNavAjaxLayers);
    			chicklet.setOnActionListener(this);
    			chicklet.setOnCreateContextMenuListener(this);
    			
                map = new WebViewMap((WebView)findViewById(R.id.mapwebview), this);
    			markers = new Markers(map);
    			// Must run before loadMap, which reads the map mode that fetchPrefs sets on
    			// mapModeManager.
    			fetchPrefs(currentRegion);
                // These controls are looked up through the Activity, so getContext() has to be an
                // Activity here.
                ImageView imageView = (ImageView)((Activity)getContext()).findViewById(R.id.ajax_mapbuttonPlay);
                Drawable play = getResources().getDrawable(R.drawable.android_standard_map_play);      
                Drawable pause = getResources().getDrawable(R.drawable.android_standard_map_pause);
                LinearLayout llControls = (LinearLayout)findViewById(R.id.ajax_map_controls);
                playPause = new PlayPause(map, imageView, play, pause, llControls);
                zoom = new Zoom(map, (ZoomControls)((Activity)getContext()).findViewById(R.id.ajax_map_zoom_controls));
                zoom.show();
                timeStamp = new TimeStamp((TextView)((Activity)getContext()).findViewById(R.id.ajax_mapSeekDate));
                legend = new Legend((ImageView)((Activity)getContext()).findViewById(R.id.ajax_map_legend));
                TwcLocation loc = ControllerImpl.getInstance().getCurrentLoc();
                map.loadMap(loc.getLat().floatValue(), loc.getLng().floatValue(), mapModeManager.getCurrentMapMode().getName());
                // Set only after every step above has completed, so a failure partway through
                // leaves setup to be retried on the next attach.
                alreadyAttached = true;
		    }
		}
	}	
	
	@Override
    protected void onDetachedFromWindow() {
		// Stops any running frame animation before the choices are saved and the view leaves the
		// window.
		playPause.pause();
		Log.d("WEBMAP", "java onDetachedFromWindow");
		savePrefs();
        super.onDetachedFromWindow();
    }
	
    /**
     * Stores each current choice by its toString form; fetchPrefs reads them back with layerFor
     * and valueOf, so those string forms must stay accepted there.
     */
    private void savePrefs() {
        Log.d("DAL", "savePrefs");
        OverlayLayer overlayLayer = layerManager.getCurrentLayer();
        TwcPrefs.get().putString(TwcPrefs.Keys.MAPS_LAYER, overlayLayer.toString());
        DataPointType dpt = dataPointManager.getCurrentDataPointType();
        TwcPrefs.get().putString(TwcPrefs.Keys.MAPS_POINTS, dpt.toString());
        MapMode mapMode = mapModeManager.getCurrentMapMode();
        TwcPrefs.get().putString(TwcPrefs.Keys.MAPS_MODE, mapMode.toString());
    }

    /**
     * A missing key falls back to each manager's DEFAULT; a stored string is converted back by
     * layerFor or valueOf, so it has to be a name those accept.
     */
    public void fetchPrefs(Region region) {
        String mapLayer = TwcPrefs.get().getString(TwcPrefs.Keys.MAPS_LAYER, LayerManager.DEFAULT.toString());
        layerManager.changeCurrent(OverlayLayer.layerFor(mapLayer), region);
        String mapPoints = TwcPrefs.get().getString(TwcPrefs.Keys.MAPS_POINTS, DataPointManager.DEFAULT.toString());
        dataPointManager.changeCurrent(DataPointType.valueOf(mapPoints), region);
        String mapMode = TwcPrefs.get().getString(TwcPrefs.Keys.MAPS_MODE, MapModeManager.DEFAULT.toString());
        mapModeManager.changeCurrent(MapMode.valueOf(mapMode), region);
        Log.d("DAL", "fetched Prefs:" + mapLayer + ", " + mapPoints + ", " + mapMode);
    }

	/**
	 * The data is recorded as the selected location's in every call, and also as the current
	 * location's when loc equals the controller's current location; markers are not redrawn here
	 * but in onInit and getTileUrl.
	 */
	public void setData(TwcLocation loc, CurrentConditionsData data, Boolean isSevere) {
		Log.d("WEBMAP", "java setData(loc, cc, sev)");
		selectedCC = data;
		selectedIsSevere = isSevere;
		if (loc.equals(ControllerImpl.getInstance().getCurrentLoc())) {
			currentCC = data;
			currentIsSevere = isSevere;
		}
	}
	
	/**
	 * selectedLocation is later used for the time-stamp time zone and for the page opened by a
	 * bubble click.
	 */
	public void setData( TwcLocation loc) {
		Log.d("WEBMAP", "java setData(" + loc + ")");
		selectedLocation = loc;
		map.setCenter(loc.getLat().floatValue(), loc.getLng().floatValue());
	}
    
    public void setSeriesListData(SeriesList seriesList) {
        Log.d("WEBMAP", "java setData(seriesList)");
        // Storing the series before onDisplayOptionChange lets a TWC layer get its frame count and
        // time stamp.
        this.seriesList = seriesList;
        onDisplayOptionChange();
    }
    
	public void updateTitle(OverlayLayer layer) {
		((Activity)getContext()).setTitle(layer.getTitleId());
	}
	
	public void OnAction(View v) {
		v.showContextMenu();
	}
	
	/**
	 * Map menu items are tried first; anything onMenuItemClick reports as unhandled goes to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = onMenuItemClick(item);
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
    
	public boolean onMenuItemClick(MenuItem item) {
		switch(item.getItemId())
		{
			case R.id.menu_mylocation:
			{
				// The handler forwards the found location to the AjaxMapsController; the item
				// counts as handled as soon as the lookup is started.
				new MyLocation(new MyLocation.LocationHandler(){				
					public void onLocationChanged(Location location)
					{
						( (AjaxMapsController)mViewController).handleNewCurrentLocation(location);						
					}
				
				}, getContext()).calculate();

				return true;
			}
			case R.id.menu_search:
			{
				Log.i("WEBMAP", "Search Menu Item Pressed.");
				// Returning false lets onOptionsItemSelected pass the search item on to the
				// superclass.
				return false;
			}
			default:
			{
				return false;
			}
		}
	}
    
	@Override
	public void onTileCleared(String tileKey) {
		QuadKey quadKey = QuadKey.createFromString(tileKey);
	    markers.removeTileMarkers(quadKey); //remove map markers that belong to just the cleared tile
	}

	@Override
	public void onInit() {
        // Sends the font size and image scale from resources to the page's setFontSizeImageScale
        // function, applies the display options, and draws markers with no tile key once
        // conditions data exists.
        Log.d("WEBMAP", "java onInit()");
        Context context = getContext();
		WebView view = (WebView)findViewById(R.id.mapwebview);
        String jsUrl = "javascript:setFontSizeImageScale('" + context.getResources().getDimension(R.dimen.ajax_maps_font_size) + 
                "', '" + context.getResources().getInteger(R.integer.ajax_maps_image_scale) + "')";
        view.loadUrl(jsUrl);
        onDisplayOptionChange();
        if (selectedCC != null) {
            showCurrentAndSelectedMarkers(null);
        }
	}
	
	@Override
	public void setProgress(String progress) {
	}    

	@Override
	public void onViewPortChange(int region) {
        Log.d("WEBMAP", "java ADJUST regionId:" + region);
        // Acting only on a changed id keeps repeated viewport reports for the same region from
        // re-adjusting the managers.
        if (currentRegion.getId() != region) {    
            setCurrentRegion(region);
        }
	}
    
    /**
     * Region.getRegion maps the numeric id to a Region; each of the three managers then adjusts
     * its current choice for that region.
     */
    public void setCurrentRegion(int region) {
        currentRegion = Region.getRegion(region);
        layerManager.adjustForRegion(currentRegion);
        mapModeManager.adjustForRegion(currentRegion);
        dataPointManager.adjustForRegion(currentRegion);
    }
    
    @Override
    public void showZoomControls() {
        zoom.show();
    }
    
    @Override
    public String getTileUrl(int x, int y, int zoomLevel, int frame) {
        // build the quad key string: one digit (0-3) per zoom level from the x and y bits
        StringBuilder sb = new StringBuilder();
        // Each level, from the highest bit down, gives '0' plus 1 for the x bit plus 2 for the y
        // bit; for x=3, y=1, zoomLevel=2 this gives '1' then '3', key "13". zoomLevel must be at
        // least 1, because with 0 the key is empty and the substring below throws.
        for (int i = zoomLevel; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((x & mask) != 0) {
                digit = (char)(digit + 1);
            }
            if ((y & mask) != 0) {
                digit = (char)(digit + 1);
                digit = (char)(digit + 1);
            }
            sb.append(digit);
        }
        String quadKeyString = sb.toString();
        QuadKey quadKey = QuadKey.createFromTileCoords(x, y, zoomLevel);
        // Clears markers from other zoom levels before the active-tile checks below, so those
        // checks see only tiles at this level.
        markers.removeTilesAtObsoleteZoomLevels(zoomLevel); //remove map markers at previous zoom levels
        //request POI data to provide markers for tile if not yet done
        if ((dataPointManager.getCurrentDataPointType() != DataPointType.none) && (!markers.isActiveTile(quadKey))) {
            Log.d("WEBMAP", "java getTileUrl() requesting points: " + quadKey);
            // A point request goes out only when a data-point type is chosen and the tile is not
            // yet active; the PoiReceiver hands the results to markers.
            PoiConnection.request(quadKeyString, dataPointManager.getCurrentDataPointType(), new PoiReceiver(markers), quadKey, false); 
        }        
        if (!markers.isActiveTile(quadKey)) { //only process if new to us
            showCurrentAndSelectedMarkers(quadKey); //show current location marker
        }        
        // The key's last digit, 0 to 3, is put into the host name, so tiles are spread over four
        // hosts.
        String lastDigit = quadKeyString.substring(quadKeyString.length() -1, quadKeyString.length());
        OverlayLayer layer = layerManager.getCurrentLayer();
        // seriesList must have been set through setSeriesListData before tiles are requested,
        // since the frame date comes from it.
        String frameDate = seriesList.getFrameDate(layer, frame);
        String newUrl = String.format("http://g%s.tiles.example/TileServer/imgs/%s/%s/%s.png",
                lastDigit, layer.getName(), frameDate, quadKeyString);
        Log.d("WEBMAP", "java x:"+x+" y:"+y+" zoomLevel: "+zoomLevel+" frame: "+frame+" "+newUrl);
        return newUrl;
    }

    /**
     * Called from setSeriesListData and onInit, so the options are applied by whichever of the two
     * runs once the map is ready.
     */
    public void onDisplayOptionChange() {
        Log.d("WEBMAP", "java onDisplayOptionChange()");
        if ((map != null) && map.isReady()) {
            OverlayLayer currentLayer = layerManager.getCurrentLayer();
            // A layer not provided by TWC is drawn by name; a TWC layer is set up only when the
            // series list is available to give its frame count.
            if (!currentLayer.isProvidedByTwc()) {
                Log.d("WEBMAP", "java initializing Google layer:" + currentLayer);
                map.initGoogleLayer(currentLayer.getName());
            }
            else if (seriesList != null) {
                Log.d("WEBMAP", "java initializing TWC layer:" + currentLayer);
                map.initTwcLayer(seriesList.getNumFrames(currentLayer));
            }
            MapMode mapMode = mapModeManager.getCurrentMapMode();
            map.setMapType(mapMode.getName());
            updateTitle(currentLayer);
            playPause.update(currentLayer);
            // Each option change resets playback: the animation is paused and the time stamp goes
            // back to frame 0.
            playPause.pause();
            if (seriesList != null) {
                updateTimeStamp(0);
            }
            int legendBitmapId = currentLayer.getScaleBitmapId();
            // A negative scale bitmap id means the layer has no legend, so the legend is hidden.
            if (legendBitmapId >= 0) {
                Drawable legendBitmap = getResources().getDrawable(legendBitmapId);
                legend.update(legendBitmap);
            } else {
                legend.hide();
            }
            ControllerImpl.getInstance().postAdCall();
        }
    }
    
    /**
     * Formats the frame date in the selected location's time zone, so setData(loc) must have run
     * first.
     */
    private void updateTimeStamp(int currentFrame) {
        OverlayLayer layer = layerManager.getCurrentLayer();
        timeStamp.setFrame(seriesList.getFormattedFrameDate(layer,
                selectedLocation.getTimeZone(), currentFrame));
    }
    
    /**
     * Places the current-location marker and, if the selected location differs, a second marker;
     * otherwise the current marker is reused. The bubble opens on the selected marker. newMarker
     * can return null, and each step checks for that.
     */
    private void showCurrentAndSelectedMarkers(QuadKey packetQuadKey) {
        Log.d("WEBMAP", "java showCurrentAndSelectedMarkers(" + (packetQuadKey == null ? "null" : packetQuadKey.getStr()) + ")");
        //create current location marker
        if (map.isReady()) {
        	TwcLocation currentLocation = ControllerImpl.getInstance().getCurrentLoc();
        	Marker currentMarker = null;
        	Marker selectedMarker = null;
        	currentMarker = markers.newMarker(currentLocation, currentCC, currentIsSevere, packetQuadKey);
        	if( currentMarker != null )
        		currentMarker.place();
        	
        	// if selected location not same as current
        	if( !currentLocation.equals(selectedLocation))
        	{
        		selectedMarker = markers.newMarker(selectedLocation, selectedCC, selectedIsSevere, packetQuadKey );
        		if( selectedMarker != null )
        			selectedMarker.place();
        	}
        	else
        	{        		
        		selectedMarker = currentMarker;
        	}
        	if( selectedMarker != null )
        		selectedMarker.showBubble();
        }
    }

	public void reOrient() {
        LinearLayout llControls = (LinearLayout)((Activity)getContext()).findViewById(R.id.ajax_map_controls);
	    TextView tvTimeStamp = (TextView)((Activity)getContext()).findViewById(R.id.ajax_mapSeekDate);
	    ImageView playPauseLeft = (ImageView)((Activity)getContext()).findViewById(R.id.ajax_mapbuttonPlay);
        // Both controls are removed before being added back, since Android refuses to add a view
        // that still has a parent.
        llControls.removeView(tvTimeStamp);
        llControls.removeView(playPauseLeft);
        int orientation = ((Activity)getContext()).getResources().getConfiguration().orientation;
        // Landscape puts the right-aligned time stamp before the play button; portrait puts the
        // play button first and aligns the time stamp left.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tvTimeStamp.setGravity(Gravity.RIGHT);        	
            llControls.addView(tvTimeStamp);
            llControls.addView(playPauseLeft);                
        } else {
            tvTimeStamp.setGravity(Gravity.LEFT);
            llControls.addView(playPauseLeft);
            llControls.addView(tvTimeStamp);                
        }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
        Log.d("WEBMAP", "java onCreateContextMenu");
        MenuInflater inflater = ((Activity)getContext()).getMenuInflater();
        // The tapped chicklet's id picks the menu resource, and the matching manager then prepares
        // its entries for the current region.
        switch (v.getId()) {
            case R.id.chickletSubNavAjaxPoints:
                inflater.inflate(R.menu.menu_map_subnav_points, menu);
                dataPointManager.prepareMenu(menu, currentRegion);
                break;
            case R.id.chickletSubNavAjaxLayers:
                inflater.inflate(R.menu.menu_map_subnav_layers, menu);
                layerManager.prepareMenu(menu, currentRegion);
                break;
            case R.id.chickletSubNavAjaxModes:
                inflater.inflate(R.menu.menu_map_subnav_modes, menu);
                mapModeManager.prepareMenu(menu, currentRegion);
                break;
            default:
                Log.w("WEBMAP", "Unexpected chicklet id:" + v.getId());                
        }
	}
	
    @Override
    public void onBubbleClick(String id) {
        Log.d("WEBMAP", "java onBubbleClick()");
        // The page to open comes from selectedLocation, while only the severity comes from the
        // clicked marker.
        String name = selectedLocation.getKey();
        LocationType type = selectedLocation.getType();
        boolean severe = markers.getMarker(id).isSevere();
        ( (AjaxMapsController)mViewController).gotoPage(name, type, severe);
    }
    
    @Override
    public void onMarkerClick(String id) {
        // Clicking a marker hands its coordinates to the controller, which selects that location.
        Marker marker = markers.getMarker(id);
        Log.d("WEBMAP", "java onMarkerClick: " + marker.getName());
        ( (AjaxMapsController)mViewController).handleNewSelectedLocation( marker.getLat(), marker.getLon() );
    }
    
    @Override
    public AdProperties getAdProperties(String entry, boolean logSession) {
        AdProperties adProperties = super.getAdProperties(entry, logSession);
        // Adds the current layer's ad page and the data-point type id, as a string, to the base ad
        // properties.
        adProperties.setLayer(layerManager.getCurrentLayer().getAdPage());
        adProperties.setPoints(dataPointManager.getCurrentDataPointType().getId()+"");
        return adProperties;
    }
}
