package com.weather.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.DailyForecastConnection;
import com.weather.dal.data.SunriseSunsetConnection;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.dal.data.WeatherAlertsConnection;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.net.ConnectionManager;
import com.weather.dal.net.Receiver;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data layer against the local server of stubs/ (reached as the app's debug proxy).
 */
@RunWith(RobolectricTestRunner.class)
public class DataServerTest {
    private TwcAccessLayer dal;

    @BeforeClass
    public static void startServer() throws Exception {
        // Loaded through the system class loader so the server runs outside Robolectric's
        // sandboxed loader, as LocalServerRule does. startOnce returns the trust store path used
        // below.
        String trustStore = (String) ClassLoader.getSystemClassLoader()
                .loadClass("com.weather.stub.server.LocalServer").getMethod("startOnce").invoke(null);
        // These JVM-wide properties make https connections trust the store the local server
        // returned.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "localserver");
    }

    @Before
    public void setUp() {
        TwcAccessLayer.initialize(RuntimeEnvironment.getApplication(), "KEY");
        ConnectionManager.triggerProxyChange("127.0.0.1");
        dal = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.App);
    }

    @After
    public void directConnections() {
        ConnectionManager.triggerProxyChange("");
    }

    /**
     * Returns null if nothing arrives within 20 seconds, so a caller fails on the null instead of
     * waiting forever.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Runs the work posted to the main thread so far, which is where results delivered
            // through the main looper reach the receivers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /** Completes with the data, or with "error: " + the message. */
    private static <T> Receiver<T> into(final AtomicReference<Object> result) {
        return new Receiver<T>() {
            public void onCompletion(T data, Object userData) {
                result.set(data);
            }

            public void onError(String msg, Object userData) {
                result.set("error: " + msg);
            }
        };
    }

    private static LocationReceiver locationInto(final AtomicReference<Object> result) {
        return new LocationReceiver() {
            public void onCompletion(TwcLocations locations, Object userData) {
                // Keeps only the first of the returned locations.
                result.set(locations.getResults()[0]);
            }

            public void onError(String msg, ErrorId id, Object userData) {
                result.set("error: " + msg);
            }
        };
    }

    @Test
    public void typeAheadSearchThenChoiceGivesTheLocation() throws Exception {
        final AtomicReference<List<LocationChoice>> choices = new AtomicReference<List<LocationChoice>>();
        dal.fetchLocation("Atla", true, 10, null, new LocationChoiceReceiver() {
            public void onCompletion(List<LocationChoice> list, Object userData) {
                choices.set(list);
            }

            public void onError(String msg, ErrorId id, Object userData) {
                throw new AssertionError(msg);
            }
        });
        // The first type-ahead choice for "Atla" is expected to be "Atlanta, GA". It is then
        // resolved to a full location by a second request.
        LocationChoice first = await(choices).get(0);
        assertEquals("Atlanta, GA", first.getName());

        AtomicReference<Object> location = new AtomicReference<Object>();
        dal.fetchLocationByChoice(first, null, locationInto(location));
        // If the lookup failed, the reference holds the error string and this cast throws, failing
        // the test.
        TwcLocations.TwcLocation atlanta = (TwcLocations.TwcLocation) await(location);
        assertEquals("USGA0028", atlanta.getKey());
        assertEquals("America/New_York", atlanta.getTimeZone().getID());
    }

    @Test
    public void weatherOfALocationByKey() throws Exception {
        AtomicReference<Object> location = new AtomicReference<Object>();
        dal.fetchLocationByKeyAndType("USGA0028", LocationType.eLocationCity, null, locationInto(location));
        TwcLocations.TwcLocation atlanta = (TwcLocations.TwcLocation) await(location);

        AtomicReference<Object> cc = new AtomicReference<Object>();
        AtomicReference<Object> daily = new AtomicReference<Object>();
        AtomicReference<Object> alerts = new AtomicReference<Object>();
        AtomicReference<Object> sun = new AtomicReference<Object>();
        // All four requests are started before any is awaited, each with its own reference, so
        // their results may arrive in any order.
        CurrentConditionsConnection.request(atlanta, DataServerTest.<CurrentConditionsData>into(cc), null, false);
        DailyForecastConnection.request(atlanta, DataServerTest.<DailyForecast>into(daily), null, false);
        WeatherAlertsConnection.request(atlanta, DataServerTest.<List<WeatherAlertsData>>into(alerts), null, false);
        SunriseSunsetConnection.request(atlanta, DataServerTest.<List<SunriseSunsetData>>into(sun), null, false);

        assertEquals("USGA0028", ((CurrentConditionsData) await(cc)).getKey());
        assertTrue(((DailyForecast) await(daily)).getTomorrowNightPhrase().length() > 0);
        assertEquals("Severe Thunderstorm Watch", ((List<WeatherAlertsData>) await(alerts)).get(0).getHeadline());
        SunriseSunsetData today = ((List<SunriseSunsetData>) await(sun)).get(0);
        // Sunrise and sunset come back as seconds. Today's sunrise must be positive and earlier
        // than its sunset.
        assertTrue(today.getRiseSeconds() > 0 && today.getRiseSeconds() < today.getSetSeconds());
    }

    @Test
    public void unknownKeysAreReportedAsTheServersError() throws Exception {
        AtomicReference<Object> location = new AtomicReference<Object>();
        dal.fetchLocationByKeyAndType("ZZZZ0000", LocationType.eLocationCity, null, locationInto(location));
        // The expected text is locationInto's "error: " prefix followed by the server's message,
        // passed through unchanged.
        assertEquals("error: 1: requested data is invalid", await(location));

        // Built locally from JSON because the lookup above returns no location, so this
        // current-conditions request is made for a key the server does not know.
        TwcLocations.TwcLocation unknown = TwcLocations.TwcLocation.newInstance(
                "{\"key\":\"ZZZZ0000\",\"type\":1,\"name\":\"Nowhere\",\"city\":\"Nowhere\",\"countryCode\":\"US\"}");
        AtomicReference<Object> cc = new AtomicReference<Object>();
        CurrentConditionsConnection.request(unknown, DataServerTest.<CurrentConditionsData>into(cc), null, false);
        assertEquals("error: 1: requested data is invalid", await(cc));
    }
}
