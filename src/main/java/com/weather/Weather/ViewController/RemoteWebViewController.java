/*
 * Each update hands the current location to the remote web view, and any exception is printed and
 * swallowed.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.RemoteWebView;

public class RemoteWebViewController extends ViewController {
    @Override
    public void onUpdate() {
        try {
            ((RemoteWebView)mView).setData(mLocation);
        } catch(Exception e) { e.printStackTrace(); }
    }
}
