/*
 * Shows a weather map inside a web view and answers the page's callbacks as a MapListener. Those
 * callbacks ask for tile URLs and report ready, progress, cleared tiles, viewport regions and
 * marker clicks. The first attachment builds the map, the markers, the layer, data-point and
 * map-mode managers and the playback, zoom, time-stamp and legend controls. It then restores saved
 * choices and loads the map at the controller's current location; detaching pauses playback and
 * saves those choices. The controller supplies locations, conditions and series data, and
 * onDisplayOptionChange pushes the chosen layer, mode and legend to the page once it is ready.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.weather.Weather.Chicklets.ChickletButton;
import com.weather.Weather.Chicklets.ChickletButton.OnActionListener;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AjaxMapsView extends ControlledView implements OnActionListener, OnCreateContextMenuListener, OnMenuItemClickListener, MapListener {

    public static final boolean USE_AJAX_MAPS = true;

    private LayerManager layerManager;
    private DataPointManager dataPointManager;
    private Region currentRegion = Region.CONUS;
    private MapModeManager mapModeManager;
    private PlayPause playPause;
    private Zoom zoom;
    private ProgressBar progressBar;
    private SeriesList seriesList;
    private TimeStamp timeStamp;
    private CurrentConditionsData currentCC = null;
    /**
     * Null until setData gets conditions for the controller's current location; currentCC and this
     * describe that location, while the selected pair below describes the location the map shows.
     */
    private Boolean currentIsSevere = null;
    private TwcLocation selectedLocation;
    private CurrentConditionsData selectedCC = null;
    private Boolean selectedIsSevere = null;
    private Markers markers;
    /**
     * Records which data-point type was requested for each tile key, so getTileUrl asks for a
     * tile's points once per type; onTileCleared drops an entry.
     */
    private Map<QuadKey, DataPointType> activeTileMap;
    private MapInterface map;
    private Legend legend;
    /**
     * Set at the end of the first setup so that re-attaching the view does not build the map and
     * controls again.
     */
    private Boolean alreadyAttached = false;

    /**
     * Created with no looper argument, so posted runnables run on the thread that built the view.
     */
    private Handler mHandler = new Handler();

    public AjaxMapsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("WEBMAP", "java FF constructor");
    }

    /**
     * Stores each manager's current choice by its toString; fetchPrefs reads the same keys back
     * through layerFor and valueOf, so the stored text must stay parseable by them.
     */
    private void savePrefs() {
        Log.d("DAL", "savePrefs");

        OverlayLayer layer = layerManager.getCurrentLayer();
        TwcPrefs.get().putString(TwcPrefs.Keys.MAPS_LAYER, layer.toString());

        DataPointType dataPointType = dataPointManager.getCurrentDataPointType();
        TwcPrefs.get().putString(TwcPrefs.Keys.MAPS_POINTS, dataPointType.toString());

        MapMode mapMode = mapModeManager.getCurrentMapMode();
        TwcPrefs.get().putString(TwcPrefs.Keys.MAPS_MODE, mapMode.toString());
    }

    private void showCurrentAndSelectedMarkers(QuadKey quadKey) {

        Log.d("WEBMAP", "java showCurrentAndSelectedMarkers(" + (quadKey == null ? "null" : quadKey.getStr()) + ")");

        // Nothing is placed until the page reports ready; onInit calls this again once conditions
        // are known.
        if (map.isReady()) {

            Marker currentMarker, selectedMarker;

            TwcLocation currentLoc = ControllerImpl.getInstance().getCurrentLoc();

            currentMarker = markers.newMarker(currentLoc, currentCC, currentIsSevere, quadKey);
            // A null marker is skipped, so nothing is placed for that location.
            if (null != currentMarker) {
                currentMarker.place();
            }

            // When the selected location is the current one, one marker serves both, so no second
            // marker is placed and the bubble opens on the shared one.
            if (!currentLoc.equals(selectedLocation)) {
                selectedMarker = markers.newMarker(selectedLocation, selectedCC, selectedIsSevere, quadKey);
                if (null != selectedMarker) {
                    selectedMarker.place();
                }
            } else {
                selectedMarker = currentMarker;
            }

            if (null != selectedMarker) {
                selectedMarker.showBubble();
            }
        }
    }

    private void updateTimeStamp(int frame) {
        OverlayLayer layer = layerManager.getCurrentLayer();
        // Frame dates are formatted in the selected location's time zone, so selectedLocation must
        // be set before playback or option changes reach this.
        timeStamp.setFrame(seriesList.getFormattedFrameDate(layer, selectedLocation.getTimeZone(), frame));
    }

    @Override
    public void OnAction(View view) {
        // Each button opens its own context menu; onCreateContextMenu picks the menu by the
        // button's id.
        view.showContextMenu();
    }

    public void fetchPrefs(Region region) {
        // Each stored string falls back to its manager's DEFAULT when absent, and the region is
        // passed along with the restored value.
        String layerStr = TwcPrefs.get().getString(TwcPrefs.Keys.MAPS_LAYER, LayerManager.DEFAULT.toString());
        layerManager.changeCurrent(OverlayLayer.layerFor(layerStr), region);

        String pointsStr = TwcPrefs.get().getString(TwcPrefs.Keys.MAPS_POINTS, DataPointManager.DEFAULT.toString());
        dataPointManager.changeCurrent(DataPointType.valueOf(pointsStr), region);

        String modeStr = TwcPrefs.get().getString(TwcPrefs.Keys.MAPS_MODE, MapModeManager.DEFAULT.toString());
        mapModeManager.changeCurrent(MapMode.valueOf(modeStr), region);

        Log.d("DAL", "fetched Prefs:" + layerStr + ", " + pointsStr + ", " + modeStr);
    }

    @Override
    public AdProperties getAdProperties(String entry, boolean logSession) {
        AdProperties props = super.getAdProperties(entry, logSession);

        props.setLayer(layerManager.getCurrentLayer().getAdPage());
        // Points are sent as the numeric id of the current type, in text form.
        props.setPoints("" + dataPointManager.getCurrentDataPointType().getId());

        return props;
    }

    @Override
    public String getTileUrl(int x, int y, int zoomLevel, int frame) {
        // Build the quad key digits: bit of x adds 1, bit of y adds 2
        StringBuilder builder = new StringBuilder();
        // Worked example for x=3, y=1, zoomLevel=2: bit 1 is set in x only, giving '1'; bit 0 is
        // set in both, giving '3'; the key is "13", one digit per level, highest bit first.
        for (int i = zoomLevel; i > 0; i--) {
            char digit = '0';
            int mask = 1 << ( i - 1 );
            if ( ( x & mask ) != 0) {
                digit++;
            }
            if ( ( y & mask ) != 0) {
                digit++;
                digit++;
            }
            builder.append(digit);
        }

        String quadKeyString = builder.toString();
        QuadKey quadKey = QuadKey.createFromTileCoords(x, y, zoomLevel);

        markers.removeTilesAtObsoleteZoomLevels(zoomLevel);

        // A tile recorded under a type other than the current one empties the whole map, so every
        // tile requests points again for the new type.
        if (activeTileMap.get(quadKey) != null && !activeTileMap.get(quadKey).equals(dataPointManager.getCurrentDataPointType())) {
            Log.d("WEBMAP", "java getTileUrl() clearing activeTileMap");
            activeTileMap.clear();
        }

        // With type none no points are requested and nothing is recorded.
        if (dataPointManager.getCurrentDataPointType() != DataPointType.none) {
            if (!activeTileMap.containsKey(quadKey)) {
                // The tile is recorded before the request goes out, so a repeat call for the same
                // tile and type does not request twice.
                activeTileMap.put(quadKey, dataPointManager.getCurrentDataPointType());
                Log.d("WEBMAP", "java getTileUrl() requesting points: " + quadKey);
                PoiConnection.request(quadKeyString, dataPointManager.getCurrentDataPointType(), new PoiReceiver(markers), quadKey, false);
            }
        }

        // Markers are placed again only for a tile that Markers does not yet treat as active, and
        // only once the place's conditions have come.
        if (!markers.isActiveTile(quadKey) && null != selectedCC) {
            showCurrentAndSelectedMarkers(quadKey);
        }

        // The last key digit, 0 to 3, picks one of four host names; for key "13" it is 3.
        // zoomLevel must be at least 1 so the key has a last digit.
        String serverNum = quadKeyString.substring(quadKeyString.length() - 1, quadKeyString.length());
        OverlayLayer layer = layerManager.getCurrentLayer();
        // The URL joins the host digit, the layer name, the date of the requested frame and the
        // quad key.
        String res = String.format("http://g%s.tileserver.example/TileServer/imgs/%s/%s/%s.png", serverNum, layer.getName(), seriesList.getFrameDate(layer, frame), quadKeyString);

        Log.d("WEBMAP", "java x:" + x + " y:" + y + " zoomLevel: " + zoomLevel + " frame: " + frame + " " + res);

        return res;
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d("WEBMAP", "java FF onAttachedToWindow");
        // headerOn is cleared before the superclass handles attachment.
        headerOn = false;
        super.onAttachedToWindow();

        // Setup is skipped in layout edit mode, and alreadyAttached limits it to the first
        // attachment of this view.
        if (!this.isInEditMode() && !alreadyAttached) {
            // The three buttons are looked up from the root view; each sends taps to OnAction and
            // builds its menu through onCreateContextMenu.
            ChickletButton btn = (ChickletButton) getRootView().findViewById(R.id.chickletSubNavAjaxPoints);
            btn.setOnActionListener(this);
            btn.setOnCreateContextMenuListener(this);

            btn = (ChickletButton) getRootView().findViewById(R.id.chickletSubNavAjaxModes);
            btn.setOnActionListener(this);
            btn.setOnCreateContextMenuListener(this);

            btn = (ChickletButton) getRootView().findViewById(R.id.chickletSubNavAjaxLayers);
            btn.setOnActionListener(this);
            btn.setOnCreateContextMenuListener(this);

            WebView wv = (WebView) findViewById(R.id.mapwebview);
            map = new WebViewMap(wv, this);
            // Markers need the map and DataPointManager needs markers, so this order of
            // construction must hold.
            markers = new Markers(map);

            activeTileMap = new ConcurrentHashMap<QuadKey, DataPointType>();

            layerManager = new LayerManager(this);
            dataPointManager = new DataPointManager(this, markers);
            mapModeManager = new MapModeManager(this);

            // Prefs are restored only after all three managers exist, since fetchPrefs changes
            // each of them.
            fetchPrefs(currentRegion);

            ImageView playButton = (ImageView) (((Activity) this.getContext()).findViewById(R.id.ajax_mapbuttonPlay));
            Drawable playIcon = this.getResources().getDrawable(R.drawable.android_standard_map_play);
            Drawable pauseIcon = this.getResources().getDrawable(R.drawable.android_standard_map_pause);
            LinearLayout seekControlsBar = (LinearLayout) this.findViewById(R.id.ajax_map_controls);
            playPause = new PlayPause(map, playButton, playIcon, pauseIcon, seekControlsBar);

            ZoomControls zoomControls = (ZoomControls) ( ((Activity) this.getContext()).findViewById(R.id.ajax_map_zoom_controls));
            zoom = new Zoom(map, zoomControls);
            zoom.show();

            progressBar = (ProgressBar) (((Activity) this.getContext()).findViewById(R.id.ajax_map_progress_bar));

            timeStamp = new TimeStamp((TextView) (((Activity) this.getContext()).findViewById(R.id.ajax_mapSeekDate)));

            legend = new Legend((ImageView) (((Activity) this.getContext()).findViewById(R.id.ajax_map_legend)));

            TwcLocation location = ControllerImpl.getInstance().getCurrentLoc();
            float lat = location.getLat().floatValue();
            float lng = location.getLng().floatValue();
            // The map starts at the current location's coordinates, as floats, in the restored map
            // mode.
            map.loadMap(lat, lng, mapModeManager.getCurrentMapMode().getName());

            alreadyAttached = true;
        }
    }

    @Override
    public void onBubbleClick(String markerId) {
        Log.d("WEBMAP", "java onBubbleClick()");

        // The page opened is always the selected location's; only the severity flag comes from the
        // clicked marker.
        String locKey = selectedLocation.getKey();
        LocationType type = selectedLocation.getType();

        boolean severe = markers.getMarker(markerId).isSevere();

        ((AjaxMapsController) mViewController).gotoPage(locKey, type, severe);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        Log.d("WEBMAP", "java onCreateContextMenu");

        MenuInflater inflater = ((Activity) this.getContext()).getMenuInflater();

        // The view id chooses the menu; the matching manager then prepares the inflated items for
        // the current region.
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
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        // Playback is paused and choices are saved before the superclass detaches.
        playPause.pause();
        Log.d("WEBMAP", "java onDetachedFromWindow");

        savePrefs();

        super.onDetachedFromWindow();
    }

    public void onDisplayOptionChange() {
        Log.d("WEBMAP", "java onDisplayOptionChange()");

        // map is null before the first attachment and the page may not be ready yet; in either
        // case nothing happens here, and onInit calls this again.
        if (null != map && map.isReady()) {

            OverlayLayer layer = layerManager.getCurrentLayer();

            // Layers for which isProvidedByTwc is false are set up by name; the others need the
            // frame count from seriesList and are skipped until setSeriesListData supplies it.
            if (!layer.isProvidedByTwc()) {
                Log.d("WEBMAP", "java initializing Google layer:" + layer);
                map.initGoogleLayer(layer.getName());
            } else if (null != seriesList) {
                Log.d("WEBMAP", "java initializing TWC layer:" + layer);

                map.initTwcLayer(seriesList.getNumFrames(layer));
            }

            MapMode mapMode = mapModeManager.getCurrentMapMode();
            map.setMapType(mapMode.getName());
            updateTitle(layer);
            playPause.update(layer);
            // Any option change leaves playback paused, and the time stamp is reset to frame 0
            // when series data exists.
            playPause.pause();

            if (null != seriesList) {
                updateTimeStamp(0);
            }

            int scaleResId = layer.getScaleBitmapId();
            // A negative scale id means the layer has no legend image, so the legend is hidden.
            if (scaleResId >= 0) {
                Drawable newBMP = getResources().getDrawable(scaleResId);
                legend.update(newBMP);
            }
            else {
                legend.hide();
            }

            ControllerImpl.getInstance().postAdCall();
        }
    }

    @Override
    public void onInit() {
        Log.d("WEBMAP", "java onInit()");
        WebView wv = (WebView) findViewById(R.id.mapwebview);
        // getDimension gives the size in pixels; both values reach the page's script as quoted
        // strings.
        String fontSize = Float.toString(this.getContext().getResources().getDimension(R.dimen.ajax_maps_font_size));
        String imgScale = Integer.toString(this.getContext().getResources().getInteger(R.integer.ajax_maps_image_scale));
        wv.loadUrl("javascript:setFontSizeImageScale('" + fontSize + "', '" + imgScale + "')");

        onDisplayOptionChange();
        // Re-centre on the selected location if one is set, and place markers with no tile key
        // once selected conditions are known.
        if (null != selectedLocation) {
            map.setCenter(this.selectedLocation.getLat().floatValue(), selectedLocation.getLng().floatValue());
        }
        if (null != selectedCC) {
            showCurrentAndSelectedMarkers(null);
        }
    }

    @Override
    public void onMarkerClick(String markerId) {
        // The controller receives the clicked marker's location id and type to handle the new
        // selection.
        Marker marker = markers.getMarker(markerId);
        Log.d("WEBMAP", "java onMarkerClick: " + marker.getName());

        ((AjaxMapsController) mViewController).handleNewSelectedLocation(marker.getLocId(), marker.getLocType());
    }

    public boolean onMenuItemClick(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.menu_mylocation:
            handled = true;

            // The location fix is handed to the controller when it arrives, not when this method
            // returns.
            MyLocation mLoc = new MyLocation(new MyLocation.LocationHandler() {
                @Override
                public void onLocationChanged(Location location) {
                    ((AjaxMapsController) mViewController).handleNewCurrentLocation(location);
                }
            }, this.getContext());
            mLoc.calculate();
            break;
        case R.id.menu_search:
            // Search returns false, so onOptionsItemSelected passes it on to the superclass.
            handled = false;
            Log.i("WEBMAP", "Search Menu Item Pressed.");
            break;
        default:
            break;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This view's own handling is tried first; the superclass sees only items that it left
        // unhandled.
        if (this.onMenuItemClick(item) || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onTileCleared(String quadKeyString) {
        // Forgetting the tile lets the next getTileUrl for it request points again, and its
        // markers are removed.
        QuadKey quadKey = QuadKey.createFromString(quadKeyString);
        activeTileMap.remove(quadKey);
        markers.removeTileMarkers(quadKey);
    }

    @Override
    public void onViewPortChange(int regionId) {
        Log.d("WEBMAP", "java ADJUST regionId:" + regionId);
        // The managers are adjusted only when the region id changes.
        if (currentRegion.getId() != regionId) {
            setCurrentRegion(regionId);
        }
    }

    @Override
    public void reOrient() {
        LinearLayout seekControlsBar = (LinearLayout) ( (Activity) this.getContext() ).findViewById(R.id.ajax_map_controls);
        TextView seekDate = (TextView) ( (Activity) this.getContext() ).findViewById(R.id.ajax_mapSeekDate);
        ImageView playButton = (ImageView) ( (Activity) this.getContext() ).findViewById(R.id.ajax_mapbuttonPlay);
        // Both views are removed and re-added in orientation order: in landscape a right-aligned
        // date comes before the play button, in portrait the button comes first with a
        // left-aligned date.
        seekControlsBar.removeView(seekDate);
        seekControlsBar.removeView(playButton);
        if (( (Activity) this.getContext() ).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            seekDate.setGravity(Gravity.RIGHT);
            seekControlsBar.addView(seekDate);
            seekControlsBar.addView(playButton);
        } else {
            seekDate.setGravity(Gravity.LEFT);
            seekControlsBar.addView(playButton);
            seekControlsBar.addView(seekDate);
        }
    }

    public void setCurrentRegion(int regionId) {
        // Each manager adjusts its current choice for the new region.
        currentRegion = Region.getRegion(regionId);
        layerManager.adjustForRegion(currentRegion);
        mapModeManager.adjustForRegion(currentRegion);
        dataPointManager.adjustForRegion(currentRegion);
    }

    @Override
    public void setCurrentTile(int frame) {
        Log.d("WEBMAP", "java setCurrentTile");
        updateTimeStamp(frame);
    }

    public void setData(TwcLocation loc) {
        Log.d("WEBMAP", "java setData(" + loc + ")");

        // The map recentres only when the location changes; map must already exist, so the view
        // has to be attached first.
        if (null == selectedLocation || !selectedLocation.equals(loc)) {
            selectedLocation = loc;
            map.setCenter(this.selectedLocation.getLat().floatValue(), this.selectedLocation.getLng().floatValue());
        }
    }

    public void setData(TwcLocation loc, CurrentConditionsData cc, Boolean isSevere) {
        Log.d("WEBMAP", "java setData(loc, cc, sev)");
        // Conditions always become the selected ones, and also the current ones when loc equals
        // the controller's current location; selectedLocation itself is set only by the
        // one-argument setData.
        selectedCC = cc;
        selectedIsSevere = isSevere;

        if (loc.equals(ControllerImpl.getInstance().getCurrentLoc())) {
            currentCC = cc;
            currentIsSevere = isSevere;
        }
    }

    @Override
    public void setProgress(String progress) {
        Log.d("WEBMAP", "java setProgress: " + progress);
        // progress is a percentage in text; a non-numeric value throws NumberFormatException
        // before anything is posted.
        final int num = Integer.parseInt(progress);

        // 100 hides the bar; any other value shows it if needed and sets its level, both through
        // mHandler.
        if (num == 100) {
            // Hide progress bar
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(num);
                }
            });
        }
    }

    public void setSeriesListData(SeriesList sl) {
        Log.d("WEBMAP", "java setData(seriesList)");
        // New series data brings frame counts and dates, so the display options are applied again.
        seriesList = sl;
        onDisplayOptionChange();
    }

    @Override
    public void showZoomControls() {
        zoom.show();
    }

    public void updateTitle(final OverlayLayer layer) {
        // The page's calls arrive on its own thread; the window title belongs to the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ( (Activity) getContext() ).setTitle(layer.getTitleId());
            }
        });
    }


}
