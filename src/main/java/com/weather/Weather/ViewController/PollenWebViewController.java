/*
 * Each update asks the pollen web view to load its data, and any exception is printed and
 * swallowed.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.PollenWebView;

public class PollenWebViewController extends ViewController {
    @Override
    public void onUpdate() {
        try {
            ((PollenWebView)mView).setData();
        } catch(Exception e) { e.printStackTrace(); }
    }
}
