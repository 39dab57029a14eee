/*
 * Fetches current conditions, sunrise/sunset times and narrative forecasts for the controller's
 * location and hands each result to a ThirtysixHourView. onUpdate fires the three requests one
 * after another. Each reply arrives on its own through its own receiver, so the view can be filled
 * in any order. Every receiver passes the location held when the reply arrives, not when the
 * request was made, and routes failures to the shared errorToast.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.ThirtysixHourView;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.NarrativeForecastConnection;
import com.weather.dal.data.NarrativeForecastData;
import com.weather.dal.data.SunriseSunsetConnection;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.dal.net.Receiver;

import java.util.List;

public class ThirtysixHourController extends ViewController {

	/**
	 * Casts mView on each reply, so the view given to setView must be a ThirtysixHourView.
	 */
	private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData>() {

		public void onCompletion(final CurrentConditionsData data, final Object extra) {
			((ThirtysixHourView)mView).setCurrentConditionsData(mLocation, data);
		}

		public void onError(final String message, final Object extra) {
			errorToast(message);
		}
	};

	private final Receiver<List<SunriseSunsetData>> sunriseSunsetReceiver = new Receiver<List<SunriseSunsetData>>() {

		public void onCompletion(final List<SunriseSunsetData> list, final Object extra) {
			((ThirtysixHourView)mView).setSunriseSunsetData(mLocation, list);

		}

		public void onError(final String message, final Object extra) {
			errorToast(message);
		}
	};

	private final Receiver<List<NarrativeForecastData>> narrativeForecastReceiver = new Receiver<List<NarrativeForecastData>>() {

		public void onCompletion(final List<NarrativeForecastData> list, final Object extra) {
			((ThirtysixHourView)mView).setNarrativeForecastData(mLocation, list);

		}

		public void onError(final String message, final Object extra) {
			errorToast(message);
		}

	};

	public ThirtysixHourController() {
		super();
	}

	@Override
	public void onUpdate() {
		// An exception from one request call skips the requests after it. It is only printed and
		// is never shown to the user.
		try {

			CurrentConditionsConnection.request(mLocation,currentConditionsReceiver, null, false);
			SunriseSunsetConnection.request(mLocation,sunriseSunsetReceiver, null, false);
			NarrativeForecastConnection.request(mLocation,narrativeForecastReceiver, null, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
