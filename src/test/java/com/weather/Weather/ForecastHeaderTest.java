/*
 * Checks the main screen's header over Right Now: the timestamp in the place's time zone, the
 * background bitmap from WeatherHeaderManager, and the network alert as connectivity broadcasts
 * arrive. network() sets the shadow ConnectivityManager's active network and sends the matching
 * broadcast. imageryMatches() compares the header's background with the manager's last bitmap. The
 * single test moves from Denver to Anchorage, switches the network off and on, then closes and
 * relaunches the app to check that the alert still follows the network.
 */
package com.weather.Weather;

import static com.weather.Weather.ForecastScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.stub.server.LocalServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The main screen's header over Right Now. A class of its own: the connectivity watcher is the
 * process's, set up once, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ForecastHeaderTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    /** The system's connectivity broadcast, as the network goes down or comes back. */
    private void network(Activity main, boolean up) {
        // The same Wi-Fi NetworkInfo, in a connected or disconnected state, goes in the broadcast.
        // When the network is down the active network is set to null, so a query and the broadcast
        // extras report the same thing.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(up ? wifi : null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
        // settle lets the receiver run before the caller reads the alert's visibility.
        device.settle();
    }

    /** The header shows the weather's picture, its text in the colour Right Now takes. */
    private boolean imageryMatches(Activity main, Bitmap other) {
        Bitmap last = WeatherHeaderManager.getLastBitmap();
        // True only when a bitmap exists, differs from the previous place's bitmap (null on the
        // first call), is the very object behind the header, and when the temperature's colour
        // equals the label's.
        return last != null && last != other
                && ((BitmapDrawable) main.findViewById(R.id.topframe).getBackground()).getBitmap() == last
                && ((TextView) ForecastScreensTest.view(main, R.id.rn_temperature)).getCurrentTextColor()
                        == ((TextView) main.findViewById(R.id.label)).getCurrentTextColor();
    }

    @Test
    public void headerShowsPlaceTimeImageryAndNetworkState() {
        Activity main = ForecastScreensTest.open(device, "Denver", R.id.RightNowChicklet, "NW 9 MPH");
        device.waitFor(() -> imageryMatches(main, null), 10000);
        // Denver's zone shows as MST or MDT depending on daylight saving time.
        assertTrue(text(main, R.id.forecast_timestamp).matches("Updated .* M[SD]T"));
        // Kept so the Anchorage wait can require a different bitmap.
        Bitmap denver = WeatherHeaderManager.getLastBitmap();

        ForecastScreensTest.show(device, "Anchorage", R.id.RightNowChicklet, "N 6 MPH");
        device.waitFor(() -> imageryMatches(main, denver), 10000);
        assertTrue(text(main, R.id.forecast_timestamp).matches("Updated .* AK[SD]T"));

        network(main, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.networkAlert).getVisibility());
        network(main, true);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.networkAlert).getVisibility());

        // The app closed and opened again watches the network again.
        device.back();
        // launch gives a new main activity; the alert appearing on it below shows the watcher
        // works again after the relaunch.
        Activity again = device.launch().top();
        device.waitFor(() -> again.findViewById(R.id.chickletNavBar).isShown(), 10000);
        network(again, false);
        assertEquals(View.VISIBLE, again.findViewById(R.id.networkAlert).getVisibility());
    }
}
