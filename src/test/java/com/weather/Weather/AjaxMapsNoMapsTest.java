package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.activity.HurricaneCentralActivity;
import com.weather.Weather.util.DebugConfig;
import com.weather.stub.server.LocalServerRule;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Maps tab on a device without the maps library: the web-view map. Robolectric's WebView runs
 * no page script, so each test plays the page: it calls the app's JavaScript bridge as the page
 * does (on its own thread) and reads what the app sends the page (loadUrl("javascript:...")).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = AjaxMapsNoMapsTest.Page.class)
public class AjaxMapsNoMapsTest {

    /** Keeps every URL the app loads in a web view, its \\uXXXX escapes read as the page's script reads them. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> sent = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            Matcher escape = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(url);
            StringBuffer text = new StringBuffer();
            while (escape.find()) {
                escape.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
            }
            sent.add(escape.appendTail(text).toString());
            super.loadUrl(url);
        }
    }

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    private Activity main;

    /** Opens the Maps tab for Atlanta; the page loads and tells the app it is ready. */
    @Before
    public void openMap() throws Exception {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search("Atlanta");
        main = device.top();
        device.waitFor(() -> main.findViewById(R.id.chickletNavBar).isShown(), 10000);
        Page.sent.clear();
        main.findViewById(R.id.AjaxMapsChickletButton).performClick();
        device.settle();
        page("onInit");
        sent("javascript:initLayers(");
    }

    private WebView web() {
        return (WebView) main.findViewById(R.id.mapwebview);
    }

    /** Calls the app's bridge method as the page does, on the page's thread. */
    private Object page(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("android");
        Method call = Arrays.stream(bridge.getClass().getDeclaredMethods())
                .filter(m -> m.getName().equals(method)).findFirst().get();
        call.setAccessible(true);
        Object[] result = new Object[1];
        Throwable[] error = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.invoke(bridge, args);
            } catch (Throwable e) {
                error[0] = e;
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        device.settle();
        return result[0];
    }

    /** Waits until the app has sent the page a call starting so; returns it (the last such). */
    private String sent(String start) {
        String[] found = new String[1];
        device.waitFor(() -> {
            for (String url : Page.sent) {
                if (url.startsWith(start)) {
                    found[0] = url;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** The handle of the marker the app placed for that name. */
    private String marker(String name) {
        Matcher m = Pattern.compile("placeMarker\\('(\\d+)', '[^']*', \"" + Pattern.quote(name) + "\"").matcher(sent("javascript:placeMarker"));
        assertTrue(Page.sent.toString(), m.find());
        return m.group(1);
    }

    /**
     * Whether the text is a frame of Atlanta's radar (15 minutes apart, back from the newest) in
     * that pattern and zone; the newest is that of the app's series list (at most 3 minutes old).
     */
    private static boolean frame(String text, int back, String pattern, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        long now = System.currentTimeMillis();
        for (long listed = now - 180000; listed <= now; listed += 60000) {
            if (text.equals(format.format(listed / 900000 * 900000 - back * 900000L))) {
                return true;
            }
        }
        return false;
    }

    private String stamp() {
        return ((TextView) main.findViewById(R.id.ajax_mapSeekDate)).getText().toString();
    }

    @Test
    public void pageOfThePlaceGetsItsLayerTilesAndMarker() throws Exception {
        assertEquals("https://www.forecast-maps.example/mobile/android/maps3_6/webmaps.html?lat=33.75&lon=-84.39&type=roadmap",
                Page.sent.get(0));
        assertEquals("javascript:initLayers(8)", sent("javascript:initLayers("));
        assertEquals("javascript:setMapType(\"roadmap\")", sent("javascript:setMapType("));
        assertEquals("Radar", main.getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ajax_map_legend).getVisibility());
        assertTrue(stamp(), frame(stamp(), 0, "hh:mm a", "America/New_York"));

        // Atlanta's tile at level 9, newest frame; the place's marker comes with its own tile.
        String[] tile = ((String) page("getTileUrl", 135, 204, 9, 0)).split("/");
        assertEquals("http:,,g1.tileserver.example,TileServer,imgs,radar", String.join(",", Arrays.copyOf(tile, 6)));
        assertTrue(tile[6], frame(tile[6], 0, "yyyyMMddHHmm", "GMT"));
        assertEquals("032002311.png", tile[7]);
        String handle = marker("Atlanta");
        assertTrue(sent("javascript:placeMarker").contains("'(135, 204):9'"));
        assertEquals("javascript:showBubble('" + handle + "')", sent("javascript:showBubble("));
    }

    @Test
    public void playAnimatesThePagesFramesWithTheirTimes() throws Exception {
        View play = main.findViewById(R.id.ajax_mapbuttonPlay);
        play.performClick();
        device.settle();
        sent("javascript:startAnimation()");
        page("setCurrentTile", 3);
        assertTrue(stamp(), frame(stamp(), 3, "hh:mm a", "America/New_York"));
        String frameDate = ((String) page("getTileUrl", 135, 204, 9, 3)).split("/")[6];
        assertTrue(frameDate, frame(frameDate, 3, "yyyyMMddHHmm", "GMT"));
        play.performClick();
        device.settle();
        sent("javascript:stopAnimation()");
    }

    @Test
    public void zoomButtonsZoomThePage() {
        ViewGroup zoom = (ViewGroup) main.findViewById(R.id.ajax_map_zoom_controls);
        zoom.getChildAt(1).performClick();
        sent("javascript:zoomIn()");
        zoom.getChildAt(0).performClick();
        sent("javascript:zoomOut()");
    }

    @Test
    public void menusChangeLayerPointsAndModeAndAreRemembered() throws Exception {
        device.contextMenu(R.id.chickletSubNavAjaxLayers, "Temperature");
        assertEquals("Temperature", main.getTitle().toString());
        assertTrue(((String) page("getTileUrl", 135, 205, 9, 0)).contains("/temp/"));
        device.contextMenu(R.id.chickletSubNavAjaxPoints, "Airports");
        // The points of the tiles the page shows come from the server, with their conditions.
        page("getTileUrl", 135, 205, 9, 0);
        device.waitFor(() -> Page.sent.toString().contains("Hartsfield"), 10000);
        assertTrue(sent("javascript:placeMarker").contains("\"Hartsfield-Jackson Atlanta Intl Airport, GA\", 33.64, -84.43, 'true'"));
        device.contextMenu(R.id.chickletSubNavAjaxModes, "Satellite");
        assertEquals("javascript:setMapType(\"satellite\")", sent("javascript:setMapType("));

        // The app again later: the map opens as it was left.
        device.back();
        Page.sent.clear();
        main = device.launch().top();
        main.findViewById(R.id.AjaxMapsChickletButton).performClick();
        device.settle();
        assertTrue(Page.sent.get(0).endsWith("&type=satellite"));
        page("onInit");
        assertEquals("Temperature", main.getTitle().toString());
        page("getTileUrl", 135, 205, 9, 0);
        device.waitFor(() -> Page.sent.toString().contains("Hartsfield"), 10000);
    }

    @Test
    public void trafficIsThePagesOwnLayer() {
        device.contextMenu(R.id.chickletSubNavAjaxLayers, "Traffic");
        assertEquals("javascript:initGoogleLayers(\"traffic\")", sent("javascript:initGoogleLayers("));
        assertEquals(View.GONE, main.findViewById(R.id.ajax_map_legend).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ajax_map_controls).getVisibility());
    }

    @Test
    public void regionsFallBackToALayerShownThere() throws Exception {
        page("onViewPortChange", 2);
        assertTrue(((String) page("getTileUrl", 255, 170, 9, 0)).contains("/eurorad/"));
        page("onViewPortChange", 0);
        assertTrue(((String) page("getTileUrl", 135, 204, 9, 0)).contains("/radar/"));
        // Alaska and Hawaii have no radar layer: the clouds of the 50 states stand in.
        page("onViewPortChange", 1);
        assertTrue(((String) page("getTileUrl", 42, 145, 9, 0)).contains("/ussat/"));
        page("onViewPortChange", 0);
        assertTrue(((String) page("getTileUrl", 135, 204, 9, 0)).contains("/radar/"));
        // A layer the user picks while one stands in stays when the map comes back.
        page("onViewPortChange", 2);
        device.contextMenu(R.id.chickletSubNavAjaxLayers, "Clouds");
        page("onViewPortChange", 0);
        assertTrue(((String) page("getTileUrl", 135, 204, 9, 0)).contains("/sat/"));
    }

    @Test
    public void aTileAskedBeforeThePlacesConditionsCameIsAnswered() throws Exception {
        // Started again offline in another language: the series list comes from the memory cache,
        // the place's conditions (cached per language) do not come.
        device.back();
        Locale.setDefault(Locale.UK);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, Context.MODE_PRIVATE).edit()
                .putString(DebugConfig.PREF_KEY_PROXY_VALUE, "offline.invalid").commit();
        DebugConfig.setGeneralTestMode(app, true);
        main = device.launch().top();
        main.findViewById(R.id.AjaxMapsChickletButton).performClick();
        device.settle();
        page("onInit");
        sent("javascript:initLayers(");
        assertTrue(((String) page("getTileUrl", 135, 204, 9, 0)).contains("/radar/"));
    }

    @Test
    public void myLocationCentresTheMapThere() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(main).clickMenuItem(R.id.menu_mylocation);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertEquals("javascript:centerAt(40.71,-74.01)", sent("javascript:centerAt(40.71"));
        device.waitFor(() -> ControllerImpl.getInstance().getCurrentLoc().getKey().equals("USNY0996"), 10000);
    }

    @Test
    public void markerTapSelectsAndBubbleTapOpensTheForecast() throws Exception {
        device.contextMenu(R.id.chickletSubNavAjaxPoints, "Airports");
        page("getTileUrl", 135, 205, 9, 0);
        device.waitFor(() -> Page.sent.toString().contains("Hartsfield"), 10000);
        String airport = marker("Hartsfield-Jackson Atlanta Intl Airport, GA");
        page("onMarkerClick", airport);
        sent("javascript:centerAt(33.64,-84.43)");
        page("onBubbleClick", airport);
        // Atlanta has an alert: the spot opens on the Alerts page.
        device.waitFor(() -> device.texts().contains("Severe Thunderstorm Watch"), 10000);
        assertEquals("ATL", ControllerImpl.getInstance().getCurrentLoc().getKey());
    }

    @Test
    public void hurricanesOpensHurricaneCentralWithItsAd() throws Exception {
        long before = LocalServerRule.beacons().stream().filter(b -> b.contains("pageName=hurricane")).count();
        main.findViewById(R.id.chickletSubNavAjaxHurricanes).performClick();
        device.activity(HurricaneCentralActivity.class);
        device.waitFor(() -> LocalServerRule.beacons().stream().filter(b -> b.contains("pageName=hurricane")).count() > before, 10000);
    }
}
