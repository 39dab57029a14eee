/*
 * Drives the app against a local server to check the social tweet lists, the On TV page, the
 * hidden pollen tab and the tropical feed. Most tests begin with start(), which accepts the EULA,
 * searches Atlanta and waits for its name to appear. The tweet test then calls tweetsToTheEnd,
 * which waits for a page of tweets and selects its last row so that the list asks for the next
 * page. The tropical tests call the request layer directly: one goes through Requests with an
 * anonymous receiver, and the other builds the feed's private SAX handler by reflection and parses
 * a literal string with it.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.activity.SettingsActivity;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.util.TwcPrefs;
import com.weather.dal.LocationType;
import com.weather.requests.Requests;
import com.weather.requests.TropicalWeather;
import com.weather.requests.TropicalWeatherReceiver;
import com.weather.requests.Tweet;
import com.weather.stub.server.LocalServerRule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.xml.sax.ContentHandler;

/** Tweets, the On TV page, pollen behind its date gate and the tropical feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FeedsTest {

    /**
     * Both rules sit on instance fields, so each test method gets its own server and its own
     * Device.
     */
    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    /**
     * Returns the top activity once Atlanta is among the shown texts, with a 10000 ms limit given
     * to waitFor; every test except the two tropical ones starts from here.
     */
    private Activity start() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search("Atlanta");
        device.waitFor(() -> device.texts().contains("Atlanta"), 10000);
        return device.top();
    }

    /** Waits for the tweets asked for, then scrolls them to their end, which asks for older ones. */
    private ListView tweetsToTheEnd(Activity main, int count) {
        ListView list = (ListView) main.findViewById(R.id.localtweet_list);
        // The count alone is not enough: the loading label must also be gone, so a page still
        // loading has finished before the exact count is checked below.
        device.waitFor(() -> list.getCount() >= count && !main.findViewById(R.id.loadingTweetsLabel).isShown(), 10000);
        // An exact match rather than at least count catches a list that took in more than one page
        // at once.
        assertEquals(count, list.getCount());
        // Selecting the last row, for example index 24 of 25, brings the end into view; settle
        // then lets the load it triggers run.
        list.setSelection(count - 1);
        device.settle();
        return list;
    }

    @Test
    public void socialListsLocalAndNearbyTweetsAndLoadsOlderOnesToTheEnd() {
        Activity main = start();
        main.findViewById(R.id.SocialChickletButton).performClick();
        ListView local = tweetsToTheEnd(main, 24);
        // The first local tweet ends with the place's name, which shows the list holds Atlanta's
        // tweets.
        assertTrue(((Tweet) local.getItemAtPosition(0)).getText().endsWith(" in Atlanta #weather"));

        // Nearby: pages of 25, older ones as the end is reached, until there are no more.
        main.findViewById(R.id.NearbyTweetChicklet).performClick();
        ListView nearby = tweetsToTheEnd(main, 25);
        // The second call expects 50 because the scroll in the first call loaded exactly one more
        // page of 25.
        tweetsToTheEnd(main, 50);
        Tweet last = (Tweet) nearby.getItemAtPosition(24);
        Tweet older = (Tweet) nearby.getItemAtPosition(25);
        // Row 25 is the first row of the second page; it must be no newer than row 24 and must be
        // a different tweet, so the older page continues the first rather than repeating it.
        assertTrue(older.getDate() <= last.getDate() && !older.getTweetId().equals(last.getTweetId()));
        // A one-element array, so the lambda can update the count it has already scrolled to.
        int[] shown = {50};
        device.waitFor(() -> {
            // It scrolls only when a new page has arrived and loading has finished; for example,
            // going from 50 to 75 rows selects row 74. The wait ends once the no-more label shows.
            if (nearby.getCount() > shown[0] && !main.findViewById(R.id.loadingTweetsLabel).isShown()) {
                shown[0] = nearby.getCount();
                nearby.setSelection(shown[0] - 1);
            }
            return main.findViewById(R.id.noMoreTweetsLabel).isShown();
        }, 10000);
    }

    @Test
    public void onTvShowsWithItsIconAndOpensItsPage() {
        Activity main = start();
        TextView onTv = (TextView) main.findViewById(R.id.OnTvChickletButton);
        assertTrue(onTv.isShown());
        // Index 1 of getCompoundDrawables is the top drawable, so the icon sits above the label.
        assertEquals(R.drawable.icon_ontv_graphic, shadowOf(onTv.getCompoundDrawables()[1]).getCreatedFromResId());
        onTv.performClick();
        // settle lets the page load started by the click run before the WebView's last URL is
        // read.
        device.settle();
        assertEquals("http://www.provider.example/mobile/android/ontv.html",
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void pollenStaysBehindItsDateGate() {
        Activity main = start();
        // A US place with a zip and an English locale: only the date keeps the tab hidden.
        assertEquals("30303", ControllerImpl.getInstance().getCurrentLoc().getZip());
        // The tab is GONE, not merely invisible, so it takes no room in the bar.
        assertEquals(View.GONE, main.findViewById(R.id.PollenChickletButton).getVisibility());

        // Pollen alerts turned on in the settings schedule no pollen update.
        main.findViewById(R.id.SettingsChickletButton).performClick();
        SettingsActivity settings = device.activity(SettingsActivity.class);
        // Passing the preference screen makes the click toggle the checkbox as a tap would; back
        // then returns to the main activity.
        settings.findPreference("settings_pollen_alerts_filter").performClick(settings.getPreferenceScreen());
        device.back();
        // The preference is confirmed as on, so the alarm check below looks at a real chance to
        // schedule the update.
        assertTrue(TwcPrefs.get().getBoolean(TwcPrefs.Keys.POLLEN_NOTIFICATION, false));
        // Every alarm the shadow AlarmManager holds is checked; none may have a saved intent whose
        // component name contains PollenService.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) main.getApplicationContext().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            assertFalse(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getComponent()).contains("PollenService"));
        }

        // What tapping a pollen notification sends opens Right Now instead.
        main.findViewById(R.id.SummaryChickletButton).performClick();
        device.settle();
        // Moving to the summary tab first makes sure Feels Like is absent, so its later appearance
        // can only come from the intent below.
        assertFalse(device.texts().contains("Feels Like"));
        // The intent carries the extras of a tapped pollen notification, with CLEAR_TOP and the
        // pollen chicklet as its start; the assertions after it expect Right Now to open and the
        // pollen tab to stay hidden.
        main.startActivity(new Intent("com.weather.OPEN_FROM_NOTIFICATION")
                .setComponent(WeatherController.getControllerComponentName())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("loc", "USGA0028").putExtra("type", LocationType.eLocationCity).putExtra("entry", "notif")
                .putExtra("pollen_notification", "yes").putExtra("start", R.id.PollenChickletButton)
                .putExtra("close_notification", R.id.PollenChickletButton));
        device.waitFor(() -> device.texts().contains("Feels Like"), 10000);
        assertFalse(main.findViewById(R.id.PollenChickletButton).isSelected());
        assertEquals(View.GONE, main.findViewById(R.id.PollenChickletButton).getVisibility());
    }

    @Test
    public void tropicalFeedIsReadIntoRegionsEventsAndStory() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        // got[0] takes the parsed result and got[1] the error message, so one receiver serves both
        // requests.
        final Object[] got = new Object[2];
        TropicalWeatherReceiver receiver = new TropicalWeatherReceiver() {
            public void onCompletion(TropicalWeather tropicalWeather, Object userdata) {
                got[0] = tropicalWeather;
            }

            public void onError(String errorMessage, Object userdata) {
                got[1] = errorMessage;
            }
        };
        // The first argument is the user data handed back to the callbacks; here it is null.
        Requests.fetchTropicalWeather(null, receiver);
        device.waitFor(() -> got[0] != null, 10000);
        TropicalWeather tropical = (TropicalWeather) got[0];
        assertEquals("2 active tropical systems", tropical.getHeadline());
        TropicalWeather.TropicalWeatherRegion pacific = tropical.getRegion(tropical.getRegionsCount() - 1);
        assertEquals("EASTERN PACIFIC", pacific.getName());
        assertEquals("Hurricane Boris", pacific.getEvent(0).getName());
        // Phrase index 1 is the second line under the event.
        assertEquals("- Moving W at 12 mph", pacific.getEvent(0).getPhrase(1));
        // The story keeps the bold markup and CRLF line ends. Passing the story as the message
        // prints it when the check fails.
        assertTrue(tropical.getStory(), tropical.getStory().contains(
                "<b>ATLANTIC</b>\r\n<b>Tropical Storm Ana</b>\r\n- Located about "));

        // Offline, the error says what failed.
        shadowOf((ConnectivityManager) device.top().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // got[0] still holds the first result, so this wait watches got[1], which only the error
        // callback fills.
        Requests.fetchTropicalWeather(null, receiver);
        device.waitFor(() -> got[1] != null, 10000);
        assertTrue((String) got[1], ((String) got[1]).startsWith("Tropical weather error: "));
    }

    @Test
    public void anEmptyTropicalParagraphIsSkippedAndTextKeepsItsSpaces() throws Exception {
        // The handler is a private nested class, so it is loaded by its binary name and its
        // no-argument constructor is opened with setAccessible.
        Constructor<?> make = Class.forName("com.weather.requests.TropicalWeatherConnection$TropicalWeatherContentHandler")
                .getDeclaredConstructor();
        make.setAccessible(true);
        ContentHandler handler = (ContentHandler) make.newInstance();
        // The empty second para must not start a region or an event, and &amp; must come out as a
        // single ampersand with the spaces around it kept.
        Xml.parse("<tropical><para>ATLANTIC</para><para/><para>Tropical Storm Ana</para><para>- Moving NW &amp; slowing</para></tropical>",
                handler);
        // The method is looked up on the handler's runtime class and opened before it is invoked.
        Method result = handler.getClass().getMethod("getTropicalWeather");
        result.setAccessible(true);
        TropicalWeather tropical = (TropicalWeather) result.invoke(handler);
        // With the empty para skipped, ATLANTIC is the last region and the moving line is the
        // first phrase of its first event.
        TropicalWeather.TropicalWeatherRegion atlantic = tropical.getRegion(tropical.getRegionsCount() - 1);
        assertEquals("ATLANTIC", atlantic.getName());
        assertEquals("- Moving NW & slowing", atlantic.getEvent(0).getPhrase(0));
    }
}
