package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.weather.Weather.activity.DebugSettingsActivity;
import com.weather.Weather.activity.HurricaneCentralActivity;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.dal.net.ConnectionManager;
import com.weather.stub.server.LocalServerRule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ormma.view.OrmmaView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/**
 * The ad areas of the screens (ad server, AdMob stand-in, default creative), their links and
 * expansion, and the page beacons their ad calls throw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AdsTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    private static int runs;

    /**
     * Each test installs the app afresh, but the JVM keeps the ad expander's 5-minute cache, timed by
     * the SystemClock Robolectric restarts per test: moving the clock past every earlier test keeps
     * an earlier install's visitor id out of this test's beacons.
     */
    @Before
    public void later() {
        ShadowSystemClock.advanceBy(Duration.ofDays(++runs));
    }

    /** What the ad view with that id shows (the creative, after the app's injected script). */
    static String shown(Activity activity, int id) {
        LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    /** The beacons this install (its visitor id) sent. */
    static List<String> mine() throws Exception {
        List<String> mine = new ArrayList<>();
        for (String beacon : LocalServerRule.beacons()) {
            if (beacon.contains("vid=" + DynamicConfig.getUniqueId() + "&")) {
                mine.add(beacon);
            }
        }
        return mine;
    }

    private Activity startIn(String place) {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search(place);
        Activity main = device.top();
        device.waitFor(() -> shown(main, R.id.ad_webview_id).contains("summary_320x50.png"), 10000);
        return main;
    }

    @Test
    public void eachPageShowsItsOwnAdAndThrowsItsPageBeacons() throws Exception {
        Activity main = startIn("Atlanta");
        main.findViewById(R.id.HourlyChicklet).performClick();
        device.waitFor(() -> shown(main, R.id.ad_webview_id).contains("hourly_320x50.png"), 10000);
        // The creative gets the place and its weather from the app's injected script.
        assertTrue(shown(main, R.id.ad_webview_id).contains("city:\"Atlanta\""));
        // The page view and its Hadoop copy both come from the page before.
        device.waitFor(() -> mine().toString().contains("/beacon/hadoop?pageName=hourly&from=summary&loc=1%3AUSGA0028%3AUS"), 10000);
        assertTrue(mine().toString().contains("/beacon/pageview?pageName=hourly&from=summary&loc=1%3AUSGA0028%3AUS"));

        // The social screen has an ad at its bottom too, called half a second after the top one.
        main.findViewById(R.id.SocialChickletButton).performClick();
        device.waitFor(() -> shown(main, R.id.ad_webview_id).contains("social_320x50.png"), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        device.waitFor(() -> shown(main, R.id.ad_webview_bottom_id).contains("social_320x50.png"), 10000);
    }

    @Test
    public void aNewPlaceOnTheSamePageGetsItsOwnAdAndPageBeacon() throws Exception {
        Activity main = startIn("Atlanta");
        main.findViewById(R.id.HourlyChicklet).performClick();
        device.waitFor(() -> shown(main, R.id.ad_webview_id).contains("hourly_320x50.png"), 10000);
        device.search("Miami");
        device.waitFor(() -> shown(main, R.id.ad_webview_id).contains("city:\"Miami\""), 10000);
        device.waitFor(() -> mine().toString().contains("/beacon/pageview?pageName=hourly&from=hourly&loc=1%3AUSFL0316%3AUS"), 10000);
    }

    @Test
    public void theTestAdServerOfTheDebugSettingsAndAnUnservedAdEndInTheDefaultCreative() throws Exception {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        Activity main = device.top();
        // Eleven taps on the logo turn the test mode (on for the local server) off, eleven more turn
        // it on again and open the debug settings.
        for (int i = 0; i < 22; i++) {
            main.findViewById(R.id.logo).performClick();
        }
        Activity debug = device.activity(DebugSettingsActivity.class);
        debug.findViewById(R.id.buttonAdTest).performClick();
        debug.findViewById(R.id.buttonAppendAdYes).performClick();
        ((EditText) debug.findViewById(R.id.etAppendAdRequestValue)).setText("none");
        device.back();

        // The ad server has no ad named "none", nor has AdMob: the page's default creative is shown.
        device.search("Atlanta");
        device.waitFor(() -> shown(main, R.id.ad_webview_id).contains("JFIF"), 10000);
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.adview)).getDisplayedChild());
        device.waitFor(() -> mine().stream().anyMatch(b -> b.contains("/beacon/pageview?") && b.endsWith("&test=1")), 10000);
    }

    @Test
    public void anAdCallThatFailedIsMadeAgainNotAnsweredWithAnOlderAd() {
        Activity main = startIn("Atlanta");
        ConnectionManager.triggerProxyChange("offline.invalid");
        main.findViewById(R.id.HourlyChicklet).performClick();
        // Neither the ad server nor the default creative can be reached: the built-in image shows.
        device.waitFor(() -> ((ViewFlipper) main.findViewById(R.id.adview)).getDisplayedChild() == 0, 20000);

        ConnectionManager.triggerProxyChange("localhost");
        main.findViewById(R.id.HourlyChicklet).performClick();
        device.waitFor(() -> shown(main, R.id.ad_webview_id).contains("hourly_320x50.png"), 10000);
    }

    @Test
    public void anExpandedAdClosesOnTheBackKey() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        Activity main = device.top();
        device.waitFor(() -> shown(main, R.id.ad_webview_id).contains("_320x50.png"), 10000);
        OrmmaView ad = (OrmmaView) main.findViewById(R.id.ad_webview_id);
        ad.expand();

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ad.isExpanded());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(device.closed());
    }

    @Test
    public void theAdsLinkOpensTheMapsWhoseHurricanesScreenHasItsOwnAd() {
        Activity main = startIn("Atlanta");
        OrmmaView ad = (OrmmaView) main.findViewById(R.id.ad_webview_id);
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "weather://map");
        device.settle();
        View hurricanes = main.findViewById(R.id.chickletSubNavHurricanes);
        assertTrue(hurricanes.isShown());

        long workers = adWorkers();
        hurricanes.performClick();
        Activity hurricane = device.activity(HurricaneCentralActivity.class);
        device.waitFor(() -> shown(hurricane, R.id.ad_webview_id).contains("hurricane_320x50.png"), 10000);
        // Leaving the screen ends its ad's worker.
        device.back();
        device.waitFor(() -> adWorkers() == workers, 10000);
    }

    private static long adWorkers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AdCallMaker") && t.isAlive()).count();
    }
}
