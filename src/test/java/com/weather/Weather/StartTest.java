package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.weather.Weather.activity.WeatherAndMapsController;
import com.weather.Weather.activity.twcEULAActivity;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.stub.server.LocalServerRule;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app launched from its launcher activity as the system does. Also the README's
 * start command (`mvn -B test -Dtest=StartTest`), which prints the main screen's texts and saves
 * its picture as target/start-*.png; StartNoMapsTest is the flavour without the maps library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    protected Class<? extends Activity> controller() {
        return WeatherAndMapsController.class;
    }

    /** Launches the app and answers the first run's EULA. */
    static void launchAndAnswerEula(Device device, int button) {
        device.launch().activity(twcEULAActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.settle();
    }

    @Test
    public void firstRunAgreesThenShowsConditionsForAPlace() throws Exception {
        launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        Activity main = device.top();
        assertEquals(controller(), main.getClass());
        assertTrue(DynamicConfig.hasAgreedToEula(main));
        // No place yet: the header is in search mode and the nav bar is hidden.
        assertTrue(main.findViewById(R.id.location).isShown());
        assertFalse(main.findViewById(R.id.chickletNavBar).isShown());
        assertFalse(main.findViewById(R.id.nav).isShown());

        device.search("Atlanta");
        device.back();

        // Started again with the saved place: Right Now shows its conditions from the server.
        device.launch().waitFor(() -> device.texts().contains("Feels Like") && ((TextView) device.top()
                .findViewById(R.id.forecast_timestamp)).getText().length() > 0, 30000);
        main = device.top();
        assertEquals("Atlanta", ((TextView) main.findViewById(R.id.label)).getText().toString());
        String updated = ((TextView) main.findViewById(R.id.forecast_timestamp)).getText().toString();
        assertTrue(updated, updated.matches("Updated .* E[SD]T"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.chickletNavBar).getVisibility());
        assertTrue(main.findViewById(R.id.nav).isShown());
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.contains("Right Now") && texts.contains("Sunrise"));

        System.out.println("Main screen texts: " + texts);
        System.out.println("Picture: " + device.picture("start-" + controller().getSimpleName()));
    }

    @Test
    public void declinedEulaClosesTheApp() {
        launchAndAnswerEula(device, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(device.closed());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", 0)
                .getBoolean("agreedToEula", false));
    }
}
