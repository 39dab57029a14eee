/*
 * Hurricane screen whose only logic is ad loading. Load requests are posted to a Handler built on
 * the main thread as MESSAGE_MAKEADCALL and handled by makeAdCall. makeAdCall loads the banner
 * using the activity's access-layer channel. The access layer is initialized with the dynamic
 * config key before that channel is created. onCreate and onResume each post a request, so a fresh
 * start queues two loads.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weather.Weather.R;
import com.weather.Weather.ads.AdMethods;
import com.weather.Weather.ads.AdView;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.Weather.data.Constants;
import com.weather.dal.TwcAccessLayer;

public class HurricaneCentralActivity extends Activity implements AdMethods {
    private static final String TAG = "TWC HurricanCentral";

    private AdView mAdView;
    private TwcAccessLayer mDAL;

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // ad load request
                case Constants.MESSAGE_MAKEADCALL:
                    makeAdCall();
                    break;
                default:
                    break;
            }
        }
    };

    private void makeAdCall() {
        synchronized (this) {
            Log.i("AdView", "makeAdCall");
            try {
                // Each load gets a fresh value from DynamicConfig.getRandomString, and any failure
                // is only logged.
                mAdView.load(this.mDAL, DynamicConfig.getRandomString());
            }

            catch (Exception ex) {
                Log.e(TAG, "makeAdCall exception: " + ex.getMessage());
            }
        }
    }

    @Override
    public AdProperties getAdProperties(boolean logSession) {
        // Same values whatever logSession is.
        return new AdProperties("hurricane", "nl", "nl", "nl", "nl", "nl");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DynamicConfig dc = DynamicConfig.getDynamicConfig(this);

        TwcAccessLayer.initialize(getApplicationContext(), dc.getDS2Key());
        // mDAL is an instance field, so it is null here and each activity instance opens its own
        // channel.
        if (mDAL == null) {
            mDAL = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.App);
        }

        setContentView(R.layout.hurricane_central);

        // Must come after setContentView, because the view is looked up in that layout.
        mAdView = (AdView) findViewById(R.id.adviewHurricane);

        postAdCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad view's resources when the screen is destroyed.
        mAdView.destroyAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        postAdCall();
    }

    public void postAdCall() {
        synchronized (this) {
            mHandler.sendEmptyMessage(Constants.MESSAGE_MAKEADCALL);
        }
    }
}
