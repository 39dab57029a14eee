/*
 * Runs WeatherHeaderManager's header download for condition "31" at night against the local stub
 * server and checks the bitmap it makes is the clear-night picture cut to the screen width from
 * its left edge. The server rule routes http through the local server. ControllerImpl's private
 * mainActivity field is set by reflection so the image code can measure the screen, and is cleared
 * again in finally. The main looper is idled until a bitmap appears or 20 seconds pass, and the
 * result is compared pixel by pixel with the picture fetched directly.
 */
package com.weather.Weather.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.weather.Weather.activity.ControllerImpl;
import com.weather.dal.TwcAccessLayer;
import com.weather.stub.server.LocalServerRule;

import java.lang.reflect.Field;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherHeaderManagerTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void clearNightGetsItsPictureCutToTheScreenWidthFromTheLeft() throws Exception {
        TwcAccessLayer.initialize(RuntimeEnvironment.getApplication(), "KEY");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the image helpers measure the screen through the main screen's activity
        Field main = ControllerImpl.class.getDeclaredField("mainActivity");
        main.setAccessible(true);
        main.set(ControllerImpl.getInstance(), activity);

        WeatherHeaderManager.setTurnedOn(true);
        // Cleared first so the wait loop below stops only on a bitmap made by this request, not on
        // one left over from an earlier test.
        WeatherHeaderManager.resetBitmap();
        try {
            new WeatherHeaderManager().triggerHeaderImagery("31", true, activity);
            // A 20-second deadline. Idling the main looper runs whatever has been posted to it,
            // and the short sleep gives background work time to progress.
            long end = System.currentTimeMillis() + 20000;
            while (WeatherHeaderManager.getLastBitmap() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // Put back to null so the activity held by the ControllerImpl singleton does not carry
            // over into later tests.
            main.set(ControllerImpl.getInstance(), null);
        }
        Bitmap header = WeatherHeaderManager.getLastBitmap();

        // clear night's picture, anchored centre left: its left part, as wide as the screen
        Bitmap picture = BitmapFactory.decodeStream(new URL("http://img.cdn.example/web/multimedia/images/headers/clearnight.jpg")
                .openStream());
        // The header must be as wide as the screen but as tall as the full picture, so only the
        // width is cut.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, header.getWidth());
        assertEquals(picture.getHeight(), header.getHeight());
        // The middle row is sampled every width/8 pixels. For example, a width of 480 gives a step
        // of 60 and checks x = 0, 60, … 420, all of which lie in the picture's left part.
        int y = picture.getHeight() / 2;
        for (int x = 0; x < width; x += width / 8) {
            assertEquals("x=" + x, picture.getPixel(x, y), header.getPixel(x, y));
        }
    }
}
