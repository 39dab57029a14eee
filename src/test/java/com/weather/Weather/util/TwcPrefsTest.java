/*
 * Checks that setting the units through DataConverter notifies TwcPrefs listeners once, under the
 * UNITS key's name, and that the converter then reports metric units. A listener collects every
 * changed key into a list, the same setUnits call is made twice, and the list is compared with a
 * one-element list.
 */
package com.weather.Weather.util;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.weather.dal.util.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwcPrefsTest {

    @Test
    public void unitsChangeIsNotifiedUnderTheKeyTheControllerComparesWith() {
        Global.setContext(RuntimeEnvironment.getApplication());
        final List<String> keys = new ArrayList<String>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                keys.add(key);
            }
        };
        TwcPrefs.get().registerOnSharedPreferenceChangeListener(listener);

        DataConverter.setUnits(DataConverter.UNIT_VALUE_METRIC);
        // The second call sets the same value again, and the expected key list has one entry, so a
        // repeat of an unchanged value must not notify listeners.
        DataConverter.setUnits(DataConverter.UNIT_VALUE_METRIC);

        // An enum's name() is its constant's name, so the key expected is "UNITS", the one a
        // listener would compare against.
        assertEquals(Arrays.asList(TwcPrefs.Keys.UNITS.name()), keys);
        assertEquals(DataConverter.UnitType.METRIC, DataConverter.getCurrentUnitType());
        TwcPrefs.get().unregisterOnSharedPreferenceChangeListener(listener);
    }
}
