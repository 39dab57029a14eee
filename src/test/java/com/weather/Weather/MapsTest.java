/*
 * Drives the Maps tab on Robolectric with native graphics against the local stub server. The
 * @Before method opens Atlanta's map, and each test then works the sub-nav menus, map taps, zoom
 * and play buttons, checking the title, the seek-date stamp, the overlay's points and pixel
 * colours. Robolectric draws nothing by itself, so frames advances the main looper and redraws the
 * decor view into the shared screen bitmap; until, menu and tap all go through it, and legend and
 * the pixel asserts read whatever frame was drawn last. frame works out the expected stamp text
 * from the wall clock instead of reading it from the app.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.activity.HurricaneCentralActivity;
import com.weather.Weather.maps.WeatherMapView;
import com.weather.Weather.maps.twcMapOverlay;
import com.weather.stub.server.LocalServerRule;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Maps tab with the device's maps library (native map). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MapsTest {

    /**
     * Expected ARGB colours compared by equality with pixels of screen: a point at (30, 400) must
     * stop being ROAD once temperature tiles cover the map, and must be SATELLITE, as must the
     * legend spot, with traffic over satellite.
     */
    private static final int ROAD = 0xFFE9E5DC;
    private static final int SATELLITE = 0xFF34432E;

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    /**
     * Set in openMap; screen holds the last frame drawn by frames and is null until the first
     * call, which until in openMap makes.
     */
    private Activity main;
    private Bitmap screen;

    /** Opens the Maps tab for Atlanta, as a user does after choosing the place. */
    @Before
    public void openMap() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search("Atlanta");
        main = device.top();
        // The Maps button is clicked only once the chicklet nav bar is shown, waiting at most the
        // 10000 given to device.waitFor.
        device.waitFor(() -> main.findViewById(R.id.chickletNavBar).isShown(), 10000);
        main.findViewById(R.id.MapsChickletButton).performClick();
        // The map counts as ready when the overlay has a selected point and the seek-date stamp
        // has text; until keeps drawing frames while it waits.
        until(() -> overlay().getSelected() != null && !stamp().isEmpty());
    }

    private WeatherMapView map() {
        // The map view is taken as the first child of map_container; any other view there fails
        // with a ClassCastException.
        return (WeatherMapView) ((ViewGroup) main.findViewById(R.id.map_container)).getChildAt(0);
    }

    private twcMapOverlay overlay() {
        return (twcMapOverlay) map().getOverlays().get(0);
    }

    private String stamp() {
        return ((TextView) main.findViewById(R.id.mapSeekDate)).getText().toString();
    }

    /** Runs the clock for ms, drawing the window every 100 ms as a display does (Robolectric draws none). */
    private void frames(long ms) {
        // Time runs in 100 ms steps, so ms is rounded up: frames(250) steps at t = 0, 100 and 200,
        // i.e. 300 ms and three fresh bitmaps.
        View root = main.getWindow().getDecorView();
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
        }
    }

    private void until(Callable<Boolean> condition) {
        // Each poll first runs and draws one 100 ms frame, so conditions on screen or the overlay
        // see the latest state.
        device.waitFor(() -> {
            frames(100);
            return condition.call();
        }, 15000);
    }

    /**
     * Whether the text is a layer's frame as Atlanta's time: frames stepMinutes apart, back from
     * the newest, which is that of the app's series list (at most 3 minutes old).
     */
    private static boolean frame(String text, int stepMinutes, int back) {
        // Atlanta shares New York's zone; its whole-hour UTC offset keeps 15- and 60-minute
        // boundaries on epoch time aligned with local ones.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        long step = stepMinutes * 60000L;
        long now = System.currentTimeMillis();
        // Four candidate times, now minus 3, 2, 1 and 0 minutes, each floored to a step and moved
        // back back steps. With step 15 at 10:01, the candidates floor to 9:45 or 10:00, so either
        // stamp passes for back 0.
        for (long listed = now - 180000; listed <= now; listed += 60000) {
            if (text.equals(format.format(listed / step * step - back * step))) {
                return true;
            }
        }
        return false;
    }

    /** Picks a menu item of a sub-nav chicklet; returns the one checked before. */
    private String menu(int chicklet, String title) {
        // Three drawn frames let the new layer or mode reach the screen before any pixel is read.
        String checked = device.contextMenu(chicklet, title);
        frames(300);
        return checked;
    }

    /** Taps the map at a place's pin. */
    private void tap(double lat, double lng) {
        // GeoPoint takes microdegrees (33.64 gives 33640000); the touch lands 10 px above the
        // projected point, with the up 50 ms after the down at the same spot.
        Point p = map().getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)), null);
        long t = SystemClock.uptimeMillis();
        map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
        frames(500);
    }

    /** The colour the window shows where the legend of the layer is drawn (top centre of the map). */
    private int legend() {
        int[] at = new int[2];
        map().getLocationInWindow(at);
        // 12 dp below the map's top at its horizontal centre: with density 2 that is 24 px. The
        // value reflects the last frames call.
        return screen.getPixel(at[0] + map().getWidth() / 2, at[1] + (int) (12 * main.getResources().getDisplayMetrics().density));
    }

    private boolean drawn(String id) {
        // True when any selectable object of the overlay has that location id; the id from the
        // overlay is the receiver of equals.
        for (int i = 0; i < overlay().getSelectCount(); i++) {
            if (overlay().getSelectObject(i).getLocationId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsThePlaceWithTheNewestFrameOfTheLayer() {
        GeoPoint center = map().getMapCenter();
        // In portrait Atlanta (33.75) sits 55 px below the centre: 0.126 degrees at zoom 10.
        assertEquals(33.876, center.getLatitudeE6() / 1e6, 0.01);
        assertEquals(-84.39, center.getLongitudeE6() / 1e6, 0.01);
        assertEquals(10, map().getZoomLevel());
        assertEquals("Radar", main.getTitle().toString());
        assertEquals("Atlanta", overlay().getSelected().getLocationName());
        assertTrue(stamp(), frame(stamp(), 15, 0));
    }

    @Test
    public void menusChangeLayerPointsAndModeAndAreRemembered() throws Exception {
        // Radar's legend colour is kept so the temperature legend can be shown to differ.
        int radarLegend = legend();
        // menu returns the item checked before the pick, so these asserts also prove the defaults
        // Radar and Cities.
        assertEquals("Radar", menu(R.id.chickletSubNavLayers, "Temperature"));
        assertEquals("Cities", menu(R.id.chickletSubNavPoints, "Airports"));
        // Temperature tiles colour the whole map; the airport's pin is drawn on its tile.
        until(() -> screen.getPixel(30, 400) != ROAD && drawn("ATL"));
        assertEquals("Temperature", main.getTitle().toString());
        // Temperature frames are hourly, so the stamp is checked against 60-minute steps.
        assertTrue(stamp(), frame(stamp(), 60, 0));
        assertNotEquals(radarLegend, legend());
        System.out.println("Picture: " + device.picture("maps-temperature-airports"));
        // Satellite is left set so the return to the tab checks mode as well as layer and points.
        menu(R.id.chickletSubNavModes, "Satellite");

        // Another tab and back: the map comes back as it was left.
        main.findViewById(R.id.RightNowChicklet).performClick();
        device.settle();
        main.findViewById(R.id.MapsChickletButton).performClick();
        until(() -> drawn("ATL"));
        // Picking the already checked item returns it, showing each of the three settings came
        // back as left.
        assertEquals("Temperature", menu(R.id.chickletSubNavLayers, "Temperature"));
        assertEquals("Airports", menu(R.id.chickletSubNavPoints, "Airports"));
        assertEquals("Satellite", menu(R.id.chickletSubNavModes, "Satellite"));
    }

    @Test
    public void trafficDrawsNoWeatherOverSatellite() {
        menu(R.id.chickletSubNavLayers, "Traffic");
        menu(R.id.chickletSubNavModes, "Satellite");
        assertEquals("Traffic", main.getTitle().toString());
        // With traffic, the map controls are gone, and both pixel spots keep the satellite colour:
        // no weather tile or legend is drawn over them.
        assertEquals(View.GONE, main.findViewById(R.id.map_controls).getVisibility());
        assertEquals(SATELLITE, screen.getPixel(30, 400));
        assertEquals(SATELLITE, legend());
    }

    @Test
    public void playAnimatesTheFramesAndStopReturnsToTheNewest() {
        View play = main.findViewById(R.id.mapbuttonPlay);
        play.performClick();
        // After one second the stamp is five 15-minute steps back from the newest, after two
        // seconds four back, and after stopping the newest again.
        frames(1000);
        assertTrue(stamp(), frame(stamp(), 15, 5));
        frames(1000);
        assertTrue(stamp(), frame(stamp(), 15, 4));
        play.performClick();
        frames(200);
        assertTrue(stamp(), frame(stamp(), 15, 0));
    }

    @Test
    public void myLocationCentresTheMapOnTheFoundPlaceAndStaysThere() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.8);
        fix.setLongitude(-80.2);
        fix.setTime(System.currentTimeMillis());
        // The location request is made before the fix is simulated so it is listening when the fix
        // arrives.
        shadowOf(main).clickMenuItem(R.id.menu_mylocation);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        until(() -> ControllerImpl.getInstance().getCurrentLoc().getKey().equals("USFL0316"));
        // Two seconds of frames let the map move to the new place before its centre is read,
        // within half a degree.
        frames(2000);
        assertEquals(25.77, map().getMapCenter().getLatitudeE6() / 1e6, 0.5);
        assertEquals(-80.19, map().getMapCenter().getLongitudeE6() / 1e6, 0.5);
    }

    @Test
    public void zoomButtonsZoomTheMap() {
        ViewGroup zoom = (ViewGroup) main.findViewById(R.id.map_zoom_controls);
        // Child 1 zooms in (10 to 11) and child 0 zooms out; two presses take 11 to 9.
        zoom.getChildAt(1).performClick();
        frames(200);
        assertEquals(11, map().getZoomLevel());
        zoom.getChildAt(0).performClick();
        zoom.getChildAt(0).performClick();
        frames(200);
        assertEquals(9, map().getZoomLevel());
    }

    @Test
    public void tapsOnAPointSelectItThenOpenItsForecast() {
        menu(R.id.chickletSubNavPoints, "Airports");
        until(() -> drawn("ATL"));
        // The first tap on the pin selects the airport; a second tap on the selected point opens
        // its forecast.
        tap(33.64, -84.43);
        assertEquals("Hartsfield-Jackson Atlanta Intl Airport, GA", overlay().getSelected().getLocationName());
        tap(33.64, -84.43);
        // Atlanta has an alert: the spot opens on the Alerts page.
        device.waitFor(() -> device.texts().contains("Severe Thunderstorm Watch"), 10000);
        assertEquals("ATL", ControllerImpl.getInstance().getCurrentLoc().getKey());
    }

    @Test
    public void hurricanesOpensHurricaneCentralWithItsAd() throws Exception {
        // Hurricane beacons sent before the click are counted so the wait passes only on a new
        // one.
        long before = LocalServerRule.beacons().stream().filter(b -> b.contains("pageName=hurricane")).count();
        main.findViewById(R.id.chickletSubNavHurricanes).performClick();
        device.activity(HurricaneCentralActivity.class);
        device.waitFor(() -> LocalServerRule.beacons().stream().filter(b -> b.contains("pageName=hurricane")).count() > before, 10000);
    }
}
