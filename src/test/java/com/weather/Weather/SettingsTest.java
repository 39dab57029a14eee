/*
 * Drives the app through the Device rule against the local stub server, starting each test as a
 * first run and answering the EULA before reaching the screen under test. Settings are changed
 * through the preference screen's own click handling and then checked in three ways: by what the
 * main screen shows, by the stored preferences, and by what a reopened settings screen shows.
 * Intents the app sends to other apps are read from the end of device.outside after
 * device.follow(). The rotation and notification tests keep references to the first main activity,
 * which is only valid because the app is never recreated in them.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weather.Weather.activity.SettingsActivity;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.TwcPrefs;
import com.weather.Weather.util.TwcPrefs.Keys;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.dal.LocationType;
import com.weather.stub.server.LocalServerRule;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen (from its chicklet), the EULA's link, rotation and the app opened from a
 * notification, each the way a user reaches it from the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

    /**
     * A rule is an instance field, so JUnit builds a fresh server and device for each test.
     */
    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    /** Starts the app with Atlanta saved and taps the Settings chicklet. */
    private SettingsActivity openSettings() {
        // The EULA must be accepted first; declining closes the app, as StartTest shows.
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search("Atlanta");
        device.top().findViewById(R.id.SettingsChickletButton).performClick();
        return device.activity(SettingsActivity.class);
    }

    /**
     * performClick with the screen runs the preference's own tap handling: a checkbox toggles and
     * saves, while a list preference opens its choice dialog.
     */
    private static void tap(SettingsActivity settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    /** Taps a list setting and picks a choice; the list closes on the next frame. */
    private void choose(SettingsActivity settings, String key, int choice) {
        // The list dialog is found as the latest shown dialog, so it must be read right after the
        // tap that opened it.
        tap(settings, key);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both the choice index; no row view is passed.
        list.getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Dismissing the dialog here, before device.settle(), means no list is left open when the
        // test goes on.
        list.dismiss();
        device.settle();
    }

    @Test
    public void settingsAreSavedOnLeavingAndReadBack() {
        SettingsActivity settings = openSettings();
        // These are held across the taps below, so the asserts see each preference's enabled state
        // change live as its controlling setting changes.
        Preference severeTone = settings.findPreference("settings_severe_tone");
        Preference pollenTone = settings.findPreference("settings_pollen_tone");
        assertTrue(severeTone.isEnabled());
        // The pollen tone depends on pollen alerts, which start off; the severe tone starts
        // enabled.
        assertFalse(pollenTone.isEnabled());

        // Choice 1 of units is stored as "M", as checked after leaving the screen.
        choose(settings, "settings_units", 1);
        // Choice 0 of the severe filter turns severe alerts off, which disables both the tone and
        // the vibrate settings; its stored value is "-1" (checked below).
        choose(settings, "settings_severe_filter", 0);
        assertFalse(severeTone.isEnabled() || settings.findPreference("settings_severe_vibrate").isEnabled());
        tap(settings, "settings_header");
        assertFalse(WeatherHeaderManager.isTurnedOn());
        tap(settings, "settings_pollen_alerts_filter");
        assertTrue(pollenTone.isEnabled());
        tap(settings, "settings_pollen_vibrate");
        // The tone picker is another app: it hands back the chosen sound.
        tap(settings, "settings_pollen_tone");
        device.follow();
        // The newest outside intent is the one this tap just sent.
        Intent picker = device.outside.get(device.outside.size() - 1);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The answer goes back to the settings screen as the picker's result, carrying the picked
        // URI, and the screen stores it as the pollen tone.
        device.answer(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        // Leaving the screen is what saves the settings, so the checks below come after back().
        device.back();
        // Right Now, in metric units.
        device.waitFor(() -> device.texts().contains("Feels Like"), 10000);
        assertEquals("M", DataConverter.getUnits());
        // The texts list goes into the failure message; the first text is expected to be a
        // temperature.
        assertTrue(device.texts().toString(), device.texts().get(0).endsWith("ºC"));
        // The raw "twcprefs" file is read directly, next to the TwcPrefs reads, to check that the
        // severe filter was written there under its stored key.
        assertEquals("-1", device.top().getSharedPreferences("twcprefs", 0).getString("twcSevereFilter", null));
        assertFalse(TwcPrefs.get().getBoolean(Keys.HEADER, true));
        assertTrue(TwcPrefs.get().getBoolean(Keys.POLLEN_NOTIFICATION, false));
        assertTrue(TwcPrefs.get().getBoolean(Keys.POLLEN_VIBRATE, false));
        assertEquals(tone.toString(), TwcPrefs.get().getString(Keys.POLLEN_TONE, null));

        // Opened again, the screen shows what was saved.
        device.top().findViewById(R.id.SettingsChickletButton).performClick();
        settings = device.activity(SettingsActivity.class);
        // A new SettingsActivity is opened here, so these values come from storage and not from
        // the first screen's widgets.
        assertEquals("M", ((ListPreference) settings.findPreference("settings_units")).getValue());
        assertFalse(settings.findPreference("settings_severe_tone").isEnabled());
        assertFalse(((CheckBoxPreference) settings.findPreference("settings_header")).isChecked());
        assertTrue(settings.findPreference("settings_pollen_tone").isEnabled());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheFilmLinkAndTheBugReport() {
        SettingsActivity settings = openSettings();
        assertEquals("Version 1.0 (1 release)", settings.findPreference("version_number").getSummary().toString());

        tap(settings, "ga_film");
        device.follow();
        Intent film = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, film.getAction());
        assertEquals("http://www.georgia.org/Pages/default.aspx", film.getDataString());

        // A device with no mail app refuses the intent: the app says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(settings, "bug_report");
        assertEquals("No e-mail app could be started", ShadowToast.getTextOfLatestToast());
        // It is switched off again so that the second tap resolves and its intent shows up in
        // device.outside.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        tap(settings, "bug_report");
        device.follow();
        Intent mail = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("android-feedback@provider.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Problem report, version 1.0 (1 release)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body's first two lines are the device model and the Android release, each ending in
        // a newline.
        assertTrue(body, body.startsWith("Device: " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE + "\n"));
    }

    @Test
    public void eulaLinkOpensInTheBrowser() {
        device.launch();
        // On a first launch the EULA dialog is the latest dialog.
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the next frame lays it out
        TextView text = findText(eula.getWindow().getDecorView());
        Spanned spanned = (Spanned) text.getText();
        // Only the first URL span is tapped, and its own URL is the one expected in the browser
        // intent.
        URLSpan link = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
        // The middle of the span keeps the touch inside the link rather than on its edge; a span
        // from 10 to 30 gives offset 20.
        int offset = (spanned.getSpanStart(link) + spanned.getSpanEnd(link)) / 2;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates leave out the view's padding, so the total left and top padding are
        // added to hit the right pixel.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        // The touch is placed halfway between the top and bottom of the line that holds the
        // offset.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and then an up at the same point make a tap; a link's click happens on the up.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        device.follow();
        // Checking for an empty list first gives a clear message instead of an index error.
        assertFalse("the link opened nothing", device.outside.isEmpty());
        Intent browser = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link.getURL(), browser.getDataString());
    }

    /**
     * Depth-first search of the view tree: the view is checked before its children, children in
     * index order, and the first TextView whose text starts with "END-USER" wins; null if none.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("END-USER")) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rotationMovesTheNavBarAndRelaysTheViews() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search("Atlanta");
        Activity main = device.top();
        View navBar = main.findViewById(R.id.chickletNavBar);
        // In portrait the nav bar sits in the horizontal scroll view.
        assertEquals(R.id.horizontalScrollView_NavBar, ((View) navBar.getParent()).getId());

        // The same main activity and navBar are used after rotating, since the screen is not
        // recreated.
        rotate(main, "+land");
        assertEquals(R.id.scrollView_NavBar, ((View) navBar.getParent()).getId());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) navBar).getOrientation());
        // The portrait container is hidden once the bar has moved to the vertical one.
        assertEquals(View.GONE, main.findViewById(R.id.horizontalScrollView_NavBar).getVisibility());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) main.findViewById(R.id.navlayout)
                .getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        // The summary, built again for the new orientation, lists the place under the header.
        assertTrue(device.texts().toString(), device.texts().lastIndexOf("Atlanta") > device.texts().indexOf("Atlanta"));

        // Rotating back must undo every landscape change: parent, alignment and the hidden
        // container.
        rotate(main, "+port");
        assertEquals(R.id.horizontalScrollView_NavBar, ((View) navBar.getParent()).getId());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) main.findViewById(R.id.navlayout)
                .getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(View.GONE, main.findViewById(R.id.scrollView_NavBar).getVisibility());
    }

    /** Turns the device: the main screen handles orientation changes itself (manifest configChanges). */
    private void rotate(Activity main, String qualifier) {
        // "+land" or "+port" is added to the current qualifiers, so the width and height stay as
        // configured.
        RuntimeEnvironment.setQualifiers(qualifier);
        // Copying the current configuration keeps every other field; only the orientation is
        // changed.
        Configuration config = new Configuration(main.getResources().getConfiguration());
        // Any qualifier other than "+land" is treated as portrait.
        config.orientation = qualifier.equals("+land") ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
        // It is called directly because the activity handles orientation itself, so no recreate
        // happens and references to its views stay valid.
        main.onConfigurationChanged(config);
        device.settle();
    }

    @Test
    public void notificationOpensItsPlaceOnItsChickletAndIsCancelled() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search("New York");
        // Tapping the label brings back the header's search, so a second place can be searched.
        device.top().findViewById(R.id.label).performClick();
        // Atlanta, searched last, is the place on screen, so the notification's switch to New York
        // can be seen.
        device.search("Atlanta");
        Activity main = device.top();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is derived from the place's code and type, in the form the test expects the app
        // to use when cancelling it.
        int id = ("USNY0996" + LocationType.eLocationCity).hashCode();
        // An empty notification is posted only so that its removal can be checked at the end.
        notifications.notify(id, new Notification());

        // What tapping the alert notification sends (WeatherGadgetService).
        device.launch(new Intent("com.weather.OPEN_FROM_NOTIFICATION")
                .setComponent(WeatherController.getControllerComponentName())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("loc", "USNY0996").putExtra("type", LocationType.eLocationCity)
                .putExtra("entry", "notif").putExtra("start", R.id.TenDayChicklet)
                .putExtra("close_notification", R.id.TenDayChicklet));
        // "Hi/Lo" shows that the ten-day chicklet opened, as the start extra asks, and the label
        // shows that the place changed.
        device.waitFor(() -> device.texts().contains("Hi/Lo") && "New York".equals(
                ((TextView) main.findViewById(R.id.label)).getText().toString()), 10000);
        // FLAG_ACTIVITY_CLEAR_TOP keeps the existing main activity in front rather than a new one.
        assertEquals(main, device.top());
        // The close_notification extra led the app to cancel the notification with this id.
        assertNull(shadowOf(notifications).getNotification(id));
    }
}
