/*
 * Callback interface that receives either a list of location choices or an error with its ErrorId,
 * each with user data; the nested holder keeps a receiver, its choices and user data together.
 */
package com.weather.dal;

import java.util.List;

public interface LocationChoiceReceiver
{
    public void onError( String errorString, ErrorId errorId, Object userData );


    public void onCompletion( List<LocationChoice> locationChoices, Object userData );


    static class LocationChoiceReceiverData
    {
        public final Object userdata;
        public final LocationChoiceReceiver receiver;
        public final List<LocationChoice> locationChoices;


        LocationChoiceReceiverData( LocationChoiceReceiver receiver, List<LocationChoice> locChoices, Object userdata )
        {
            this.receiver = receiver;
            this.locationChoices = locChoices;
            this.userdata = userdata;
        }
    }
}
