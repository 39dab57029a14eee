/*
 * Tests each forecast screen against the local server through static helpers that
 * ForecastHeaderTest also uses. open accepts the EULA and reloads the units before calling show,
 * which searches a place, taps Weather and the given chicklet, and waits until the place label and
 * an expected text are both on screen. view looks an id up in the gallery's current page first, so
 * text, list and row read the place on screen and not a neighbour; row builds a list row through
 * the adapter. units changes the units setting through the Settings dialog, and the refresh test
 * moves the clock forward and watches the adapters get replaced.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.Weather.Chicklets.ContentHolder;
import com.weather.Weather.View.HourlyView;
import com.weather.Weather.activity.SettingsActivity;
import com.weather.Weather.activity.WeatherReadyBrowser;
import com.weather.Weather.util.DataConverter;
import com.weather.stub.server.LocalServerRule;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The forecast screens (Right Now, Hourly, 36 Hour, 10 Day, Alerts), their header and units, each
 * reached from the start by its chicklet, with the local server's places (places.json: Atlanta
 * and Miami have alerts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ForecastScreensTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    /** First run: agrees to the EULA, then finds the place and opens the screen. */
    static Activity open(Device device, String place, int chicklet, String shows) {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        DataConverter.getUnits(); // read afresh from the new install, as a new process does
        return show(device, place, chicklet, shows);
    }

    /** Finds the place, taps Weather and the screen's chicklet and waits until it shows the text. */
    static Activity show(Device device, String place, int chicklet, String shows) {
        device.search(place);
        Activity main = device.top();
        main.findViewById(R.id.WeatherChickletButton).performClick();
        main.findViewById(chicklet).performClick();
        // The label must equal the new place, so a previous place's screen that happens to show
        // the same text does not end the wait early.
        device.waitFor(() -> text(main, R.id.label).equals(place) && device.texts().toString().contains(shows), 10000);
        return main;
    }

    /** The view of the shown page (the gallery also holds the places either side), else of the window. */
    static View view(Activity main, int id) {
        // A null current page, or an id the page does not hold, falls back to a lookup over the
        // whole window.
        View page = ((ContentHolder) main.findViewById(R.id.contentView)).getCurrentView();
        View view = page == null ? null : page.findViewById(id);
        return view != null ? view : main.findViewById(id);
    }

    static String text(Activity main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    private static ListView list(Activity main, int id) {
        return (ListView) view(main, id);
    }

    /** The row the list shows at that position, as its adapter gives it. */
    private static String row(ListView list, int position, int id) {
        // The row is built by the adapter with no view to reuse, so positions that are not on
        // screen can be read too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rightNowShowsConditionsAndItsAlertIconOpensAlerts() {
        Activity main = open(device, "Atlanta", R.id.RightNowChicklet, "SSW 7 MPH");
        // The sunset text and the alert icon fill in after the first data, so the checks wait for
        // both.
        device.waitFor(() -> !text(main, R.id.rn_sunset).isEmpty() && view(main, R.id.rn_severeimage).isShown(), 10000);
        assertEquals("Partly Cloudy", text(main, R.id.rn_forecast));
        // The temperature is whole degrees followed by ºF; the text is also the failure message.
        assertTrue(text(main, R.id.rn_temperature), text(main, R.id.rn_temperature).matches("\\d+ºF"));
        assertTrue(text(main, R.id.rn_flik).matches("\\d+ºF"));
        assertTrue(text(main, R.id.rn_humidity).matches("\\d+%"));
        // Sunrise must read as a morning time, such as 7:02 AM, and sunset as an evening time.
        assertTrue(text(main, R.id.rn_sunrise), text(main, R.id.rn_sunrise).matches("\\d+:\\d\\d AM"));
        assertTrue(text(main, R.id.rn_sunset), text(main, R.id.rn_sunset).matches("\\d+:\\d\\d PM"));

        view(main, R.id.rn_severeimage).performClick();
        device.waitFor(() -> device.texts().contains("Severe Thunderstorm Watch"), 10000);

        show(device, "New York", R.id.RightNowChicklet, "NE 11 MPH");
        // New York is neither Atlanta nor Miami, so it has no alert and the icon is made INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, view(main, R.id.rn_severeimage).getVisibility());
    }

    @Test
    public void hourlyShowsItsRowsAndTheNowcastForUsStates() {
        Activity main = open(device, "Atlanta", R.id.HourlyChicklet, "Precip");
        ListView hours = list(main, R.id.hourly_list);
        // The nowcast line shows for a US state, so the wait includes it along with the rows.
        device.waitFor(() -> hours.getCount() > 0 && view(main, R.id.nowcast).isShown(), 10000);
        // Atlanta's list fills all HourlyView.count rows.
        assertEquals(HourlyView.count, hours.getCount());
        // Row 14 is read through the adapter even if it is off screen; its time must look like 3
        // PM.
        assertTrue(row(hours, 14, R.id.TimeView).matches("\\d+ [AP]M"));
        assertTrue(text(main, R.id.nowcast).startsWith("Next hours: "));

        show(device, "London", R.id.HourlyChicklet, "Precip");
        ListView london = list(main, R.id.hourly_list);
        // For London the list is expected to hold 15 rows, with no nowcast.
        device.waitFor(() -> london.getCount() == 15, 10000);
        assertFalse(view(main, R.id.nowcast).isShown());
    }

    @Test
    public void thirtySixHourShowsTheNarrativePeriods() {
        Activity main = open(device, "Atlanta", R.id.ThirtySixHourChicklet, "Partly Cloudy.");
        ListView parts = list(main, R.id.thirtysixhour_list);
        // There are three narrative periods, and the third one's title starts with Tomorrow.
        assertEquals(3, parts.getCount());
        assertTrue(row(parts, 2, R.id.TimeView).startsWith("Tomorrow"));
        // The third period may be either the daytime text with its high or the night text with its
        // low; either one matches.
        assertTrue(row(parts, 2, R.id.ForecastView).matches("(Thunderstorms\\. High 71|Scattered Thunderstorms\\. Low 55)F.*"));

        show(device, "Denver", R.id.ThirtySixHourChicklet, "Low 27F");
        assertTrue(device.texts().toString().contains("Mostly Clear. Low 27F. Winds NW at 7 to 12 mph."));
    }

    @Test
    public void tenDayShowsDaysWithHighsLowsIconsAndPrecipitation() {
        Activity main = open(device, "Atlanta", R.id.TenDayChicklet, "71/55ºF");
        ListView days = list(main, R.id.tenday_list);
        assertEquals(10, days.getCount());
        // Row 1 is the second day in the list.
        assertEquals("70%", row(days, 1, R.id.PrecipView));
        assertEquals("Thunderstorms", row(days, 1, R.id.ForecastView));
        assertEquals("64/45ºF", row(days, 2, R.id.TempView));
        // Thunderstorms (icon 4) show the first small icon.
        ImageView icon = (ImageView) days.getAdapter().getView(1, null, days).findViewById(R.id.wx_icon);
        // getCreatedFromResId gives the drawable resource the icon was made from.
        assertEquals(R.drawable.smallicon00, shadowOf(icon.getDrawable()).getCreatedFromResId());

        show(device, "Denver", R.id.TenDayChicklet, "39/22ºF");
        assertEquals("Snow Showers", row(list(main, R.id.tenday_list), 1, R.id.ForecastView));
    }

    @Test
    public void alertsListTheAlertsOrNoneAndWeatherReadyOpensItsPage() throws Exception {
        Activity main = open(device, "Miami", R.id.RightNowChicklet, "ESE 14 MPH");
        main.findViewById(R.id.SevereChickletButton).performClick();
        device.waitFor(() -> device.texts().contains("Flood Warning"), 10000);
        ExpandableListView alerts = (ExpandableListView) view(main, R.id.swa_list);
        // Miami has two alerts, and the second starts collapsed.
        assertEquals(2, alerts.getExpandableListAdapter().getGroupCount());
        assertFalse(alerts.isGroupExpanded(1));
        // Clicking the second group's view expands it; its full text then shows, with its
        // paragraphs separated by a blank line.
        alerts.performItemClick(alerts.getChildAt(1), 1, 1);
        device.settle();
        assertTrue(device.texts().toString(), device.texts().contains(
                "Heavy rain has caused flooding of low lying streets.\n\nDo not drive through flooded roadways."));

        // The logo answers a touch-down event rather than a click, so a raw ACTION_DOWN at (1, 1)
        // is dispatched.
        view(main, R.id.weather_ready_logo).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        WebView page = (WebView) device.activity(WeatherReadyBrowser.class).findViewById(R.id.webview);
        assertEquals("http://www.provider.example/mobile/android/weatherready.html",
                shadowOf(page).getLastLoadedUrl());
        // The tap must also reach the server as a wxready beacon carrying USFL0316.
        device.waitFor(() -> LocalServerRule.beacons().stream()
                .anyMatch(b -> b.contains("/beacon/wxready?") && b.contains("USFL0316")), 10000);
        device.back();

        device.search("Denver");
        // Denver has no alerts, so the alerts screen shows its empty message instead of a list.
        device.waitFor(() -> view(main, R.id.no_alert).isShown(), 10000);
        assertTrue(device.texts().contains("There are no active alerts for this location."));
    }

    /** Picks the units in Settings (English, Metric, Hybrid) and leaves it, as a user does. */
    private void units(int choice) {
        device.top().findViewById(R.id.SettingsChickletButton).performClick();
        SettingsActivity settings = device.activity(SettingsActivity.class);
        // Clicking the preference opens its choice list as an AlertDialog, which is then taken as
        // the latest dialog.
        settings.findPreference("settings_units").performClick(settings.getPreferenceScreen());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // choice is the list position: 0 English, 1 Metric, 2 Hybrid.
        list.getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the list closes on the next frame
        // Dismissed after the idle so that no dialog is left open when back leaves Settings.
        list.dismiss();
        device.back();
    }

    @Test
    public void unitsChangeTheWeatherViewsAndSettingsReturnsToRightNow() {
        Activity main = open(device, "Anchorage", R.id.TenDayChicklet, "25/12ºF");
        // Position 1 picks Metric.
        units(1);
        // Back from Settings on Right Now, in metric units.
        device.waitFor(() -> view(main, R.id.rn_wind) != null && text(main, R.id.rn_wind).endsWith("KMH"), 10000);
        assertTrue(text(main, R.id.rn_temperature).endsWith("ºC"));
        assertTrue(text(main, R.id.rn_vis).endsWith("KM"));
        // 25/12 F is -3.9/-11.1 C.
        main.findViewById(R.id.TenDayChicklet).performClick();
        // -3.9 rounds to -4 and -11.1 rounds to -11, which gives -4/-11ºC.
        device.waitFor(() -> device.texts().contains("-4/-11ºC"), 10000);
        main.findViewById(R.id.HourlyChicklet).performClick();
        device.waitFor(() -> list(main, R.id.hourly_list).getCount() == 15, 10000);
        assertTrue(row(list(main, R.id.hourly_list), 0, R.id.TempView).endsWith("ºC"));

        // Hybrid keeps Celsius temperatures but shows wind in MPH and visibility in miles.
        units(2);
        device.waitFor(() -> text(main, R.id.rn_wind).endsWith("MPH"), 10000);
        assertTrue(text(main, R.id.rn_temperature).endsWith("ºC"));
        assertTrue(text(main, R.id.rn_vis).endsWith("Mi"));
    }

    @Test
    public void autoRefreshBringsNewDataToTheOpenLists() {
        Activity main = open(device, "Atlanta", R.id.ThirtySixHourChicklet, "Partly Cloudy.");
        ListView parts = list(main, R.id.thirtysixhour_list);
        main.findViewById(R.id.TenDayChicklet).performClick();
        device.waitFor(() -> list(main, R.id.tenday_list) != null && list(main, R.id.tenday_list).getCount() == 10, 10000);
        ListView days = list(main, R.id.tenday_list);
        main.findViewById(R.id.HourlyChicklet).performClick();
        device.waitFor(() -> list(main, R.id.hourly_list) != null && list(main, R.id.hourly_list).getCount() == 15, 10000);
        ListView hours = list(main, R.id.hourly_list);
        // The adapters are captured as objects, so a refreshed list can be told apart by getting a
        // new adapter instance.
        Object[] before = {parts.getAdapter(), days.getAdapter(), hours.getAdapter()};

        // The refresher's period passes, and the forecasts' 20 minutes in the data cache: each list
        // the app fetches anew goes on screen (a new adapter over it).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
        // 21 minutes is past the 20 minutes the forecasts stay cached, so every one of the three
        // lists must get a new adapter.
        device.waitFor(() -> parts.getAdapter() != before[0] && days.getAdapter() != before[1]
                && hours.getAdapter() != before[2], 10000);
        // The refreshed hourly list still holds 15 rows.
        assertEquals(15, hours.getCount());
    }
}
