/*
 * Plays a single video clip whose URL arrives as the launching intent's action, while fetching
 * current conditions, the daily forecast and alerts for the current location so that the start,
 * midpoint and end beacons can carry them. onCreate requests transient audio focus, registers
 * screen-off and location-change receivers, starts the three weather requests, then hands the URL
 * to a background thread that reads at most one redirect hop without following it. That thread
 * reports back through the handler, which sets the VideoView's URI on the UI thread; the prepared
 * callback then starts playback. The three weather receivers share the m-prefixed fields and
 * trigger the start beacon through the same handler, and onDestroy gives up the focus, unregisters
 * both receivers and clears those fields.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.weather.Weather.R;
import com.weather.Weather.View.VideoViewWithMidpoint;
import com.weather.Weather.ads.AdMethods;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.dal.DALBroadcastReceiver;
import com.weather.dal.LocationType;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.DailyForecastConnection;
import com.weather.dal.data.WeatherAlertsConnection;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.net.Receiver;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * this is used to play videos served from local weather product.
 * 
 */
public final class twcVideoPlayer extends Activity implements AdMethods {
    /**
     * Handler message codes: SEND_BEACON asks for the start beacon, and SET_URL carries the
     * resolved clip URL, or null, from the redirect thread.
     */
    private static final int SEND_BEACON = 0;
    private static final int SET_URL = 1;
    /**
     * Holds the intent action at first and is replaced by the resolved URL when SET_URL is
     * handled; getAdProperties also reads it.
     */
    private String clipURL;
    private static final String TAG = "twcVideoPlayer";
    CurrentConditionsData mCurrentConditions;
    TwcLocations.TwcLocation mLoc;
    DailyForecast mDailyForecast;
    List<WeatherAlertsData> mSevereWeatherAlerts;
    private ScreenStateReceiver screenState;
    private TwcAccessLayer mDAL;
    private DALBroadcastReceiver mLocationChangeBroadcastReceiver;
    private String mEntry;
    /**
     * Set on the first SEND_BEACON, so the start beacon goes out at most once even though three
     * receivers, including their error paths, can each post that message.
     */
    private boolean mStartBeaconSent;
    /**
     * Written only by the static block below; when false, onCreate and onDestroy skip the audio
     * focus calls entirely.
     */
    private static boolean mAudioEventListenerAvailable;
    static {
        // Determine if the twcVideoPlayerAudioEventListenerWrapper class is available. If absent, then
        // a call to a twcVideoPlayerAudioEventListenerWrapper method is sure to fail and throw an exception.
        try {
            twcVideoPlayerAudioEventListenerWrapper.checkAvailable();
            mAudioEventListenerAvailable = true;
        } catch (Throwable e) {
            // Catching Throwable rather than Exception matters here, because class-loading
            // failures are Errors and would otherwise escape the static initializer.
            mAudioEventListenerAvailable = false;
        }
    }

    public twcVideoPlayer() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The following section of code ensures that any sound currently playing is paused.
        // If noAudioEventListener is not defined in the APK file or no audio is playing, 
        // an exception is thrown. It's safe to ignore this exception.
        try {
        	// Transient focus on the music stream; it is handed back in onDestroy through the same
        	// wrapper.
        	if (mAudioEventListenerAvailable)
          		twcVideoPlayerAudioEventListenerWrapper.requestAudioFocus(getApplicationContext(), 
          				AudioManager.STREAM_MUSIC, 
          				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception e) {
        	Log.e(TAG, "twcVideoPlayer.onCreate ex: " + e);
        }
        
        // Turning the screen off ends the activity through this receiver; onDestroy must
        // unregister it.
        screenState = new ScreenStateReceiver();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenState, filter);
        
        // The DAL must be initialized with the dynamic config key before a channel is opened from
        // it and before getAllLocations is called below.
        TwcAccessLayer.initialize(getApplicationContext(), DynamicConfig.getDynamicConfig(this).getDS2Key());
        
        if (mDAL == null) {
    		mDAL = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.App);
        }
        
        mLocationChangeBroadcastReceiver = new DALBroadcastReceiver(this);
        // Location changes reach VideoDalUpdateReceiver, which starts the weather requests itself
        // if no location is found here.
        mLocationChangeBroadcastReceiver.register(this, new VideoDalUpdateReceiver());
        
        mLoc = null;
        mCurrentConditions = null;
        mSevereWeatherAlerts = null;
        mDailyForecast = null;
        
        mLoc = ControllerImpl.getInstance().getCurrentLoc();
        if (Build.DEVICE.equals("zoom2")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
        }
        // This path falls back to the first stored location and makes it the DAL's current location
        // and mLoc, so the three requests below still run.
        if (mLoc == null) {
            // get zero location from database
            List<TwcLocations.TwcLocation> myLocs = mDAL.getAllLocations();
            // With no stored locations mLoc stays null, no requests are made, and beacons wait
            // until OnCurrentLocationChange supplies a location.
            if (!myLocs.isEmpty()) {
                //we know this is an error, but lets continue trying to run.
                Log.e(TAG, "DAL Error getting current location!");
                //Set the location
                mDAL.setCurrentLocation(myLocs.get(0));
                mLoc = myLocs.get(0);
            }
        }
        
        // The three requests complete independently; each receiver stores its result and posts
        // SEND_BEACON only once all four fields are non-null.
        if (mLoc != null) {
            CurrentConditionsConnection.request(mLoc, currentConditionsReceiver, null, false);
            DailyForecastConnection.request(mLoc, dailyForecastReceiver, null, false);
            WeatherAlertsConnection.request(mLoc, weatherAlertsReceiver, null, false);
        }
        
        Intent i = getIntent();
        clipURL = i.getAction(); // URL passed in ...
        mEntry = i.getStringExtra("entry");
        // Receivers are already registered and requests started at this point, so finishing here
        // still depends on onDestroy to unregister them.
        if (!URLUtil.isValidUrl(clipURL)) {
            Toast.makeText(this,getResources().getString(R.string.video_error), Toast.LENGTH_LONG).show();

            finish();
            return;
        }

        this.setTitle(getResources().getString(R.string.title_Local_Video));
        
        MediaController mediaController = new MediaController(this);
        setContentView(R.layout.player);

        VideoViewWithMidpoint videoView = (VideoViewWithMidpoint)findViewById(R.id.video);
        // The midpoint beacon needs all weather data present; it has no once-flag and no error
        // fallback, so if any request failed no midpoint beacon is sent.
        videoView.setMidPointListener(new VideoViewWithMidpoint.OnMidpointListener() {
            
            @Override
            public void onMidpoint() 
            {
                DynamicConfig config = DynamicConfig.getDynamicConfig(twcVideoPlayer.this);
                
                if (mDailyForecast != null && mCurrentConditions != null && mSevereWeatherAlerts != null && mLoc != null) {
                    config.throwBeacon(twcVideoPlayer.this, config.getVideoMidUrl(twcVideoPlayer.this), 
                            mLoc, mCurrentConditions, mDailyForecast, mSevereWeatherAlerts, DynamicConfig.getRandomString(), false);
                }
            }
            
        });
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call the
        // completion listener and no end beacon is sent.
        videoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extras) {
				Toast.makeText(twcVideoPlayer.this,getResources().getString(R.string.video_error),Toast.LENGTH_LONG).show();
				Log.e("twcVideoPlayer", "ERROR Loading Video");
				finish();
				return true;
			}	
		});

        // Runs only after SET_URL has given the view a URI; it hides both loading indicators and
        // starts playback.
        videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                ProgressBar pb = (ProgressBar) findViewById(R.id.VideoProgress);
                pb.setVisibility(android.view.View.GONE);
                TextView tv = (TextView) findViewById(R.id.VideoLoadingText);
                tv.setVisibility(android.view.View.GONE);

            	VideoView vv = (VideoView) findViewById(R.id.video);
            	vv.start();
            }
        });  
        
        // No URI is set here: the worker thread posts SET_URL, and the handler calls setVideoURI
        // on the UI thread, which leads to onPrepared.
        resolveRedirectInThread(clipURL);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) 
                        {
                                VideoView vv = (VideoView) findViewById(R.id.video);

                                Button replayButton = (Button)findViewById(R.id.replaybutton);
                                // 0 and 4 are View.VISIBLE and View.INVISIBLE, so the video view
                                // is shown and the replay button hidden.
                                vv.setVisibility(0);
                                replayButton.setVisibility(4);

                                RelativeLayout rl;
                                rl = (RelativeLayout) findViewById(R.id.video_layout);
                                rl.bringChildToFront(replayButton);
                                
                                DynamicConfig config = DynamicConfig.getDynamicConfig(twcVideoPlayer.this);
                                
                                // Same all-present condition as the midpoint beacon; finish()
                                // follows whether or not the beacon was sent.
                                if (mDailyForecast != null && mCurrentConditions != null && mSevereWeatherAlerts != null && mLoc != null) {
                                    config.throwBeacon(twcVideoPlayer.this, config.getVideoEndUrl(twcVideoPlayer.this), 
                                            mLoc, mCurrentConditions, mDailyForecast, mSevereWeatherAlerts, 
                                            DynamicConfig.getRandomString(), false);
                                }
                                finish();
                        }
                });
    }
    
    //Resolve redirect for videoView
    private void resolveRedirectInThread(String url) {
    	// A new thread per call keeps the HTTP request off the UI thread.
    	new Thread(new resolveRedirectThread(url)).start();
    }
    
    @Override
    protected void onDestroy() 
    {
        // The following section of code ensures that any paused sound is reactivated.
        // If noAudioEventListener is not defined in the APK file or no audio is playing, 
        // an exception is thrown. It's safe to ignore this exception.
        try {
        	// Abandons focus using the same listener instance the wrapper passed when requesting
        	// it.
        	if (mAudioEventListenerAvailable)
      			twcVideoPlayerAudioEventListenerWrapper.abandonAudioFocus(getApplicationContext());
        } catch (Exception e) {
        	Log.e(TAG, "twcVideoPlayer.onDestroy ex: " + e);
        }
        

        // Exceptions from unregistering are printed rather than thrown, so super.onDestroy still
        // runs.
        try
        {
            mLocationChangeBroadcastReceiver.unRegister();
            
            unregisterReceiver(screenState);
            
            // Cleared so a weather onCompletion arriving later fails the all-non-null test and
            // posts no beacon.
            mDailyForecast = null;
            mCurrentConditions = null;
            mLoc = null;
            mSevereWeatherAlerts = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

     /**
      * Created with the no-argument constructor while the activity is constructed, so it is bound
      * to the main thread's looper; messages posted from the redirect thread are therefore handled
      * where views may be touched.
      */
     Handler handler = new Handler() 
        {
        public void handleMessage(Message msg) 
        {
                DynamicConfig config;
                switch (msg.what) 
                {
                        case SEND_BEACON:
                                // Reached from onError paths as well, so any of the weather fields
                                // passed to the beacon may still be null.
                                config =  DynamicConfig.getDynamicConfig(twcVideoPlayer.this);
                                // onError callbacks also send this message whatever has loaded, so
                                // any of these fields may be null here; the beacon fires only once.
                                if (mStartBeaconSent) {
                                    break;
                                }
                                mStartBeaconSent = true;
                                config.throwBeacon(twcVideoPlayer.this, config.getVideoStartUrl(twcVideoPlayer.this), mLoc, 
                                        mCurrentConditions, mDailyForecast, mSevereWeatherAlerts, DynamicConfig.getRandomString(), false);
                                break;

                        case SET_URL:	
                                // For example, a 302 whose Location header is the final clip
                                // address arrives here as that address; null means resolution
                                // failed.
                                clipURL = (String) msg.obj;
                                if(clipURL != null){
                                	VideoView vv = (VideoView) findViewById(R.id.video);
                                        vv.setVideoURI(Uri.parse(clipURL));
                                }
                                else{
                                        String error_text = getResources().getString(R.string.video_error);
                                        Toast.makeText(twcVideoPlayer.this,error_text,Toast.LENGTH_LONG).show();
                                        finish();
                                }
                                break;
                }
        }
        };

    /**
     * The first four constructor arguments are fixed strings; only the clip URL and the given
     * entry vary between calls.
     */
    public AdProperties getAdProperties(String entry) 
    {
        return new AdProperties("nl","nl","nl","nl", clipURL, entry);
    }

    @Override
    public AdProperties getAdProperties(boolean logSession)
    {
        // The logSession flag is ignored; the entry from the launching intent is always used.
        return getAdProperties(mEntry);
    }
    
    /**
     * Only OnCurrentLocationChange does any work; the other callbacks are left empty.
     */
    class VideoDalUpdateReceiver extends DALBroadcastReceiver.DalUpdateReciever {

        @Override
        public void OnCurrentLocationChange(Context ctx, TwcLocations.TwcLocation newLoc) 
        {
            // Only the location is updated; weather data is requested here only when no location
            // was known before.
            boolean firstLoc = (mLoc == null);
            mLoc = newLoc;
            if (firstLoc && mLoc != null) {
                CurrentConditionsConnection.request(mLoc, currentConditionsReceiver, null, false);
                DailyForecastConnection.request(mLoc, dailyForecastReceiver, null, false);
                WeatherAlertsConnection.request(mLoc, weatherAlertsReceiver, null, false);
            }
        }

        @Override
        public void OnHomeLocationChange(Context ctx, TwcLocations.TwcLocation homeloc) 
        {
        }

        @Override
        public void OnLocationListChange(int code, boolean succ,
                Context ctx, List<TwcLocations.TwcLocation> locList) 
        {
        }

        @Override
        public void OnLocationDataChange(String key, LocationType type,
                Context ctx) 
        {

        }

        @Override
        public void OnNetworkDown(Context ctx) 
        {

        }

        @Override
        public void OnNetworkUp(Context ctx) 
        {

        }
        
    }
    class ScreenStateReceiver extends BroadcastReceiver 
    {
        
        public void onReceive(Context p_context, Intent p_intent) 
        {
            // The receiver is registered only for ACTION_SCREEN_OFF, so each intent it receives
            // passes this check.
            if (p_intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
            {
                finish();
            }
        }
    }
    
    /**
     * onError posts SEND_BEACON at once, so a failed request does not hold back the start beacon;
     * onCompletion waits until all four fields are set.
     */
    private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData>() {

        public void onCompletion(final CurrentConditionsData currentConditions, final Object data) {
            mCurrentConditions = currentConditions;
            if (mDailyForecast != null && mCurrentConditions != null && mSevereWeatherAlerts != null && mLoc != null) {
                handler.sendEmptyMessage(SEND_BEACON);
            }
        }

        public void onError(final String message, final Object data) {
            handler.sendEmptyMessage(SEND_BEACON);
        }
    };
    
    private final Receiver<List<WeatherAlertsData>> weatherAlertsReceiver = new Receiver<List<WeatherAlertsData>>() {

        public void onCompletion(final List<WeatherAlertsData> alerts, final Object data) {
            mSevereWeatherAlerts = alerts;
            if (mDailyForecast != null && mCurrentConditions != null && mSevereWeatherAlerts != null && mLoc != null) {
                handler.sendEmptyMessage(SEND_BEACON);
            }
        }

        public void onError(final String message, final Object data) {
            handler.sendEmptyMessage(SEND_BEACON);
        }
    };
    
    private final Receiver<DailyForecast> dailyForecastReceiver = new Receiver<DailyForecast>() {

        public void onCompletion(final DailyForecast forecast, final Object data) {
            mDailyForecast = forecast;
            if (mDailyForecast != null && mCurrentConditions != null && mSevereWeatherAlerts != null && mLoc != null) {
                handler.sendEmptyMessage(SEND_BEACON);
            }
        }

        public void onError(final String message, final Object data) {
            handler.sendEmptyMessage(SEND_BEACON);
        }
    };
    
    /**
     * Performs one GET with redirects disabled and posts SET_URL with either the resolved URL or
     * null.
     */
    public class resolveRedirectThread implements Runnable {
    private final String url;

	    resolveRedirectThread(String inUrl) {
	        url = inUrl;
	    }

	    public void run() {
	       
            String newurl = null;
	    	try {

                        HttpParams params = new BasicHttpParams();
                        // With automatic redirects off, a 3xx response is returned as-is, so its
                        // Location header can be read.
                        HttpClientParams.setRedirecting(params, false);
                        HttpClient httpClient = new DefaultHttpClient(params);

                        HttpGet httpget = new HttpGet(url);
                        HttpContext context = new BasicHttpContext();
                        HttpResponse response = httpClient.execute(httpget, context);

			// Codes 301 to 307 count as redirects: a 302 with a Location header yields that value,
			// and a 302 without one leaves null; a 200 or 404 passes the original url through,
			// leaving any failure to the video view's error listener.
			if(response.getStatusLine().getStatusCode() > 300  && response.getStatusLine().getStatusCode() < 308 ){
				Header[] headers = response.getHeaders("Location");
				if(headers.length > 0){
					newurl = headers[0].getValue();
				}
			}else{
				newurl = url;
			}	
			httpClient.getConnectionManager().shutdown();
	    
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
            // Sent on every path, including after an exception when newurl is still null, so the
            // handler always either sets the URI or shows the error and finishes.
            Message msg = handler.obtainMessage(SET_URL, newurl);
            handler.sendMessage(msg);
    	}
    }
}
