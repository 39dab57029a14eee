/*
 * Callback interface that receives either fetched location data as TwcLocations or an error with
 * its ErrorId, each with user data; the nested holder keeps those three together.
 */
package com.weather.dal;

public interface LocationReceiver
{
    public void onError( String errorString, ErrorId errorId, Object userData );


    public void onCompletion( TwcLocations locationArrayInfo, Object userData );


    static class LocationReceiverData
    {
        public final Object userdata;
        public final LocationReceiver receiver;
        public final TwcLocations locations;


        LocationReceiverData( LocationReceiver receiver, TwcLocations locArray, Object userdata )
        {
            this.receiver = receiver;
            this.locations = locArray;
            this.userdata = userdata;
        }
    }
}
