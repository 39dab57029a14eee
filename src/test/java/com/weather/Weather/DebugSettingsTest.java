/*
 * Drives the app's hidden debug screen under Robolectric through the Device rule, which starts
 * activities, runs the main looper and keeps intents no app activity handles. openDebugScreen
 * launches the app, accepts the EULA and taps the logo 22 times. Each test then changes controls
 * on that screen, leaves it, and checks the classes that read those values afterwards.
 * HeapDumpingDebug, registered in the class's Config, makes Debug.dumpHprofData write a real file.
 * The crash test hands the thrown exception to the default uncaught-exception handler itself, then
 * reads the bug-report mail intent from Device.outside.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.weather.Weather.activity.DebugSettingsActivity;
import com.weather.Weather.activity.SettingsActivity;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.Weather.ads.LogoView;
import com.weather.Weather.util.DebugConfig;
import com.weather.dal.TwcDataServer;
import com.weather.dal.net.ConnectionManager;
import com.weather.stub.server.LocalServerRule;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The hidden debug settings (logo taps), what each of them changes, and the crash report. The
 * server rule leaves test mode on with the proxy at the local server; the tests keep it so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = DebugSettingsTest.HeapDumpingDebug.class)
public class DebugSettingsTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    /**
     * Before each test this rule clears TwcConnectivityManager's static instance, and after it
     * destroys every activity still on its stack, top first.
     */
    @Rule public final Device device = new Device();

    /** A device writes the process heap; Robolectric's Debug writes nothing. */
    @Implements(Debug.class)
    public static class HeapDumpingDebug extends ShadowDebug {
        @Implementation
        protected static void dumpHprofData(String fileName) throws IOException {
            // Dumps this JVM's heap with the HotSpot diagnostic bean, and true keeps only live
            // objects; dumpHeap throws IOException when the file already exists.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fileName, true);
        }
    }

    private static void tapLogo(Activity main, int times) {
        for (int i = 0; i < times; i++) {
            main.findViewById(R.id.logo).performClick();
        }
    }

    private static int icon(Activity main) {
        // Reads through Robolectric's shadow which drawable resource the logo's current image was
        // built from, so it can be compared with R.drawable ids.
        return shadowOf(((LogoView) main.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId();
    }

    /** Starts the app and opens the debug screen: the rule left test mode on, so 11 taps turn it off and 11 on. */
    private DebugSettingsActivity openDebugScreen() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        // device.top() is evaluated once, before any tap, so all 22 taps go to the main activity
        // even after the debug screen has started.
        tapLogo(device.top(), 22);
        return device.activity(DebugSettingsActivity.class);
    }

    @Test
    public void elevenTapsOnTheLogoSwitchTestModeAndALongPressOpensTheScreen() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        Activity main = device.top();
        assertEquals(R.drawable.icon_red, icon(main));
        // Test mode starts on, so ten taps change nothing and the eleventh turns it off.
        tapLogo(main, 10);
        assertTrue(DebugConfig.getGeneralTestMode(main));
        tapLogo(main, 1);
        assertFalse(DebugConfig.getGeneralTestMode(main));
        assertEquals(R.drawable.twc_logo, icon(main));
        // Turning test mode off opens no screen.
        assertEquals(main, device.top());

        // Eleven more taps turn test mode back on, and this time the debug screen opens on top.
        tapLogo(main, 11);
        assertTrue(DebugConfig.getGeneralTestMode(main));
        assertEquals(R.drawable.icon_red, icon(main));
        assertEquals(DebugSettingsActivity.class, device.top().getClass());
        device.back();
        assertEquals(main, device.top());
        // A long press opens the debug screen without a tap count or a change of mode.
        main.findViewById(R.id.logo).performLongClick();
        assertEquals(DebugSettingsActivity.class, device.top().getClass());
    }

    @Test
    public void debugValuesAreSavedOnLeavingAndAppliedByTheirReaders() {
        DebugSettingsActivity debug = openDebugScreen();
        debug.findViewById(R.id.buttonAdTest).performClick();
        debug.findViewById(R.id.buttonWeatherTest).performClick();
        debug.findViewById(R.id.buttonAppendAdYes).performClick();
        ((EditText) debug.findViewById(R.id.etAppendAdRequestValue)).setText("hurricane");
        // Still this machine, written differently, so the change shows.
        ((EditText) debug.findViewById(R.id.etProxyValue)).setText("LOCALHOST");
        // Back finishes the screen and Device.follow destroys it; the values are saved at that
        // point, and none of the checks below can pass before it.
        device.back();

        Context context = device.top();
        assertTrue(DynamicConfig.getDynamicConfig(context).getMStrAdsUrl(context).endsWith("test=1"));
        assertEquals("hurricane", DebugConfig.getSpecificAdValue(context));
        assertTrue(TwcDataServer.buildUrl("loc/", "", "USGA0028").startsWith(
                "https://" + DebugConfig.WEATHER_SERVER_TEST + "/wxdata/loc/USGA0028.js?"));
        // The proxy text reaches the shared ConnectionManager client as its default proxy. Host
        // and port are compared as one HttpHost.
        assertEquals(new HttpHost("LOCALHOST", 8888), ConnectionManager.INSTANCE.client.getParams()
                .getParameter(ConnRoutePNames.DEFAULT_PROXY));

        // Back to production weather: the app's own server again.
        tapLogo(device.top(), 22);
        debug = device.activity(DebugSettingsActivity.class);
        // Reopening the screen shows the saved choices rather than defaults.
        assertTrue(((RadioButton) debug.findViewById(R.id.buttonWeatherTest)).isChecked());
        assertEquals("hurricane", ((EditText) debug.findViewById(R.id.etAppendAdRequestValue)).getText().toString());
        debug.findViewById(R.id.buttonWeatherProd).performClick();
        device.back();
        // Once production weather is picked and the screen is left, buildUrl points at the
        // production host again.
        assertTrue(TwcDataServer.buildUrl("loc/", "", "USGA0028").startsWith("https://api.forecast-data.example/"));
    }

    @Test
    public void resetAsksFirstThenClearsEveryDebugSetting() {
        DebugSettingsActivity debug = openDebugScreen();
        debug.findViewById(R.id.buttonReset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Choosing the negative answer leaves the debug screen on top, so nothing was reset.
        device.settle();
        assertEquals(debug, device.top());

        debug.findViewById(R.id.buttonReset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertFalse(device.top() instanceof DebugSettingsActivity);
        // The positive answer empties the whole debug preferences file and closes the screen, so
        // test mode reads as off again.
        assertTrue(device.top().getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, 0).getAll().isEmpty());
        assertFalse(DebugConfig.getGeneralTestMode(device.top()));
    }

    @Test
    public void hprofDumpIsWrittenToExternalStorage() {
        // Robolectric's external storage must read as mounted for the screen to show and use the
        // twc.hprof path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DebugSettingsActivity debug = openDebugScreen();
        File dump = new File(Environment.getExternalStorageDirectory(), "twc.hprof");
        assertEquals("Heap dumps go to " + dump, ((TextView) debug.findViewById(R.id.tvHprofLocationValue)).getText().toString());
        debug.findViewById(R.id.buttonDumpHprof).performClick();
        // Settling lets the dump run and the screen finish. The file is non-empty only because of
        // HeapDumpingDebug.
        device.settle();
        assertFalse(device.top() instanceof DebugSettingsActivity);
        assertTrue(dump.length() > 0);
    }

    @Test
    public void aCrashIsWrittenByTheAppsHandlerAndAttachedToTheBugReport() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DebugSettingsActivity debug = openDebugScreen();
        try {
            // performClick runs the listener on the test thread, so its exception reaches this
            // catch; fail() proves that the button threw.
            debug.findViewById(R.id.buttonRuntimeException).performClick();
            fail();
        } catch (RuntimeException crash) {
            // What the main thread does with an exception nothing catches.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
        }
        device.back();
        device.search("Atlanta");
        // The settings button is pressed only after the search has set a location on the main
        // screen.
        device.top().findViewById(R.id.SettingsChickletButton).performClick();
        SettingsActivity settings = device.activity(SettingsActivity.class);
        settings.findPreference("bug_report").performClick(settings.getPreferenceScreen());
        // follow starts the mail intent the bug report sends. No app activity resolves it, so it
        // is the last entry in outside.
        device.follow();
        Intent mail = device.outside.get(device.outside.size() - 1);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must end its text with a Last error section naming the main thread and the
        // exception's first line, which shows the handler recorded the crash.
        assertTrue(body, body.contains("\n\nLast error:\nthreadName=" + Looper.getMainLooper().getThread().getName()
                + "\njava.lang.RuntimeException: test runtimeexception\n"));
    }
}
