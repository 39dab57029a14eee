/*
 * Each update passes the current location to the IWitness view.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.IWitnessView;

public class IWitnessController extends ViewController {

    @Override
    public void onUpdate() {
        ((IWitnessView)mView).setData(mLocation);
    }
}
