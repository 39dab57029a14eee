/*
 * Runs the place features end to end on Robolectric against the stub server, each test starting
 * through StartTest.launchAndAnswerEula and driving real activities through Device. start agrees
 * and searches the first place in the header; add opens the SearchDialog from the header label and
 * searches another, waiting until main is on top with the new label. Checks read the header label,
 * toasts, logs, rows of the Summary list and the twcprefs preferences. field and hear look up
 * views on whatever activity device.top() returns, so they work only while the SearchDialog or
 * main screen is on top; dialog helpers settle after each click so ShadowDialog's latest dialog is
 * the one just opened.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.Weather.activity.SearchDialog;
import com.weather.Weather.activity.twcEULAActivity;
import com.weather.dal.net.ConnectionManager;
import com.weather.stub.server.LocalServerRule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Places: the search dialog, my location, saved places and their dots, the Summary list and its
 * long-press menu, and the old saved-places string migrated after the EULA.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlacesTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    @Test
    public void searchDialogFromTitleMenuOrSearchKeyDropsStaleRepliesAndPicksAChoice() {
        Activity main = start("Atlanta");
        // Three ways into the search dialog are tried in turn: the options menu item,
        // onSearchRequested and the header label, with back after the first two.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        device.activity(SearchDialog.class);
        device.back();
        main.onSearchRequested(); // what the window calls for the search key (API 35 no longer routes the key)
        device.activity(SearchDialog.class);
        device.back();
        main.findViewById(R.id.label).performClick();
        device.activity(SearchDialog.class);

        AutoCompleteTextView field = field();
        // Two queries typed in quick succession: the test waits for the search view to log that a
        // reply was not relevant, after which no suggestion popup is showing.
        field.setText("Mia");
        field.setText("Mi");
        device.waitFor(() -> ShadowLog.getLogsForTag("LocationSearchView").stream()
                .anyMatch(log -> log.msg.equals("Result not relevant!")), 10000);
        assertFalse(field.isPopupShowing());

        field.setText("New");
        device.waitFor(() -> field.isPopupShowing(), 10000);
        field.setListSelection(0);
        field.performCompletion();
        // Picking the first suggestion closes the dialog; the wait needs main back on top with the
        // chosen place in its header.
        device.waitFor(() -> device.top() == main && text(main, R.id.label).equals("New York, NY"), 10000);
    }

    @Test
    public void searchReportsNoResultsAlsoForPunctuationAndNoNetwork() {
        Activity main = start("Atlanta");
        main.findViewById(R.id.label).performClick();
        device.activity(SearchDialog.class);

        for (String query : Arrays.asList("Zzyzx", "...")) {
            // Reset so both the latest toast and the searching count belong to this query alone.
            ShadowToast.reset();
            enter(query);
            device.waitFor(() -> string(R.string.no_results).equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertEquals(1, toasts(string(R.string.searching))); // one search for the key's press and release
        }
        // With no active network the search shows the no-network toast instead of searching.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enter("Denver");
        device.waitFor(() -> string(R.string.network_error_no_search).equals(ShadowToast.getTextOfLatestToast()),
                10000);
    }

    @Test
    public void micSearchesWhatTheRecogniserHeard() {
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.voice";
        recogniser.activityInfo.name = "com.example.voice.Recognizer";
        // The package manager now resolves the speech intent to a made-up recogniser, which the
        // mic button needs to start it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        Activity main = device.top();

        hear("Atlanta"); // in the main screen's header
        field().setListSelection(0);
        field().performCompletion();
        device.waitFor(() -> text(main, R.id.label).equals("Atlanta, GA"), 10000);

        main.findViewById(R.id.label).performClick();
        device.activity(SearchDialog.class);
        hear("Miami");
        // The second time, the first suggestion offered for what was heard is checked without
        // picking it.
        assertEquals("Miami, FL", field().getAdapter().getItem(0));
    }

    @Test
    public void myLocationFromTheMenuAndTheDialogOrItsTimeoutAndNoProviderToasts() {
        Activity main = start("Atlanta");
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(main).clickMenuItem(R.id.menu_mylocation);
        // The GPS-fix toast shows at once on asking, before any fix arrives.
        assertEquals(string(R.string.location_gps_fix), ShadowToast.getTextOfLatestToast());
        shadowOf(lm).simulateLocation(fix(39.7, -105.0));
        device.waitFor(() -> text(main, R.id.label).startsWith("Denver"), 10000);

        main.findViewById(R.id.label).performClick();
        // The dialog's own my-location button takes a fix and returns to main with the found
        // place.
        device.activity(SearchDialog.class).findViewById(R.id.my_location).performClick();
        shadowOf(lm).simulateLocation(fix(25.8, -80.2));
        device.waitFor(() -> device.top() == main && text(main, R.id.label).startsWith("Miami"), 10000);

        shadowOf(main).clickMenuItem(R.id.menu_mylocation);
        // No fix is given this time; 31 s of looper time is enough for the request to time out
        // with its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(string(R.string.lbs_timeout), ShadowToast.getTextOfLatestToast());
        // With location off, a new request reports no provider instead of waiting.
        shadowOf(lm).setLocationEnabled(false);
        shadowOf(main).clickMenuItem(R.id.menu_mylocation);
        assertEquals(string(R.string.no_provider_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedPlacesSurviveARestartAndSwipeByFlingOrDot() {
        add(start("Atlanta"), "Denver");
        // Back leaves the app so the launch that follows starts it anew from saved state.
        device.back();

        Activity main = device.launch().top();
        device.waitFor(() -> device.texts().contains("Feels Like"), 10000);
        // The restart shows the last place viewed, Denver, and its dot (the second of two) is
        // selected.
        assertEquals("Denver", text(main, R.id.label));
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.nav);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(1).isSelected());

        dots.getChildAt(0).performClick();
        device.waitFor(() -> text(main, R.id.label).equals("Atlanta"), 10000);
        // A right-to-left swipe on the gallery moves forward from Atlanta to Denver, selecting its
        // dot.
        swipe(main.findViewById(R.id.contentGallery));
        device.waitFor(() -> text(main, R.id.label).equals("Denver") && dots.getChildAt(1).isSelected(), 10000);
    }

    @Test
    public void summaryRowsOpenRightNowAndTheirMenuRenamesHomesAndDeletes() {
        Activity main = start("Atlanta");
        add(main, "Denver");
        main.findViewById(R.id.SummaryChickletButton).performClick();
        ListView list = (ListView) main.findViewById(R.id.summary_list);
        // Waits for the row's forecast text too, so the list has finished loading before the menus
        // are used.
        device.waitFor(() -> row(list, "Denver") != null
                && ((TextView) row(list, "Denver").findViewById(R.id.forecast)).getText().length() > 0, 10000);

        // An empty nickname is refused, as is one equal to another place's name.
        rename(list, "Denver", "");
        assertEquals(string(R.string.nickname_not_valid), ShadowToast.getTextOfLatestToast());
        rename(list, "Denver", "Atlanta");
        assertEquals(string(R.string.nickname_not_unique), ShadowToast.getTextOfLatestToast());
        // The ampersand is replaced, so the row is then found as Tom and Jerry.
        rename(list, "Denver", "Tom&Jerry");
        device.waitFor(() -> row(list, "Tom and Jerry") != null, 10000);

        // Set and unset as home toggle the row's home icon; delete leaves only Atlanta's row.
        menu(list, "Tom and Jerry", R.string.menu_title_set_as_home);
        device.waitFor(() -> row(list, "Tom and Jerry").findViewById(R.id.home_icon).isShown(), 10000);
        menu(list, "Tom and Jerry", R.string.menu_title_unset_as_home);
        device.waitFor(() -> !row(list, "Tom and Jerry").findViewById(R.id.home_icon).isShown(), 10000);
        menu(list, "Tom and Jerry", R.string.menu_title_delete_place);
        device.waitFor(() -> list.getChildCount() == 1, 10000);

        // Tapping the row opens Right Now for that place, known by its Feels Like text.
        list.performItemClick(row(list, "Atlanta"), 0, 0);
        device.waitFor(() -> device.texts().contains("Feels Like"), 10000);
        assertEquals("Atlanta", text(main, R.id.label));
    }

    @Test
    public void aPlaceFoundRightAfterAnotherResolves() {
        // The lookup had a leftover test hook that failed the second of these two (RSXX0432, ITPM1645).
        add(start("Kazan"), "Turin");
    }

    @Test
    public void oldSavedPlacesAreMigratedAfterTheEula() {
        // The old list holds two places split by a bar; the first carries the home marker, so
        // after migration only its row shows the home icon.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", 0).edit()
                .putString("twcMyLocations", "USNY0996:1;Big Apple;**HOME_LOC**|USFL0316:1;Miami").commit();
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.migrating_location_list), ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) device.top().findViewById(R.id.summary_list);
        device.waitFor(() -> list.getChildCount() == 2 && row(list, "Big Apple") != null && row(list, "Miami") != null,
                10000);
        assertTrue(row(list, "Big Apple").findViewById(R.id.home_icon).isShown());
        assertFalse(row(list, "Miami").findViewById(R.id.home_icon).isShown());
        // Once migrated, the old string is emptied rather than removed.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", 0)
                .getString("twcMyLocations", null));
    }

    @Test
    public void anOldSavedPlaceWhoseLookupFailedIsMigratedAtTheNextStart() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", 0);
        prefs.edit().putString("twcMyLocations", "USFL0316:1;Miami;**HOME_LOC**").commit();
        // The launch stops on the EULA screen; the proxy is pointed at an unreachable host so the
        // migration's lookups fail.
        device.launch().activity(twcEULAActivity.class);
        ConnectionManager.triggerProxyChange("offline.invalid");
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            device.settle();
            // No network: the place stays in the old list.
            device.waitFor(() -> "USFL0316:1;Miami;**HOME_LOC**".equals(prefs.getString("twcMyLocations", null)), 20000);
        } finally {
            // Restored in finally so the rest of this test and later tests reach the stub server
            // even if the wait fails.
            ConnectionManager.triggerProxyChange("localhost");
        }
        device.back();
        // With the network back, the second launch finishes the migration: the row has its home
        // icon and the old string is emptied.
        device.launch();
        ListView list = (ListView) device.top().findViewById(R.id.summary_list);
        device.waitFor(() -> row(list, "Miami") != null, 10000);
        assertTrue(row(list, "Miami").findViewById(R.id.home_icon).isShown());
        assertEquals("", prefs.getString("twcMyLocations", null));
    }

    /** First run: agree, then search the first place in the header. */
    private Activity start(String place) {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search(place);
        Activity main = device.top();
        device.waitFor(() -> text(main, R.id.label).equals(place), 10000);
        return main;
    }

    /** Opens the search dialog from the header title, searches and picks the first choice. */
    private void add(Activity main, String place) {
        // The wait needs main on top again and its label equal to the searched name, so the added
        // place is the one shown.
        main.findViewById(R.id.label).performClick();
        device.activity(SearchDialog.class);
        device.search(place);
        device.waitFor(() -> device.top() == main && text(main, R.id.label).equals(place), 10000);
    }

    private AutoCompleteTextView field() {
        // The location field of whatever is on top; null or a ClassCastException if that activity
        // has no such field.
        return (AutoCompleteTextView) device.top().findViewById(R.id.location);
    }

    /** How many toasts of that text were shown since the last reset. */
    private static long toasts(String text) {
        // Each toast shadow's text field is read by reflection and counted on an exact match.
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .filter(t -> text.equals(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(t), "text"))))
                .count();
    }

    private void enter(String text) {
        field().setText(text);
        // Enter is dispatched as a press and a release, as a key does.
        field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Taps the mic; the recogniser answers with the words, which are then searched. */
    private void hear(String words) {
        device.top().findViewById(R.id.speak).performClick();
        device.settle();
        // The mic must have started the speech intent; it is answered as the recogniser does, with
        // a result list of the one string.
        Intent asked = device.outside.get(device.outside.size() - 1);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        device.answer(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        // The toast joins the speech_result string, three dots and the words, e.g. the string then
        // ...Atlanta.
        assertEquals(string(R.string.speech_result) + "..." + words, ShadowToast.getTextOfLatestToast());
        device.waitFor(() -> field().isPopupShowing(), 10000);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current time so the fix is taken as fresh.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A finger drawn from right to left, further than the view is wide. */
    private void swipe(View view) {
        long down = SystemClock.uptimeMillis();
        // Starts at 90% of the width and moves 15% ten times, 150% in all: on a 360 px view from
        // 324 to -216, moves 50 ms apart and the release at 600 ms.
        float x = view.getWidth() * 0.9f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= view.getWidth() * 0.15f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x, y, 0));
        device.settle();
    }

    private void rename(ListView list, String row, String name) {
        // Uses the long-press menu, then the nickname dialog it opens, typing the name and
        // pressing OK.
        menu(list, row, R.string.menu_title_nickname);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nickname)).setText(name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    /** Long-presses the place's row and picks the menu item with that title. */
    private void menu(ListView list, String row, int title) {
        row(list, row).performLongClick();
        device.settle();
        // The long-press is expected to open an AlertDialog whose list items are matched by their
        // text; the first match is clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (string(title).equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                device.settle();
                return;
            }
        }
        // No item with that title fails the test with its text.
        throw new AssertionError("no " + string(title));
    }

    /** The shown row of that place, or null. */
    private static View row(ListView list, String name) {
        // Only rows laid out as children are searched, so a row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.display_name)).getText())) {
                return row;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
