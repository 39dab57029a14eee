/*
 * Drives the weather widgets end to end under Robolectric against a local stub server, with
 * helpers standing in for the launcher, the status bar and the system's service starter. addWidget
 * binds an id and opens the configure screen, and configure fills that screen in and presses OK.
 * waitFor and settle pump the device and pass queued service intents to runServices, which keeps
 * one controller per service in the services map, so a service keeps its state across intents
 * within a test. Widget ids come from a static counter that only grows, and processEnds clears
 * static singletons after each test.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.weather.Weather.activity.twcEULAActivity;
import com.weather.Weather.util.TwcPrefs;
import com.weather.Weather.widgets.WeatherGadgetConfigure;
import com.weather.Weather.widgets.WeatherGadgetProvider1x1;
import com.weather.Weather.widgets.WeatherGadgetProvider2x2;
import com.weather.Weather.widgets.WeatherGadgetProvider4x1;
import com.weather.Weather.widgets.WeatherGadgetService;
import com.weather.dal.Refresher;
import com.weather.dal.net.ConnectionManager;
import com.weather.dal.net.TwcConnectivityManager;
import com.weather.dal.util.Global;
import com.weather.stub.server.LocalServerRule;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Home-screen widgets, their configure screen, the update service and its notifications, run as
 * the host runs them: the launcher binds a widget id to a provider and opens the configure screen
 * that the provider's XML names; Robolectric's AppWidgetManager and NotificationManager hold what
 * the launcher and the status bar show; started services are created and handed their intents
 * here, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * XML namespace used to read the android: attributes of the provider's appwidget-provider
     * element in addWidget.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Answers the weather requests the app makes during each test.
     */
    @Rule public final LocalServerRule server = new LocalServerRule();
    /**
     * The activity stack the tests launch into, look up, search on and wait on; every helper below
     * goes through it.
     */
    @Rule public final Device device = new Device();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records bound widgets and inflates their latest
     * RemoteViews, which view() reads.
     */
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final NotificationManager statusBar = app.getSystemService(NotificationManager.class);
    /**
     * Filled by runServices on the first intent for each component, so later intents reach the
     * same service instance; each test instance starts with an empty map.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increased only in addWidget and never reset, so no widget id is reused while the process
     * lives.
     */
    private static int nextId = 1; // the service keeps widgets' data for the process

    /** This test's process ends (the next test is another): its network watch, refresher and context go. */
    @After
    public void processEnds() {
        TwcConnectivityManager.close();
        // Sets Refresher's static INSTANCE field to null by reflection, so nothing from this
        // test's refresher carries into the next test.
        ReflectionHelpers.setStaticField(Refresher.class, "INSTANCE", null);
        Global.setContext(null);
    }

    /** The launcher adds a widget of that provider and opens the configure screen it names. */
    private int addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName name = new ComponentName(app, provider);
        // Reads the appwidget-provider XML named in the receiver's meta-data, the same resource a
        // launcher reads.
        XmlResourceParser xml = app.getPackageManager().getReceiverInfo(name, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the first start tag, the root element that carries configure and initialLayout;
        // there is no end-of-document check, so the resource must contain an element.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = name;
        // The configure attribute holds a class name, turned into a component in this app's
        // package.
        info.configure = new ComponentName(app, xml.getAttributeValue(ANDROID, "configure"));
        // Falls back to 0 when the attribute is absent.
        info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        int id = nextId++;
        // Registers the binding in the shadow without a real host, so getAppWidgetIds and
        // getAppWidgetInfo see it.
        shadowOf(widgets).addBoundWidget(id, info);
        // Shows the initial layout before the provider draws anything, as a launcher does; view()
        // can find the widget's views from here on.
        widgets.updateAppWidget(id, new RemoteViews(app.getPackageName(), info.initialLayout));
        // The count includes the id just bound, so 1 means this is the provider's first widget and
        // only then is ENABLED sent; adding a second 2x2 widget gives a length of 2 and no
        // broadcast.
        if (widgets.getAppWidgetIds(name).length == 1) {
            // A fresh provider instance per broadcast, as the system creates receivers.
            provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        device.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Its tab host starts the current tab's activity inside it (Robolectric's TabHost does not).
        TabActivity configure = device.activity(WeatherGadgetConfigure.class);
        // Robolectric's shadow TabSpec records the intent the current tab was given as its
        // content.
        Intent tab = shadowOf(shadowOf(configure.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        ActivityController<? extends Activity> child = Robolectric.buildActivity(
                Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab);
        // The parent is set before setup, so the child already sees the configure screen as its
        // parent while it is created.
        shadowOf(child.get()).setParent(configure);
        // After this, getCurrentActivity on the configure screen returns the child, which
        // configure reads preferences from.
        shadowOf(configure).setCurrentActivity(child.setup().get());
        return id;
    }

    /** Adds a widget, agrees to the EULA if asked, picks the place (none: follow me) and presses OK. */
    private int configure(Class<? extends AppWidgetProvider> provider, String place, String... settings)
            throws Exception {
        int id = addWidget(provider);
        // The EULA comes up only while it has not been agreed to; agreeing brings the configure
        // screen back.
        if (device.top() instanceof twcEULAActivity) {
            answerEula(DialogInterface.BUTTON_POSITIVE);
        }
        if (place != null) {
            device.search(place);
        }
        // The preference screen installed as the current tab activity by addWidget.
        PreferenceActivity preferences = (PreferenceActivity) ((TabActivity) device.top()).getCurrentActivity();
        // Settings come as key/value pairs, for example ("settings_units", "M"); an odd count
        // throws on the last key. Any preference that is not a list is cast to a checkbox, so
        // another type throws ClassCastException and an unknown key fails on null. Checkbox values
        // go through parseBoolean, so anything but "true" in any case gives false.
        for (int i = 0; i < settings.length; i += 2) {
            Object preference = preferences.findPreference(settings[i]);
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(settings[i + 1]);
            } else {
                ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(settings[i + 1]));
            }
        }
        // The configure screen is back on top after the EULA and the search.
        Activity configure = device.top();
        configure.findViewById(R.id.ok).performClick();
        // A launcher keeps a newly configured widget only when the configure screen finishes with
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        device.settle();
        return id;
    }

    /**
     * Looks up the EULA screen through the device first, then clicks the given button of the most
     * recently shown dialog.
     */
    private void answerEula(int button) {
        device.activity(twcEULAActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.settle();
    }

    /** Creates each started service once and hands it every intent started for it, as the system does. */
    private void runServices() {
        Intent intent;
        // Drains Robolectric's queue of started-service intents until it is empty, so intents
        // started while a command runs are handled in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Implicit intents are resolved through the package manager; if nothing resolves,
            // resolveService returns null and this throws.
            ComponentName name = intent.getComponent() != null ? intent.getComponent()
                    : new ComponentName(app, app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // An unknown class fails the test at once as an AssertionError.
                    service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service.create());
            }
            // The same flags and start id go with every command; the service gets the intent
            // through withIntent.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the device and its services until the condition holds. */
    private void waitFor(Callable<Boolean> condition) {
        // Each poll first hands queued intents to the services and then checks the condition;
        // 10000 ms is the limit passed to device.waitFor.
        device.waitFor(() -> {
            runServices();
            return condition.call();
        }, 10000);
    }

    /** Runs the device and its services for a while. */
    private void settle() {
        // The condition is never true, so this pumps the services for the whole 900 ms limit.
        device.waitFor(() -> {
            runServices();
            return false;
        }, 900);
    }

    private View view(int widgetId, int viewId) {
        // Reads from the views Robolectric inflated from the widget's latest RemoteViews.
        return shadowOf(widgets).getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        // Assumes a TextView; any other view type throws ClassCastException.
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    /** The launcher draws the widget afresh from its initial layout, showing no weather. */
    private void redraw(int widgetId) {
        // Makes the shadow inflate a new view tree on every update instead of applying over the
        // old one, so the bare layout wipes the weather; the empty temperature then gives later
        // waits a baseline.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        widgets.updateAppWidget(widgetId, new RemoteViews(app.getPackageName(),
                widgets.getAppWidgetInfo(widgetId).initialLayout));
        assertEquals("", text(widgetId, R.id.gadget_temp));
    }

    /** Starts what a tap asked for, as the launcher or the status bar does. */
    private Activity openTapped() {
        // Launches the next activity intent the shadow application recorded, from a widget click
        // or a sent PendingIntent, then waits for text that only the app's main screen shows.
        device.launch(shadowOf(app).getNextStartedActivity());
        device.waitFor(() -> device.texts().contains("Feels Like") || device.texts().contains("Alerts"), 10000);
        return device.top();
    }

    private static String label(Activity main) {
        return ((TextView) main.findViewById(R.id.label)).getText().toString();
    }

    /** A user of the old version with that home (key:type;name), alerts set to vibrate, starts the app. */
    private void appWithHome(String place) {
        // Stores the place list in its old string form, for example
        // "USGA0028:1;Atlanta;**HOME_LOC**"; commit writes before the app is launched.
        app.getSharedPreferences("twcprefs", 0).edit().putString("twcMyLocations", place + ";**HOME_LOC**")
                .putBoolean("SEVERE_VIBRATE", true).commit();
        device.launch();
        answerEula(DialogInterface.BUTTON_POSITIVE);
    }

    /** A text of the home place's notification. */
    private String homeText(int viewId) {
        // Inflates the content RemoteViews of the notification posted with id 1234; it throws if
        // none is posted.
        View content = shadowOf(statusBar).getNotification(1234).contentView.apply(app, null);
        return ((TextView) content.findViewById(viewId)).getText().toString();
    }

    /** The app started with its own saved place (searched), then left. */
    private void appWithPlace(String place) {
        device.launch();
        answerEula(DialogInterface.BUTTON_POSITIVE);
        // Searching saves the place in the app before back leaves it.
        device.search(place);
        device.back();
    }

    @Test
    @Config(fontScale = 1.3f)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void configureScreenAddsAWidgetShowingItsPlace() throws Exception {
        int id = configure(WeatherGadgetProvider2x2.class, "Miami");

        // With no units setting, the temperature is expected in Fahrenheit.
        waitFor(() -> text(id, R.id.gadget_temp).endsWith("F"));
        assertEquals("Miami", text(id, R.id.gadget_location));
        // With large text, "Scattered Thunderstorms" in bold 12sp is cut to the condition's 140dp.
        String condition = text(id, R.id.gadget_condition);
        // The condition text is the assertion message, so a failure shows what was drawn.
        assertTrue(condition, condition.startsWith("Scattered Thu") && condition.endsWith("..."));
        // The stub data has an alert for Miami, so the severe-alert marker shows.
        assertEquals(View.VISIBLE, view(id, R.id.gadget_severe_alert).getVisibility());
    }

    @Test
    public void anOldSavedPlaceThatTheConfigureScreenFailedToLookUpIsMigratedByTheApp() throws Exception {
        // The place is saved in the old form before the widget exists, for the configure screen to
        // find.
        app.getSharedPreferences("twcprefs", 0).edit().putString("twcMyLocations", "USFL0316:1;Miami").commit();
        // The EULA has not been agreed to yet, so it is on top after addWidget.
        addWidget(WeatherGadgetProvider1x1.class);
        // Points the proxy at a host under the reserved .invalid domain, so every request fails
        // while the EULA is agreed to and the place is looked up.
        ConnectionManager.triggerProxyChange("offline.invalid");
        try {
            answerEula(DialogInterface.BUTTON_POSITIVE);
            // No network: the place stays in the old list.
            waitFor(() -> "USFL0316:1;Miami".equals(app.getSharedPreferences("twcprefs", 0).getString("twcMyLocations", null)));
        } finally {
            // Restored in finally, so a failed wait cannot leave the rest of the test offline.
            ConnectionManager.triggerProxyChange("localhost");
        }
        // With the network back, the app reads the old list and its label shows Miami.
        device.launch();
        waitFor(() -> label(device.top()).equals("Miami"));
    }

    @Test
    public void declinedEulaCancelsTheWidget() throws Exception {
        int id = addWidget(WeatherGadgetProvider1x1.class);
        Activity configure = device.activity(WeatherGadgetConfigure.class);
        answerEula(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(device.closed());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        // The widget's settings are kept in a preferences file named with this prefix plus the
        // widget id; a declined widget leaves it empty.
        assertTrue(app.getSharedPreferences("com.weather.gadget.WeatherGadgetProvider" + id, 0).getAll().isEmpty());
    }

    @Test
    public void tappingAWidgetOpensTheAppOnItsPlace() throws Exception {
        // "M" selects metric units, so the temperature below ends in C.
        int id = configure(WeatherGadgetProvider4x1.class, "New York", "settings_units", "M");

        // the conditions and the forecast come in separate replies, in either order
        waitFor(() -> text(id, R.id.forecastHiLo2).length() > 0 && text(id, R.id.gadget_temp).length() > 0);
        assertTrue(text(id, R.id.gadget_temp).endsWith("C"));
        // New York has no alert in the stub data; the marker is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view(id, R.id.gadget_severe_alert).getVisibility());
        // The click sends the root view's PendingIntent, which Robolectric records as a started
        // activity for openTapped.
        view(id, R.id.weather_gadget).performClick();
        Activity main = openTapped();
        assertEquals("New York, NY", label(main));
    }

    @Test
    public void followMeWidgetShowsWhereTheDeviceIsOnItsAlarm() throws Exception {
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location denver = new Location(LocationManager.NETWORK_PROVIDER);
        denver.setLatitude(39.74);
        denver.setLongitude(-104.99);
        // Denver becomes the network provider's location before a widget with no place is
        // configured, so that widget follows the device.
        shadowOf(locations).simulateLocation(denver);
        int id = configure(WeatherGadgetProvider2x2.class, null);

        waitFor(() -> text(id, R.id.gadget_location).equals("Denver"));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm is expected to repeat every 5 minutes, that is 300000 ms.
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        shadowOf(locations).simulateLocation(london);
        // Firing the alarm sends its PendingIntent; waitFor then runs the service, which picks up
        // London.
        shadowOf(alarms).fireAlarm(alarm);
        waitFor(() -> text(id, R.id.gadget_location).equals("London"));
    }

    @Test
    public void homePlaceShowsInItsWidgetAndAnOngoingNotification() throws Exception {
        appWithHome("USGA0028:1;Atlanta");
        // Leaves the app before adding the widget.
        device.back();
        int id = configure(WeatherGadgetProvider1x1.class, "Atlanta");

        waitFor(() -> text(id, R.id.gadget_temp).length() > 0);
        Notification home = shadowOf(statusBar).getNotification(1234);
        assertEquals("Now Atlanta", homeText(R.id.alert_title));
        // Atlanta has an alert: the red icon of that temperature.
        assertEquals(R.drawable.status_logo_red + Integer.parseInt(homeText(R.id.alert_temp)), home.icon);
        assertTrue((home.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // 500 ms of vibration follows from SEVERE_VIBRATE, set true in appWithHome.
        assertEquals(500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        home.contentIntent.send();
        Activity main = openTapped();
        assertEquals("Atlanta", label(main));
        assertTrue(device.texts().contains("Severe Thunderstorm Watch"));
    }

    @Test
    public void homeNotificationFollowsTheAppsUnits() throws Exception {
        appWithHome("USNY0996:1;New York");
        // The home notification is posted without any widget.
        waitFor(() -> shadowOf(statusBar).getNotification(1234) != null);
        // New York has no alert, so the icon is expected to be the green one offset by the
        // temperature.
        assertEquals(R.drawable.status_logo_green + Integer.parseInt(homeText(R.id.alert_temp)),
                shadowOf(statusBar).getNotification(1234).icon);
        // The widget service runs: the system hands its binder to the app when it binds to it.
        Intent bind = new Intent(app, WeatherGadgetService.class);
        // Binding works only if the widget service has already been started, since services.get
        // would return null; from here on the app's bindService gets that running service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                services.get(bind.getComponent()).get().onBind(bind));
        int fahrenheit = Integer.parseInt(homeText(R.id.alert_temp));

        TwcPrefs.get().putString(TwcPrefs.Keys.UNITS, "M"); // as the settings screen saves it
        waitFor(() -> Integer.parseInt(homeText(R.id.alert_temp)) != fahrenheit);
        // The notification rounds the converted temperature; 75 F gives (75 - 32) / 1.8 = 23.9,
        // shown as 24.
        assertEquals(Math.round((fahrenheit - 32) / 1.8f), Integer.parseInt(homeText(R.id.alert_temp)));
    }

    @Test
    public void alertNotificationFollowsTheWidgetsSettings() throws Exception {
        // Sets the severe filter to 99 and turns vibration on for alerts.
        configure(WeatherGadgetProvider1x1.class, "Miami", "settings_severe_filter", "99",
                "gadget_config_severe_vibrate", "true");

        waitFor(() -> shadowOf(statusBar).size() > 0);
        Notification alerts = shadowOf(statusBar).getAllNotifications().get(0);
        View content = alerts.contentView.apply(app, null);
        assertEquals("Alerts for Miami", ((TextView) content.findViewById(R.id.alert_title)).getText().toString());
        assertEquals("Tropical Storm Watch", ((TextView) content.findViewById(R.id.alert_severe01)).getText().toString());
        assertTrue((alerts.defaults & Notification.DEFAULT_VIBRATE) != 0);
        alerts.contentIntent.send();
        Activity main = openTapped();
        assertEquals("Miami, FL", label(main));
        // Opening the app from the alert notification removes it from the status bar.
        assertEquals(0, shadowOf(statusBar).size());
    }

    @Test
    public void appsDataRefreshAndScreenOnRedrawWidgets() throws Exception {
        // The app saves Atlanta, so the app and the widget share that place.
        appWithPlace("Atlanta");
        int id = configure(WeatherGadgetProvider2x2.class, "Atlanta");
        waitFor(() -> text(id, R.id.gadget_temp).length() > 0);
        device.launch();
        waitFor(() -> device.texts().contains("Feels Like"));
        // Lets the app's start-up work finish before the timed refresh is checked.
        settle();

        // The running app refreshes its places every 5.5 minutes and tells the widgets.
        redraw(id);
        // 331 seconds is one second past 5.5 minutes (330 s), so the app's refresh timer is due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(331));
        waitFor(() -> text(id, R.id.gadget_temp).length() > 0);
        settle();

        redraw(id);
        // Screen off then on; the widget must redraw without any clock change.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> text(id, R.id.gadget_temp).length() > 0);
    }

    @Test
    public void removingAWidgetKeepsTheAppsOwnPlace() throws Exception {
        appWithPlace("Atlanta");
        int id = configure(WeatherGadgetProvider2x2.class, "Atlanta");
        waitFor(() -> text(id, R.id.gadget_temp).length() > 0);

        // Delivers the DELETED broadcast straight to a new provider instance, as the system does.
        new WeatherGadgetProvider2x2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        settle();
        device.launch().waitFor(() -> device.texts().contains("Feels Like"), 10000);
        assertEquals("Atlanta", label(device.top()));
    }

    /** Deletes the app's first saved place from its Summary, with the row's long-press menu. */
    private void deleteFirstPlaceInSummary(Activity main) {
        // Opens the Summary tab of the main screen.
        main.findViewById(R.id.SummaryChickletButton).performClick();
        ListView list = (ListView) main.findViewById(R.id.summary_list);
        device.waitFor(() -> list.getChildCount() > 0, 10000);
        // Counted before the delete so the wait below can see exactly one row go.
        int rows = list.getChildCount();
        list.getChildAt(0).performLongClick();
        device.settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks each menu item whose text is the delete-place string; if none matches, the row
        // count never drops and the wait below runs out.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (String.valueOf(menu.getListView().getItemAtPosition(i)).equals(app.getString(R.string.menu_title_delete_place))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        device.waitFor(() -> list.getChildCount() == rows - 1, 10000);
    }

    @Test
    public void widgetOfAPlaceTheAppDeletedOpensThatPlaceNotTheAppsFirst() throws Exception {
        appWithPlace("Miami");
        int id = configure(WeatherGadgetProvider2x2.class, "Miami");
        waitFor(() -> text(id, R.id.gadget_temp).length() > 0);
        Activity main = device.launch().top();
        // Tapping the label opens the place search, where Atlanta is then added.
        main.findViewById(R.id.label).performClick();
        device.search("Atlanta");
        // Miami, saved before Atlanta, is in the first row and is deleted.
        deleteFirstPlaceInSummary(main);

        // The app no longer holds Miami: it looks it up, shows it and stays there.
        view(id, R.id.weather_gadget).performClick();
        openTapped();
        settle();
        // After the tap and a settle, the main screen still shows Miami rather than the app's
        // remaining place.
        assertEquals("Miami, FL", label(main));
    }

    @Test
    public void removingAWidgetWhosePlaceTheAppDeletedKeepsTheServiceRunning() throws Exception {
        appWithPlace("Atlanta");
        int id = configure(WeatherGadgetProvider2x2.class, "Atlanta");
        waitFor(() -> text(id, R.id.gadget_temp).length() > 0);
        device.launch();
        waitFor(() -> device.texts().contains("Feels Like"));
        // Deletes Atlanta, the widget's place, from the app.
        deleteFirstPlaceInSummary(device.top());

        new WeatherGadgetProvider2x2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The test passes if the service handles the removal without throwing.
        settle(); // the service takes the removal of a widget whose place is gone (it threw here)
    }

    @Test
    public void bootSchedulesTheDailyPollenCheck() {
        // The boot broadcast reaches the app's receiver; device.settle lets it schedule its alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.settle();
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent carries the pollen update action.
        assertEquals("com.weather.POLLEN_UPDATE", shadowOf(alarm.operation).getSavedIntent().getAction());
    }
}
