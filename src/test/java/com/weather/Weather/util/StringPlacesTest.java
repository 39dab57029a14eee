/*
 * Parses the old place list string, with entries split by "|" and fields by ";", and checks that
 * the **FOLLOW_ME** entry is left out and **HOME_LOC** marks the home place.
 */
package com.weather.Weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringPlacesTest {

    @Test
    public void oldPlacesStringGivesItsPlacesWithoutTheFollowMePlace() {
        StringPlaces places = new StringPlaces(
                "30301:4;Atlanta;**HOME_LOC**|**FOLLOW_ME**;Here|USNY0996;New York", true);

        // Three entries are given and the follow-me one is dropped, leaving two.
        assertEquals(2, places.size());
        assertEquals("30301:4", places.getLocation(0).getLocationID());
        assertEquals("Atlanta", places.getLocation(0).getDisplayName());
        assertTrue(places.getLocation(0).isHome());
        assertEquals("USNY0996", places.getLocation(1).getLocationID());
        assertEquals("New York", places.getLocation(1).getDisplayName());
        assertFalse(places.getLocation(1).isHome());
        // An empty list string gives no places.
        assertEquals(0, new StringPlaces("", true).size());
    }
}
