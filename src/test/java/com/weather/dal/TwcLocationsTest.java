/*
 * Checks that saving locations through TwcAccessLayer works. A location parsed from JSON reads
 * back with the same content values, nickname and time zone but gains an id, and choosing a new
 * home location leaves the current location on the same key. parse builds a Georgia city whose key
 * doubles as its zip. setUp initializes the layer with the Robolectric application and opens an
 * App channel before each test.
 */
package com.weather.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwcLocationsTest {
    private TwcAccessLayer dal;

    private static TwcLocations.TwcLocation parse(String key, String city) throws Exception {
        // The key is also written as the zip, so the nickname takes the form "City, GA (zip)", for
        // example "Atlanta, GA (30301)".
        return TwcLocations.TwcLocation.newInstance("{\"key\":\"" + key + "\",\"type\":4,\"name\":\"" + city
                + "\",\"city\":\"" + city + "\",\"state\":\"GA\",\"country\":\"United States\",\"countryCode\":\"US\","
                + "\"zip\":\"" + key + "\",\"lat\":33.75,\"lng\":\"-84.39\",\"dma\":\"524\",\"rgn9\":\"se\",\"elv\":320,"
                + "\"score\":1.0,\"tz\":-5.0,\"zoneInfo\":\"America/New_York\"}");
    }

    @Before
    public void setUp() {
        TwcAccessLayer.initialize(RuntimeEnvironment.getApplication(), "KEY");
        dal = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.App);
    }

    @Test
    public void savedLocationReadsBackAsParsed() throws Exception {
        TwcLocations.TwcLocation parsed = parse("30301", "Atlanta");
        assertEquals("Atlanta, GA (30301)", parsed.getNickname());

        TwcLocations.TwcLocation saved = dal.saveLocation(parsed);
        assertNotNull(saved.getId());
        assertEquals(parsed.toContentValues(), saved.toContentValues());
        assertEquals(parsed.getNickname(), saved.getNickname());
        assertEquals("America/New_York", saved.getTimeZone().getID());
        // The first saved location is expected to be the first in getAllLocations, and equal to
        // the saved copy, while the saved copy is not equal to the unsaved parsed one even though
        // their content values match.
        assertEquals(saved, dal.getAllLocations().get(0));
        assertFalse(saved.equals(parsed));
    }

    @Test
    public void newHomeLocationKeepsTheCurrentLocation() throws Exception {
        TwcLocations.TwcLocation a = dal.saveLocation(parse("30301", "Atlanta"));
        dal.saveLocation(parse("31401", "Savannah"));
        TwcLocations.TwcLocation c = dal.saveLocation(parse("31201", "Macon"));
        dal.setCurrentLocation(a);
        // The current location is polled until it has key 30301 or 5 seconds pass, so the test
        // does not rely on setCurrentLocation taking effect at once.
        long end = System.currentTimeMillis() + 5000;
        while (!"30301".equals(dal.getCurrentLocation().getKey()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        // every row is re-inserted with a new id; the current location must follow its row
        dal.setHomeLocation(c);
        assertEquals("31201", dal.getHomeLocation().getKey());
        // Although the home change re-inserts rows with new ids, the current location must still
        // be Atlanta's row, not Macon's.
        assertEquals("30301", dal.getCurrentLocation().getKey());
    }
}
