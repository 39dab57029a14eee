/*
 * Loads the temperature series list from the stub server through twcMapTiles and checks the
 * frames' times and one downloaded tile. await polls in real time, idling the main looper so the
 * loader's posted callbacks run, and the handler counts redraws to tell when the list has arrived.
 */
package com.weather.Weather.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.weather.dal.TwcAccessLayer;
import com.weather.stub.server.LocalServerRule;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class twcMapTilesTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    /**
     * Waits up to 20 s of wall-clock time and returns quietly on timeout, leaving the next
     * assertion to fail.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void lastFrameIsTheNewestOfTheSeriesList() throws Exception {
        // the device's DOM (its series list reader expects the platform's element class)
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
        TwcAccessLayer.initialize(RuntimeEnvironment.getApplication(), "KEY");
        final twcMapTiles tiles = new twcMapTiles(RuntimeEnvironment.getApplication());
        // A one-element array, so the anonymous handler can change the count.
        final int[] redraws = new int[1];
        tiles.setHandler(new twcMapTiles.PostHandler() {
            void error(int id, String msg) {
            }

            void run(String result) {
                redraws[0]++;
            }

            void status(String msg) {
            }
        });
        // Six frames deep: index 5 is the newest frame and index 0 the oldest.
        tiles.setTileFrameDepth(6);
        // Taken before the request, to tell whether the hour turned while waiting.
        long asked = System.currentTimeMillis();
        tiles.loadSeriesList();
        await(() -> redraws[0] > 0);

        // the server's temperature frames are an hour apart, the newest at the last full hour
        // when it answered (the previous one if the hour turned since the list was asked for)
        long hour = System.currentTimeMillis() / 3600000 * 3600000;
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        String newest = tiles.getTimestamp(gmt, 5, WeatherOverlayStyle.Temp, DataPointType.None);
        // Steps back an hour only when the hour turned after asking and the newest frame is not
        // this hour: asked at 13:59:58, checked at 14:00:01 with a newest frame of 01:00 PM, the
        // expected hour becomes 13:00.
        hour -= asked < hour && !newest.equals(format.format(hour)) ? 3600000 : 0;
        assertEquals(format.format(hour), newest);
        // The oldest of the six hourly frames is five hours before the newest.
        assertEquals(format.format(hour - 5 * 3600000), tiles.getTimestamp(gmt, 0, WeatherOverlayStyle.Temp, DataPointType.None));

        // Atlanta's tile at level 9 is the server's tile of that frame (temperatures colour every pixel)
        final twcMapTile tile = tiles.getTileObject(135, 204, 9, WeatherOverlayStyle.Temp, DataPointType.None, 5, false);
        assertNotNull(tile);
        await(() -> tile.isLoaded());
        Bitmap image = tile.getImage(RuntimeEnvironment.getApplication());
        assertEquals(256, image.getWidth());
        boolean drawn = false;
        // Samples every fourth pixel on each axis, 64 x 64 = 4096 points, and stops at the first
        // one that is not fully transparent.
        for (int x = 0; x < 256 && !drawn; x += 4) {
            for (int y = 0; y < 256 && !drawn; y += 4) {
                drawn = Color.alpha(image.getPixel(x, y)) != 0;
            }
        }
        assertTrue(drawn);
    }
}
