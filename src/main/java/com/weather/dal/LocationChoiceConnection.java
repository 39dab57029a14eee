/*
 * Turns a user's search text into a list of location choices. The constructor URL-encodes the text
 * and builds one request: a single-location lookup when the text is a zip code, a type-ahead
 * search when asked, and otherwise an inexact location search. submit sends that request through
 * ConnectionManager, and PassThruReceiver buffers the reply and parses it in the same mode before
 * reporting to the LocationChoiceReceiver. A server error in any mode, or an empty or unparsable
 * reply outside zip mode, calls doGoogleRequest; its googleReceiver then reports geocode results
 * instead. Each choice later resolves itself to full location data through LocationList.INSTANCE.
 */
package com.weather.dal;

import android.os.Handler;
import android.util.Log;

import com.weather.dal.net.ConnectionManager;
import com.weather.dal.net.ConnectionReceiver;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.Request;
import com.weather.dal.util.Global;
import com.weather.requests.GoogleGeoCodeConnection;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class LocationChoiceConnection
{

    private static final String TAG = "LocationConnection";

    /**
     * Only consulted when the text is not a zip code, since isSingleLocationSearch is checked
     * first everywhere.
     */
    private final boolean useTypeAhead;
    /**
     * The caller's user data as given to the constructor; zip errors and every Google fallback
     * reply report this value.
     */
    private final Object originalUserData;
    private final LocationChoiceReceiver locationChoiceReceiver;
    private final Request request;
    private final String url;
    /**
     * Set by Global.isZipCode on the raw, unencoded text, and takes precedence over useTypeAhead
     * both for the URL and for parsing.
     */
    private final boolean isSingleLocationSearch;
    /**
     * Holds the encoded form, so the Google fallback is fetched with the same encoded text that
     * went into the URL.
     */
    private final String searchString;


    /**
     * Builds the URL for one of three modes; for type-ahead with max 10 the extra query part is
     * "max=10&locType=1,9,4&" ahead of the encoded text.
     */
    private LocationChoiceConnection( String searchString, boolean useTypeAhead, int max, Object userData,
                                      LocationChoiceReceiver receiver, TwcAccessLayer dal )
    {
        this.useTypeAhead = useTypeAhead;
        originalUserData = userData;
        locationChoiceReceiver = receiver;
        ConnectionReceiver conReceiver = new PassThruReceiver();
        isSingleLocationSearch = Global.isZipCode( searchString );
        String encodedsearchString = searchString;
        // If encoding throws, the raw text is kept and used both in the URL and in searchString.
        try {
            encodedsearchString = URLEncoder.encode( searchString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("DAL", e.toString());
        }
        this.searchString = encodedsearchString;

        // The zip check comes first, so a zip code always gets the single-location lookup even
        // when useTypeAhead is true.
        if ( isSingleLocationSearch ) {
            url = TwcDataServer.buildUrl( "loc/", "", encodedsearchString );
        }
        else if ( useTypeAhead ) {
            url = TwcDataServer.buildUrl( "ta/", "max=" + max + "&locType=1,9,4&", encodedsearchString );
        }
        else {
            url = TwcDataServer.buildUrl( "locsearch/", "", encodedsearchString );
        }

        // The request carries the PassThruReceiver, so the reply arrives in its onCompletion;
        // nothing is sent until submit.
        request = Request.newRequest( conReceiver, url );
        request.setUserData( userData );
        

    }


    /**
     * Collects the reply body in out and routes it by the mode chosen in the constructor.
     */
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
            // A non-null result from serverError sends every mode, including zip lookups, to the
            // Google fallback.
            String error = serverError( payload, "locationChoiceConnection" );

            // on a server error, fall back to a Google geocode search
            if ( error != null ) {
                doGoogleRequest();
            }
            else if ( isSingleLocationSearch ) { // a zip code was entered, do a single location search
                if ( LocationChoiceConnection.this.locationChoiceReceiver != null ) {
                    try {
                        // Any exception while parsing the single location lands in the catch below
                        // and is reported as DATA_NOT_FOUND, not sent to Google.
                        TwcLocations locs = new TwcLocations( TwcLocations.TwcLocation.newInstance( payload ) );
                        if ( locs == null || locs.getCount().intValue() < 1 || locs.getResults()[0] == null ) {
                            LocationChoiceConnection.this.locationChoiceReceiver.onError( "Zip Code not found:" + searchString,
                                                                                          ErrorId.DATA_NOT_FOUND, originalUserData );
                        }
                        else {
                            TwcLocations.TwcLocation loc = locs.getResults()[0];
                            List<LocationChoice> choices = new LinkedList<LocationChoice>();
                            // Successful replies pass the userData delivered with the response,
                            // while errors in this branch pass originalUserData.
                            choices.add( new TwcLocationChoice( loc, userData ) );
                            LocationChoiceConnection.this.locationChoiceReceiver.onCompletion( choices, userData );
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                        Log.e( "DAL", LocationChoiceConnection.this.url );
                        LocationChoiceConnection.this.locationChoiceReceiver.onError( "Zip Code not found:" + searchString,
                                                                                      ErrorId.DATA_NOT_FOUND, originalUserData );
                    }
                }
            }
            else {
                // do an inexact locsearch or type-ahead search
                if ( !useTypeAhead ) {
                    // do locsearch
                    try {
                        // Zero results and a JSONException both fall through to Google; other
                        // exceptions are not caught here.
                        TwcLocations locs = TwcLocations.newInstance( payload );
                        if ( locs.getCount().intValue() == 0 ) {
                            doGoogleRequest();
                        }
                        else if ( locationChoiceReceiver == null ) {
                            // do nothing
                        }
                        else {
                            // Every result returned becomes a choice, in server order, each
                            // carrying userData.
                            List<LocationChoice> choices = new LinkedList<LocationChoice>();
                            final int maxItems = locs.getResults().length;
                            for ( int i = 0; i < maxItems; i++ ) {
                                choices.add( new TwcLocationChoice( locs.getResults()[i], userData ) );
                            }
                            LocationChoiceConnection.this.locationChoiceReceiver.onCompletion( choices, userData );
                        }

                    } catch ( JSONException e ) {
                        e.printStackTrace();
                        Log.e( "DAL", LocationChoiceConnection.this.url );
                        doGoogleRequest(); // go on to try google with search parameter
                    }
                }
                else {
                    // do type-ahead search
                    TypeAheadLocations taLocs = null;
                    // Any parse exception leaves taLocs null, which is then handled the same as
                    // zero results.
                    try {
                        taLocs = new TypeAheadLocations( payload );
                    } catch ( Exception e ) {
                        Log.w( "DAL", "error parsing typeAheadLocations" );
                        e.printStackTrace();
                    }
                    if ( taLocs == null || taLocs.getCount().intValue() == 0 ) {
                        doGoogleRequest();
                    }
                    else if ( locationChoiceReceiver != null ) {
                        List<LocationChoice> choices = new LinkedList<LocationChoice>();
                        final int maxItems = taLocs.getResults().length;
                        for ( int i = 0; i < maxItems; i++ ) {
                            // Type-ahead choices carry no user data; they receive it later when
                            // fetch is called.
                            choices.add( new TypeAheadLocationChoice( taLocs.getResults()[i] ) );
                        }
                        locationChoiceReceiver.onCompletion( choices, userData );
                    }
                }
            }

        }


        /**
         * A transport failure is reported as COMMUNICATIONS_ERROR and does not start the Google
         * fallback.
         */
        @Override
        protected void onError( String payload, int code, Object userData )
        {
            if ( locationChoiceReceiver != null ) {
                locationChoiceReceiver.onError( payload, ErrorId.COMMUNICATIONS_ERROR, userData );
            }

        }
    }

    /**
     * Reports Google geocode replies to the same LocationChoiceReceiver, always with
     * originalUserData rather than the userData passed in.
     */
    Receiver<GoogleGeocodeResponse> googleReceiver = new Receiver<GoogleGeocodeResponse>() {

        @Override
        public void onError( String payload, Object userData )
        {
            if ( locationChoiceReceiver != null ) {
                locationChoiceReceiver.onError( payload, ErrorId.COMMUNICATIONS_ERROR, originalUserData );
            }
        }


        @Override
        public void onCompletion( GoogleGeocodeResponse data, Object userData )
        {
            if ( locationChoiceReceiver != null ) {
                List<LocationChoice> choices = new LinkedList<LocationChoice>();

                // A null or empty response still ends in onCompletion, with an empty list, so the
                // receiver sees no error in that case.
                if ( data != null && data.getCount() != 0 ) {
                    int max = data.getCount();
                    // For a count of 3, choices 0 to 2 are built from the nickname, latitude and
                    // longitude at each index.
                    for ( int i = 0; i < max; i++ ) {
                        String name = data.getNickname( i );
                        Double dlat = data.getLat( i );
                        Double dlong = data.getLong( i );
                        choices.add( new GoogleLocationChoice( name, dlat, dlong ) );
                    }
                    locationChoiceReceiver.onCompletion( choices, originalUserData );

                }
                else {
                    locationChoiceReceiver.onCompletion( choices, originalUserData );
                }

            }

        }

    };


    /**
     * Sends the encoded search text to GoogleGeoCodeConnection; replies go to googleReceiver.
     */
    private void doGoogleRequest()
    {
        GoogleGeoCodeConnection.fetch( searchString, googleReceiver, originalUserData);
    }


    /**
     * Wraps one type-ahead result; its fetch asks LocationList for the full location by key and
     * type.
     */
    private static class TypeAheadLocationChoice implements LocationChoice
    {

        private final TypeAheadLocations.TypeAheadLocation taLocation;


        TypeAheadLocationChoice( TypeAheadLocations.TypeAheadLocation taLoc )
        {
            taLocation = taLoc;
        }


        @Override
        public String getName()
        {
            return taLocation.getNickname();
        }


        @Override
        public void fetch( Object userData, LocationReceiver locationReceiver, TwcAccessLayer dal, Handler mainThreadHandler )
        {
            String key = taLocation.getKey();
            LocationType type = taLocation.getType();
            LocationList.INSTANCE.fetchLocationByKeyAndType( key, type, userData, locationReceiver, dal, mainThreadHandler );
        }

    }


    /**
     * Keeps only the name and coordinates of a geocode result; its fetch asks LocationList for the
     * location by latitude and longitude.
     */
    private static class GoogleLocationChoice implements LocationChoice
    {

        private final double dlat;
        private final double dlong;
        private final String name;


        GoogleLocationChoice( String name, double dlat, double dlong )
        {
            this.name = name;
            this.dlat = dlat;
            this.dlong = dlong;
        }


        @Override
        public void fetch( Object userData, LocationReceiver locationReceiver, TwcAccessLayer dal, Handler mainThreadHandler )
        {
            LocationList.INSTANCE.fetchLocationByLatLong( dlat, dlong, userData, locationReceiver, dal, mainThreadHandler );

        }


        @Override
        public String getName()
        {
            return name;
        }

    }


    /**
     * Creates the connection and its request without sending anything; submit must be called to
     * start it.
     */
    static LocationChoiceConnection newConnection( String searchString, boolean useTypeAhead, int maxItemsToFetch, Object userData,
                                                   LocationChoiceReceiver receiver, TwcAccessLayer dal )
    {
        return new LocationChoiceConnection( searchString, useTypeAhead, maxItemsToFetch, userData, receiver, dal );
    }


    /**
     * Queues the request built in the constructor; the reply comes back in PassThruReceiver.
     */
    void submit()
    {
        ConnectionManager.INSTANCE.send( request );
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
