package com.weather.Weather;

import android.app.Activity;

import com.weather.Weather.activity.WeatherOnlyController;

/** The start on a device without the maps library (run without the maps stand-in, see the pom). */
public class StartNoMapsTest extends StartTest {

    @Override
    protected Class<? extends Activity> controller() {
        return WeatherOnlyController.class;
    }
}
