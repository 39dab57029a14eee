/*
 * Service stub that does nothing yet; onBind returning null means clients cannot bind to it.
 */
package com.weather.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WeatherService extends Service {
    public WeatherService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
