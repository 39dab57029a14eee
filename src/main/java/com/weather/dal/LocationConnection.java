/*
 * Fetches location data from a prebuilt URL and delivers it to a LocationReceiver as TwcLocations.
 * newConnection builds a Request whose PassThruReceiver buffers the reply, and submit sends it
 * through ConnectionManager. On completion the body is parsed as one location wrapped in
 * TwcLocations or as a list, depending on isSingleLocationSearch. Server errors are reported as
 * DATA_NOT_FOUND, JSON failures as JSON_PARSE_ERROR and transport failures as
 * COMMUNICATIONS_ERROR.
 */
package com.weather.dal;

import android.util.Log;

import com.weather.dal.net.ConnectionManager;
import com.weather.dal.net.ConnectionReceiver;
import com.weather.dal.net.Request;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;

public class LocationConnection
{

    private static final String TAG = "LocationConnection";
    
    private final LocationReceiver locationReceiver;
    private Request request;
    private final String url;
    private final boolean isSingleLocationSearch;
    private final TwcAccessLayer dal;


    /**
     * The request is tied to the PassThruReceiver here, but the fields below are read only when a
     * reply arrives, after submit.
     */
    private LocationConnection( LocationReceiver locationReceiver, String url, Object userData, boolean isSingleLocationSearch, TwcAccessLayer dal )
    {
        ConnectionReceiver conReceiver = new PassThruReceiver();
        request = Request.newRequest( conReceiver, url );
        request.setUserData( userData );
        this.locationReceiver = locationReceiver;
        this.isSingleLocationSearch = isSingleLocationSearch;
        this.dal = dal;
        this.url = url;
   }

    /**
     * Bundles a receiver, URL, user data and access layer; it has no single-location flag.
     */
    public static class LocationConnectionData
    {
        public final LocationReceiver locationReceiver;
        public final String url;
        public final Object userData;
        public final TwcAccessLayer dal;


        public LocationConnectionData( LocationReceiver locationReceiver, String url, Object userData, TwcAccessLayer dal )
        {
            this.locationReceiver = locationReceiver;
            this.url = url;
            this.userData = userData;
            this.dal = dal;
        }

    }


    private class PassThruReceiver extends ConnectionReceiver
    {

        public PassThruReceiver()
        {
            out = new ByteArrayOutputStream();
        }
        
        @Override
        protected void onCompletion( int responseCode, boolean hasHttpEntity, Object userData )
        {
            // The body is turned into a string before cleanup() runs.
            String payload = out.toString();
            cleanup();
            
            String error = serverError( payload, "LocationConnection" );
            if ( error == null ) {
                try {
                    TwcLocations locs;
                    // The flag decides the JSON shape expected: one location object or a location
                    // list.
                    if ( isSingleLocationSearch ) {
                        TwcLocations.TwcLocation loc = TwcLocations.TwcLocation.newInstance( payload );
                        locs = new TwcLocations( loc );
                    }
                    else {
                        locs = TwcLocations.newInstance( payload );
                    
                    }
                    if ( locationReceiver == null ) {
                        // do nothing
                    }
                    else {
                        // Success passes the user data stored on the request, while the error
                        // paths pass the userData given to the callback.
                        locationReceiver.onCompletion(locs, request.getUserData());
                    }
                 } catch ( JSONException e ) {
                    e.printStackTrace();
                    Log.e( "DAL", LocationConnection.this.url );
                    if ( locationReceiver != null ) {
                        locationReceiver.onError( "JSON error", ErrorId.JSON_PARSE_ERROR, userData );
                    }
                  }
               }
            else {   
                if ( locationReceiver != null ) {
                    // The message returned by serverError is passed on as the error text.
                    locationReceiver.onError(error, ErrorId.DATA_NOT_FOUND, userData);
                }
                
            }
        }


        @Override
        protected void onError(String payload, int code, Object userData)
        {
            // Network failures skip parsing entirely and are reported as COMMUNICATIONS_ERROR.
            if ( locationReceiver != null ) {
                locationReceiver.onError( payload, ErrorId.COMMUNICATIONS_ERROR, userData );
            }
        }
    }

    


    /**
     * Creates the connection and its request; nothing is sent until submit.
     */
    static LocationConnection newConnection( LocationReceiver locationReceiver, String url, Object userData, boolean isSingleLocationSearch, TwcAccessLayer dal )
    {
        return new LocationConnection( locationReceiver, url, userData, isSingleLocationSearch, dal );
    }


    void submit()
    {
        ConnectionManager.INSTANCE.send(request);
    }


    Request getRequest()
    {
        return request;
    }


    void send()
    {
        ;
    }


    /**
     * Cancels through the same ConnectionManager that submit used.
     */
    void cancel()
    {
        ConnectionManager.INSTANCE.cancel( request );
    }
}
