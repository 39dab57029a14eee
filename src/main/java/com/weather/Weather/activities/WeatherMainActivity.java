/*
 * Launcher entry point that starts WeatherController right away and then finishes itself, so it
 * does not stay in the back stack.
 */
package com.weather.Weather.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weather.Weather.activity.WeatherController;

public class WeatherMainActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startActivity(new Intent(this, WeatherController.class));
		finish();
	}

}
