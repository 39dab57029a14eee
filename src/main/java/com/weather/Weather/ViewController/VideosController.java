/*
 * Passes the current location straight to a VideosView on each update, and any exception there is
 * only printed.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.VideosView;


public class VideosController extends ViewController {

    @Override
    public void onUpdate() {
        try {
            ((VideosView)mView).setData(mLocation);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


}
