/*
 * Gives each client a channel onto the shared location list and data server, fixed to one
 * Configuration that decides whether it acts for the app or for a widget. initialize stores the
 * global context and key first. newChannel then creates channels whose methods mostly forward to
 * LocationList.INSTANCE, passing the channel itself and its handler. Asynchronous work reports
 * back through that handler: queued messages carry a payload object, and handleMessage opens
 * connections or invokes receivers on the handler's thread according to the message code.
 */
package com.weather.dal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weather.dal.util.Global;

import java.util.List;

public class TwcAccessLayer
{
	/**
	 * Message codes for the handler. Each code expects msg.obj to be one specific payload type,
	 * which handleMessage casts, so a mismatched payload fails with ClassCastException.
	 */
	protected static final int COMPLETE_LOCATION_CHOICE = 6;
	protected static final int CURRENT_LOCATION = 2;
	protected static final int FETCH_LOCATION = 3;
	protected static final int LOCATION_COMPLETION = 4;
	protected static final int LOCATION_CONNECTION = 5;
	private static final String TAG = "TwcAccessLayer";
	private final Configuration config;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the channel, so
	 * completions and connection submissions run on that thread.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Any code not listed here is ignored.
			switch(msg.what)
			{
				// Rebroadcasts a list change with the flags carried in the message.
				case CURRENT_LOCATION:
				{
					LocationList.ChangeFlags flags = (LocationList.ChangeFlags)msg.obj;
					LocationList.INSTANCE.broadcastListChange(flags);
					break;
				}
				// Builds and submits a location connection from the queued request data, on the
				// handler's thread.
				case LOCATION_CONNECTION:
				{
					LocationConnection.LocationConnectionData locationConnectionData =
						(LocationConnection.LocationConnectionData)msg.obj;
					LocationConnection
						.newConnection(locationConnectionData.locationReceiver, locationConnectionData.url,
									   locationConnectionData.userData, true,
									   locationConnectionData.dal).submit();
					break;
				}
				// Delivers finished lookup results and the caller's userdata to the receiver;
				// TwcLocationChoice.fetch posts this code.
				case LOCATION_COMPLETION:
				{
					LocationReceiver.LocationReceiverData locationReceiverData =
						(LocationReceiver.LocationReceiverData)msg.obj;
					locationReceiverData.receiver.onCompletion(locationReceiverData.locations,
															   locationReceiverData.userdata);
					break;
				}
				case COMPLETE_LOCATION_CHOICE:
				{
					LocationChoiceReceiver.LocationChoiceReceiverData locationChoiceReceiverData =
						(LocationChoiceReceiver.LocationChoiceReceiverData)msg.obj;
					locationChoiceReceiverData.receiver
						.onCompletion(locationChoiceReceiverData.locationChoices,
									  locationChoiceReceiverData.userdata);
					break;
				}
				// Turns a queued search request into a location choice connection and submits it.
				case FETCH_LOCATION:
				{
					LocationList.FetchLocationThread.FetchLocationData fetchLocationData =
						(LocationList.FetchLocationThread.FetchLocationData)msg.obj;
					LocationChoiceConnection
						.newConnection(fetchLocationData.searchString,
									   fetchLocationData.useTypeAhead, fetchLocationData.max,
									   fetchLocationData.userData,
									   fetchLocationData.locationChoiceReceiver,
									   fetchLocationData.dal).submit();
					break;
				}
			}
		}
	};

	private TwcAccessLayer(Configuration config) {
		this.config = config;
	}

	public static String buildUrl(String urlPrefix, String urlSuffix, String locationString)
	{
		return TwcDataServer.buildUrl(urlPrefix, urlSuffix, locationString);
	}

	public static void closeDal()
	{
	}

	public static String getDS2Key()
	{
		return TwcDataServer.getDs2Key();
	}

	/**
	 * Must run before any URL is built, because TwcDataServer reads the global context to pick the
	 * server. The class lock keeps concurrent callers from interleaving the context and key
	 * updates.
	 */
	public static void initialize(Context context, String twcKey)
	{
		synchronized (TwcAccessLayer.class) {
			Global.setContext(context);
			TwcDataServer.setKey(twcKey);
		}
	}

	/**
	 * Each call makes a new channel whose handler is bound to the calling thread.
	 */
	public static TwcAccessLayer newChannel(Configuration config) {
		return new TwcAccessLayer(config);
	}

	public void clearFollowMeLocation()
	{
		LocationList.INSTANCE.clearFollowMeLocation();
	}

	public void clearHomeLocation()
	{
		LocationList.INSTANCE.clearHomeLocation();
	}

	public boolean deleteLocation(TwcLocations.TwcLocation locationToDelete)
	{
		// Returns false instead of throwing when there is no id, unlike the set methods below.
		if (locationToDelete.getId() == null)
		{
			Log.e(TAG, "Location does not exist in the database.");
			return false;
		}

		// A location counts as widget-owned if it came from a widget or from follow-me, and that
		// must match the channel. For example, an App channel (fromWidget false) deleting a
		// follow-me location compares true with false and is refused.
		boolean fromWidget = (locationToDelete.getFromWidget() || locationToDelete.getFromFollowMe());
		if (fromWidget != this.config.fromWidget)
		{
			Log.e(TAG, "Apps can only delete App locations.  Same with widgets.");
			return false;
		}

		return LocationList.INSTANCE.deleteLocation(locationToDelete);
	}

	public String displayStringForLocation(TwcLocations.TwcLocation twcLocation)
	{
		return LocationList.INSTANCE.displayStringForLocation(twcLocation);
	}

	public void fetchLocation(String searchString, boolean useTypeAhead, int max,
							  Object userData, LocationChoiceReceiver locationChoiceReceiver)
	{
		// Search strings that begin with TWC_ and end with a semicolon return at once without
		// querying, so the receiver is never called for them.
		if (searchString.startsWith("TWC_") && searchString.endsWith(";"))
		{
			return;
		}
		LocationList.INSTANCE.fetchLocation(searchString, useTypeAhead, max, userData, locationChoiceReceiver,
										this, handler);
	}

	public void fetchLocationByChoice(LocationChoice locationChoice, Object userData,
									  LocationReceiver locationReceiver)
	{
		LocationList.INSTANCE
			.fetchLocationByChoice(locationChoice, userData, locationReceiver, this, handler);
	}

	public void fetchLocationByKeyAndType(String key, LocationType type, Object userData,
										  LocationReceiver locationReceiver)
	{
		LocationList.INSTANCE.fetchLocationByKeyAndType(key, type, userData, locationReceiver, this, handler);
	}

	public void fetchLocationByLatLong(double latitude, double longitude, Object userData,
									   LocationReceiver locationReceiver)
	{
		LocationList.INSTANCE.fetchLocationByLatLong(latitude, longitude, userData, locationReceiver, this, handler);
	}

	/**
	 * Package-private, so package code can read the channel's widget flag.
	 */
	boolean fromWidget() {
		return this.config.fromWidget;
	}

	public List<TwcLocations.TwcLocation> getAllLocations()
	{
		return LocationList.INSTANCE.getAllLocations();
	}

	public List<TwcLocations.TwcLocation> getAllWidgetLocations()
	{
		return LocationList.INSTANCE.getAllWidgetLocations();
	}

	public TwcLocations.TwcLocation getCurrentLocation()
	{
		return LocationList.INSTANCE.getCurrentLocation();
	}

	public TwcLocations.TwcLocation getFollowMeLocation()
	{
		return LocationList.INSTANCE.getFollowMeLocation();
	}

	public TwcLocations.TwcLocation getHomeLocation()
	{
		return LocationList.INSTANCE.getHomeLocation();
	}

	public TwcLocations.TwcLocation getLocationFromList(String key, LocationType type)
	{
		return LocationList.INSTANCE.getLocationFromList(key, type, this);
	}

	public boolean isHiRadCapableForCountry(String country, String state)
	{
		return TwcDataServer.isHiRadCapable(country, state);
	}

	public void pauseAutoRefreshForLocation(TwcLocations.TwcLocation twcLocation)
	{
	}

	public TwcLocations.TwcLocation saveFollowMeLocation(TwcLocations.TwcLocation twcLocation)
	{
		return LocationList.INSTANCE.saveFollowMeLocation(twcLocation, this);
	}

	public TwcLocations.TwcLocation saveLocation(TwcLocations.TwcLocation twcLocation) {
		return LocationList.INSTANCE.saveLocation(twcLocation, this);
	}

	/**
	 * Package-private read of the configuration's save flag.
	 */
	boolean saveLocations() {
		return this.config.saveLocations;
	}

	public void sendLocationBroadcast()
	{
		LocationList.INSTANCE.sendLocationBroadcast();
	}

	public void setCurrentLocation(TwcLocations.TwcLocation twcLocation)
	{
		LocationList.INSTANCE.setCurrentLocation(twcLocation, this, handler);
	}


	public void setCurrentLocation(TwcLocations.TwcLocation twcLocation, String userKey)
	{
		LocationList.INSTANCE.setCurrentLocation(twcLocation, this, userKey, handler);
	}

	public TwcLocations.TwcLocation setDisplayStringForLocation(final TwcLocations.TwcLocation twcLocation, final String displayString)
	{
		// Throws instead of returning false when there is no id, so callers must pass a location
		// that has already been saved.
		if (twcLocation.getId() == null)
		{
			throw new IllegalArgumentException("Location does not exist in the database.");
		}
		return LocationList.INSTANCE.setDisplayStringForLocation(twcLocation, displayString);
	}

	public boolean setFollowMeLocation(final TwcLocations.TwcLocation twcLocation) {
		if (twcLocation.getId() == null)
		{
			throw new IllegalArgumentException("Location does not exist in the database.");
		}
		return LocationList.INSTANCE.setFollowMeLocation(twcLocation, this);
	}

	public boolean setHomeLocation(final TwcLocations.TwcLocation twcLocation)
	{
		if (twcLocation.getId() == null)
		{
			throw new IllegalArgumentException("Location does not exist in the database.");
		}
		return LocationList.INSTANCE.setHomeLocation(twcLocation, this);
	}

	/**
	 * All three constants set saveLocations true, and only App has fromWidget false.
	 */
	public static enum Configuration {
		App(false, true),
		FixedLocationWidget(true, true),
		FollowMeWidget2(true, true);

		private final boolean fromWidget;
		private final boolean saveLocations;

		private Configuration(boolean fromWidget, boolean saveLocations) {
			this.fromWidget = fromWidget;
			this.saveLocations = saveLocations;
		}
	}
}
