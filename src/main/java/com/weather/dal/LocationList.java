/*
 * Keeps saved weather locations in a content provider table and tracks the current, home and
 * follow-me locations as row ids in a separate weather-data table. Callers use the shared
 * INSTANCE. Its methods lock that instance, read or change rows through the ContentResolver and
 * fill a ChangeFlags object. They then start a BroadcastListChangeThread, which sends one intent
 * describing what changed. Lookups go through findLocation with an escaped key and type, or an
 * escaped nickname. Searches and current-location changes run on worker threads that hold
 * syncObject and report to the caller's Handler through messages.
 */
package com.weather.dal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weather.dal.util.Global;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class LocationList
{
	static final int DEFAULT_MAX_LOCATIONS = 10;
	/**
	 * Row limit that deleteLastLocation checks before every insert.
	 */
	private static int maxLocations = DEFAULT_MAX_LOCATIONS;
	/**
	 * The single shared instance; the broadcast thread locks this same object, so a broadcast
	 * waits for any method still holding it.
	 */
	final static LocationList INSTANCE = new LocationList();
	private final String TAG = "LocationTable";
	/**
	 * Second lock, held by the fetch and set-current threads so that only one of them runs at a
	 * time, apart from the instance lock.
	 */
	final static Object syncObject = new Object();


	/**
	 * Makes room before an insert. When the table already holds maxLocations rows (widget rows
	 * included in the count), it removes the last app row found by getLastId. The row is looked up
	 * again by key and type so that deleteLocation can also clear any current, home or follow-me
	 * id pointing at it. With the limit at 10 and 10 rows stored, the 11th insert first drops that
	 * row. If there are no app rows, getLastId gives -1 and nothing is removed.
	 */
	private void deleteLastLocation()
	{
		TwcLocations.TwcLocation location = null;

		if (getCount() >= maxLocations) { // Are we at our list limit?
			long lastId = getLastId();
			if ((lastId != -1l)) {
				String key = queryLocationStringField(lastId, "key");
				int type = queryLocationIntField(lastId, "type");
				if ((key != null) && (type != -1))
					location = getSavedLocationWithKey(key, LocationType.getMember(type));
			}
		}
		if (location != null)
			deleteLocation(location);
	}

	/**
	 * Deletes every row in the locations table and returns the number removed; setHomeLocation
	 * relies on this to rebuild the list in a new order.
	 */
	private int deleteLocationList()
	{
		Context ctx = Global.getContext();
		return ctx.getContentResolver().delete(LocationListProvider.CONTENT_URI_LOCATIONS, null, null);
	}

	private TwcLocations.TwcLocation findLocation(long id)
	{
		return findLocation("_id" + "=" + id);
	}

	/**
	 * Returns the first matching row, or null when nothing matches or the query throws; the cursor
	 * is closed in every case. The where clause is passed unchanged, so callers must escape any
	 * values in it.
	 */
	private TwcLocations.TwcLocation findLocation(String whereClause)
	{
		Context ctx = Global.getContext();
		TwcLocations.TwcLocation location = null;
		Cursor c = null;

		try {
			c = ctx.getContentResolver().query(LocationListProvider.CONTENT_URI_LOCATIONS, null, whereClause, null, null);
			if (c.moveToFirst()) {
				location = TwcLocations.TwcLocation.newInstance(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return location;
	}

	/**
	 * Builds one location per row in cursor order. If an exception occurs partway through, the
	 * rows read so far are returned rather than an empty list.
	 */
	private List<TwcLocations.TwcLocation> getAllLocationsWhere(String whereClause)
	{
		Context ctx = Global.getContext();
		List<TwcLocations.TwcLocation> locs = new ArrayList<TwcLocations.TwcLocation>();

		Cursor c = ctx.getContentResolver().query(LocationListProvider.CONTENT_URI_LOCATIONS, null, whereClause, null, null);
		try {
			c.moveToFirst();
			int count = c.getCount();

			for (int i = 0; i < count; i++) {
				locs.add(TwcLocations.TwcLocation.newInstance(c));
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return locs;
	}

	/**
	 * Counts rows by querying only the _id column. Returns -1 when the cursor cannot be read.
	 */
	private int getCount()
	{
		Context ctx = Global.getContext();
		int count = -1;
		Cursor c = null;
		String projection[] = new String[1];

		projection[0] = "_id";

		c = ctx.getContentResolver().query(LocationListProvider.CONTENT_URI_LOCATIONS, projection, null, null, null);
		try {
			count = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return count;
	}

	/**
	 * Id of the last app row (fromWidget stored as the string 'false') in cursor order, or -1 when
	 * there is none. Both eviction and deleteLocation use it to choose a row.
	 */
	private long getLastId()
	{
		long lastId = -1l;
		ContentResolver cp = Global.getContext().getContentResolver();
		Cursor cursor = null;
		String columns[] = new String[1];

		columns[0] = "_id";

		try {
			cursor = cp.query(LocationListProvider.CONTENT_URI_LOCATIONS, columns, "fromWidget='false'", null, null);
			if (cursor.moveToLast()) {
				lastId = (long) cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return lastId;
	}

	/**
	 * Evicts first so the new row stays within the limit, then inserts the location's content
	 * values. It reads the row back by key and type to get its new id, and writes nickname,
	 * fromWidget and fromFollowMe onto it one column at a time. The row is re-read again at the
	 * end so that the returned object carries all three updates.
	 */
	private TwcLocations.TwcLocation insertLocation(TwcLocations.TwcLocation location, boolean fromWidget,
		boolean isFollowMe, ChangeFlags flagHolder)
	{
		TwcLocations.TwcLocation theLocation = null;

		deleteLastLocation();

		ContentValues cValues = location.toContentValues();

		Global.getContext().getContentResolver().insert(LocationListProvider.CONTENT_URI_LOCATIONS, cValues);

		theLocation = getSavedLocationWithKey(location.getKey(), location.getType());
		updateLocation(theLocation, "nickname", location.getNickname());
		updateLocation(theLocation, "fromWidget", Boolean.toString(fromWidget));
		updateLocation(theLocation, "fromFollowMe", Boolean.toString(isFollowMe));

		flagHolder.changedList = true;
		// Index the new row is expected to take; with 4 rows after the insert, changedItem becomes
		// 3.
		flagHolder.changedItem = getCount() - 1;

		return getSavedLocationWithKey(location.getKey(), location.getType());
	}

	/**
	 * Reads one column from the row addressed by appending the id to the URI. Returns -1 when the
	 * row is missing or the read fails, which deleteLastLocation treats as no type.
	 */
	private int queryLocationIntField(long id, String field)
	{
		Context ctx = Global.getContext();
		int num = -1;
		Cursor cursor = null;
		String columns[] = new String[1];

		columns[0] = field;

		try {
			cursor = ctx.getContentResolver().query(ContentUris.withAppendedId(LocationListProvider.CONTENT_URI_LOCATIONS, id),
				columns, null, null, null);
			if (cursor.moveToFirst())
				num = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return num;
	}

	/**
	 * Like queryLocationIntField, but for text columns; returns null when the row is missing or
	 * the read fails.
	 */
	private String queryLocationStringField(long id, String field)
	{
		Context ctx = Global.getContext();
		Cursor cursor = null;
		String result = null;
		String columns[] = new String[1];

		columns[0] = field;

		try {
			cursor = ctx.getContentResolver().query(ContentUris.withAppendedId(LocationListProvider.CONTENT_URI_LOCATIONS, id),
				columns, null, null, null);
			if (cursor.moveToFirst())
				result = cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Reads the named id column from the first weather-data row, which holds the current, home and
	 * follow-me ids. Returns -1 when that table is empty, the cursor is null or the query fails.
	 * Every caller treats -1 as unset.
	 */
	private long queryWeatherDataId(String field)
	{
		Cursor cursor = null;
		long result = -1l;
		String columns[] = new String[1];

		columns[0] = field;
		Uri uri = LocationListProvider.CONTENT_URI_WEATHERDATA;

		ContentResolver cp = Global.getContext().getContentResolver();
		try {
			cursor = cp.query(uri, columns, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					result = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Copies s without the characters : / = @ ? and the period, so "a.b/c" gives "abc". The result
	 * only decides whether a search is empty; the search itself uses the unstripped text.
	 */
	private String removeBadChars(String s)
	{
		StringBuilder d = new StringBuilder();

		CharacterIterator it = new StringCharacterIterator(s);

		char c = it.first();
		while (c != CharacterIterator.DONE)
		{
			switch(c) {
				case ':':
				case '/':
				case '=':
				case '@':
				case '?':
				case '.':
					break;
				default:
					d.append(c);
			}
			c = it.next();
		}
		return d.toString();
	}

	private TwcLocations.TwcLocation saveTwcLocationWithoutBroadcast(TwcLocations.TwcLocation p_loc,
		TwcAccessLayer dal, ChangeFlags flagHolder)
	{
		// A new location is inserted only when dal.saveLocations() allows it. An existing row is
		// only changed when a widget saves a widget's row (a follow-me one becomes fixed); the
		// app's own rows stay the app's. The result is null if nothing is stored under this key
		// and type.
		TwcLocations.TwcLocation theLocation = getSavedLocationWithKey(p_loc.getKey(), p_loc.getType());

		if (theLocation == null) {
			if (dal.saveLocations())
				insertLocation(p_loc, dal.fromWidget(), false, flagHolder);
		} else {
			if (dal.fromWidget() == true && theLocation.getFromWidget()) {
				if (dal.saveLocations()) {
					updateLocation(theLocation, "fromWidget", "true");
					updateLocation(theLocation, "fromFollowMe", "false");
					flagHolder.changedList = true;
				}
			}
		}
		// Re-read so that a freshly inserted row, or columns just updated, are returned. Callers
		// broadcast flagHolder themselves.
		return getSavedLocationWithKey(p_loc.getKey(), p_loc.getType());
	}

	/**
	 * One line per saved location, built from each location's own toFullString. The instance lock
	 * is held only while getAllLocations reads the list.
	 */
	public static String toFullString()
	{
		StringBuffer sb = new StringBuffer("LocationList:\n");
		List<TwcLocations.TwcLocation> list = INSTANCE.getAllLocations();
		Iterator<TwcLocations.TwcLocation> it = list.iterator();
		TwcLocations.TwcLocation location;

		while (it.hasNext()) {
			location = it.next();
			sb.append(location.toFullString() + "\n");
		}
		return sb.toString();
	}

	/**
	 * Writes one column of the row with the location's id. Values are stored as text, so booleans
	 * become "true" and "false", which is what the fromWidget where clauses compare against.
	 */
	private void updateLocation(TwcLocations.TwcLocation p_twcLoc, String field, String value)
	{
		ContentValues values = new ContentValues();
		Context ctx = Global.getContext();
		ContentResolver cp = ctx.getContentResolver();
		Uri uri = ContentUris.withAppendedId(LocationListProvider.CONTENT_URI_LOCATIONS, p_twcLoc.getId());

		values.put(field, value);
		cp.update(uri, values, null, null);
	}

	/**
	 * No where clause, so every weather-data row receives the value. Writing -1 clears the slot as
	 * far as queryWeatherDataId is concerned.
	 */
	private void updateWeatherData(String field_name, long value)
	{
		ContentValues values = new ContentValues();
		Uri uri = LocationListProvider.CONTENT_URI_WEATHERDATA;

		values.put(field_name, String.valueOf(value));
		Global.getContext().getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Sends on a new thread that must take the instance lock. When called from inside a
	 * synchronized block, the broadcast therefore reads the table only after the caller has
	 * finished.
	 */
	void broadcastListChange(ChangeFlags p_flagHolder)
	{
		Thread t = new BroadcastListChangeThread(p_flagHolder);
		t.start();
	}

	/**
	 * Uses the city when it equals the name, except for airports, which always use the name. It
	 * then appends the state for US locations or the country otherwise: city and name "Austin"
	 * with state "TX" give "Austin, TX", and a non-US "Paris" gives "Paris, France". For a US
	 * location whose key Global.isZipCode accepts, " (" + zip + ")" is appended.
	 */
	String buildNickName(TwcLocations.TwcLocation p_loc)
	{
		String nickName;

		if ((p_loc.getType() != LocationType.eLocationAirport)
			&& (p_loc.getCity().equals(p_loc.getName())))
		{
			nickName = p_loc.getCity();
		} else {
			nickName = p_loc.getName();
		}
		boolean usLocation = p_loc.getCountryCode().equals("US");
		nickName = nickName + ", " + (usLocation ? p_loc.getState() : p_loc.getCountry());

		if ((usLocation) && (Global.isZipCode(p_loc.getKey())))
			nickName = nickName + " (" + p_loc.getZip() + ")";
		return nickName;
	}

	/**
	 * Clears only the stored id; the row stays in the list and no broadcast is sent.
	 */
	void clearFollowMeLocation()
	{
		synchronized (this) {
			updateWeatherData("followMeLocation", -1);
		}
	}

	/**
	 * Clears the home id but keeps the row, then broadcasts both a home change and a list change.
	 */
	void clearHomeLocation()
	{
		synchronized (this) {
			updateWeatherData("homeLocation", -1);

			ChangeFlags flagHolder = new ChangeFlags();
			flagHolder.changedHome = true;
			flagHolder.changedList = true;

			broadcastListChange(flagHolder);
		}
	}

	/**
	 * Compares the location's id with the stored current, home and follow-me ids before deleting,
	 * so it knows which slots to repair. The row is deleted by key and type, not by id. Current
	 * then moves to the last remaining app row, or -1, while home and follow-me are cleared. A
	 * list change is broadcast even when no row was deleted; the return value tells whether one
	 * was.
	 */
	boolean deleteLocation(TwcLocations.TwcLocation p_loc)
	{
		synchronized (this) {
			ChangeFlags flagHolder = new ChangeFlags();

			long currentID = queryWeatherDataId("currentLocation");
			long id = p_loc.getId();

			boolean isCurrentLocation = (id == currentID);
			if (isCurrentLocation)
				flagHolder.changedCurrent = true;

			long homeID = queryWeatherDataId("homeLocation");
			id = p_loc.getId();

			boolean isHomeLocation = (id == homeID);
			if (isHomeLocation)
				flagHolder.changedHome = true;

			long followMeID = queryWeatherDataId("followMeLocation");
			id = p_loc.getId();

			boolean isFollowMeLocation = (id == followMeID);
			Context ctx = Global.getContext();
			// The key is quoted by sqlEscapeString; the type's numeric value goes in directly.
			int deletedCount = ctx.getContentResolver().delete(LocationListProvider.CONTENT_URI_LOCATIONS,
				"key" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(p_loc.getKey())) + " AND "
				+ "type" + "=" + p_loc.getType().getValue(), null);

			flagHolder.changedList = true;
			if (isCurrentLocation) {
				// Runs after the delete so that the removed row cannot be chosen; gives -1 when no
				// app rows remain.
				updateWeatherData("currentLocation", getLastId());
			}
			if (isHomeLocation) {
				updateWeatherData("homeLocation", -1);
			}
			if (isFollowMeLocation) {
				updateWeatherData("followMeLocation", -1);
			}
			broadcastListChange(flagHolder);
			return deletedCount > 0;
		}
	}

	String displayStringForLocation(TwcLocations.TwcLocation p_loc)
	{
		synchronized (this) {
			return p_loc.getNickname();
		}
	}

	/**
	 * The lock covers only starting the thread; the search itself runs later in
	 * FetchLocationThread under syncObject.
	 */
	void fetchLocation(String p_searchString, boolean p_useTypeAhead, int p_max, Object p_userData,
		LocationChoiceReceiver p_locationChoiceReceiver, TwcAccessLayer p_dal, Handler handler)
	{
		synchronized (this) {
			Thread t = new FetchLocationThread(p_searchString, p_useTypeAhead, p_max, p_userData,
				p_locationChoiceReceiver, p_dal, this, handler);

			t.start();
		}
	}

	public void fetchLocationByChoice(LocationChoice p_locChoice, Object p_userData,
		LocationReceiver p_locationReceiver, TwcAccessLayer p_dal, Handler handler)
	{
		synchronized (this) {
			Thread t = new FetchLocationByChoiceThread(p_locChoice, p_userData, p_locationReceiver,
				p_dal, handler);

			t.start();
		}
	}

	/**
	 * A saved row is answered from the table through a LOCATION_COMPLETION message with no network
	 * request; if there is no receiver, nothing is sent. Otherwise it builds a location URL from
	 * the key and type and posts LOCATION_CONNECTION so that the handler fetches it. In both
	 * branches the handler must be non-null.
	 */
	void fetchLocationByKeyAndType(String p_key, LocationType p_type, Object p_userData,
		LocationReceiver p_locationReceiver, TwcAccessLayer p_dal, Handler handler)
	{
		synchronized (this) {
			TwcLocations.TwcLocation theLocation = getSavedLocationWithKey(p_key, p_type);

			if (theLocation != null) {
				if (p_locationReceiver != null) {
					LocationReceiver.LocationReceiverData locationReceiverData =
						new LocationReceiver.LocationReceiverData(p_locationReceiver, new TwcLocations(theLocation),
							p_userData);

					handler.sendMessage(handler
						.obtainMessage(TwcAccessLayer.LOCATION_COMPLETION, locationReceiverData));
				}
			} else {
				String url = TwcDataServer.buildUrl("loc/", "", p_key, p_type);
				LocationConnection.LocationConnectionData locationConnectionData =
					new LocationConnection.LocationConnectionData(p_locationReceiver, url, p_userData,
						p_dal);

				handler.sendMessage(handler
					.obtainMessage(TwcAccessLayer.LOCATION_CONNECTION, locationConnectionData));
			}
		}
	}

	/**
	 * Always goes to the network. Coordinates are formatted with Java's default double-to-string
	 * form, for example "lat=33.9&lng=-84.4&".
	 */
	void fetchLocationByLatLong(double p_lat, double p_lng, Object p_userData,
		LocationReceiver p_locReceiver, TwcAccessLayer p_dal, Handler handler)
	{
		synchronized (this) {
			String url	= TwcDataServer.buildUrl("loc/", "lat=" + p_lat + "&" + "lng=" + p_lng + "&", "get");
			LocationConnection.LocationConnectionData locData = new LocationConnection.LocationConnectionData(
				p_locReceiver, url, p_userData, p_dal);
			handler.sendMessage(handler.obtainMessage(
				TwcAccessLayer.LOCATION_CONNECTION, locData));
		}
	}

	/**
	 * Matches the text "false" that insertLocation stores through Boolean.toString.
	 */
	List<TwcLocations.TwcLocation> getAllAppLocations()
	{
		synchronized (this) {
			return getAllLocationsWhere("fromWidget" + "='false'");
		}
	}

	List<TwcLocations.TwcLocation> getAllLocations()
	{
		synchronized (this) {
			return getAllLocationsWhere("");
		}
	}

	List<TwcLocations.TwcLocation> getAllWidgetLocations()
	{
		synchronized (this) {
			return getAllLocationsWhere("fromWidget" + "='true'");
		}
	}

	/**
	 * Falls back to the last row of the whole list, widget rows included, when no id is stored or
	 * its row no longer exists. Returns null only when the table is empty.
	 */
	TwcLocations.TwcLocation getCurrentLocation()
	{
		TwcLocations.TwcLocation location = null;

		synchronized (this) {
			long currentId = queryWeatherDataId("currentLocation");
			if (currentId != -1l) {
				location = findLocation(currentId);
			}
			List<TwcLocations.TwcLocation> locations = getAllLocations();
			if ((location == null) && (!locations.isEmpty()))
				location = locations.get(locations.size() - 1);
		}
		return location;
	}

	/**
	 * Null when no id is stored or the stored id no longer matches a row.
	 */
	TwcLocations.TwcLocation getFollowMeLocation()
	{
		TwcLocations.TwcLocation followMeLocation = null;

		synchronized (this) {
			long id = queryWeatherDataId("followMeLocation");

			if ((id != -1l)) {
				followMeLocation = findLocation(id);
			}
		}
		return followMeLocation;
	}

	/**
	 * Null when no id is stored or the stored id no longer matches a row.
	 */
	TwcLocations.TwcLocation getHomeLocation()
	{
		TwcLocations.TwcLocation homeLocation = null;

		synchronized (this) {
			long id = queryWeatherDataId("homeLocation");

			if ((id != -1l)) {
				homeLocation = findLocation(id);
			}
		}
		return homeLocation;
	}

	TwcLocations.TwcLocation getLocationFromList(String p_key, LocationType p_type, TwcAccessLayer dal)
	{
		synchronized (this) {
			return getSavedLocationWithKey(p_key, p_type);
		}
	}

	/**
	 * sqlEscapeString wraps the key in quotes and doubles any inner quotes, so O'Hare becomes
	 * 'O''Hare'. Unlike the other entry points, this method takes no lock itself.
	 */
	TwcLocations.TwcLocation getSavedLocationWithKey(String p_key, LocationType p_type)
	{
		p_key = DatabaseUtils.sqlEscapeString(p_key);

		String queryString = "(" + "key" + "=" + p_key + ")" + " AND "
			+ "(" + "type" + "=" + p_type.getValue() + ")";

		return findLocation(queryString);	}

	/**
	 * Exact nickname match; if several rows share the nickname, findLocation returns the first.
	 */
	TwcLocations.TwcLocation getSavedLocationWithNickname(String p_nickname)
	{		p_nickname = DatabaseUtils.sqlEscapeString(p_nickname);

		String where =  "nickname" + "=" + p_nickname;

		return findLocation(where);
	}

	/**
	 * A new row is inserted with fromFollowMe true, if dal.saveLocations() allows it. An already
	 * saved row instead has fromFollowMe set to false. This does not store the follow-me id, which
	 * setFollowMeLocation does. A broadcast is sent even when nothing was written.
	 */
	TwcLocations.TwcLocation saveFollowMeLocation(TwcLocations.TwcLocation p_loc, TwcAccessLayer dal)
	{
		synchronized (this) {
			ChangeFlags flagHolder = new ChangeFlags();

			TwcLocations.TwcLocation theLocation = getSavedLocationWithKey(p_loc.getKey(), p_loc.getType());
			if (theLocation == null) {
				if (dal.saveLocations())
					insertLocation(p_loc, dal.fromWidget(), true, flagHolder);
			} else {
				updateLocation(theLocation, "fromFollowMe", "false");
				flagHolder.changedList = true;
			}
			p_loc = getSavedLocationWithKey(p_loc.getKey(), p_loc.getType());
			Log.d("WeatherController", "broadcasting");
			broadcastListChange(flagHolder);
			return p_loc;
		}
	}

	TwcLocations.TwcLocation saveLocation(TwcLocations.TwcLocation p_loc, TwcAccessLayer dal)
	{
		synchronized (this) {
			ChangeFlags flagHolder = new ChangeFlags();
			p_loc = saveTwcLocationWithoutBroadcast(p_loc, dal, flagHolder);
			Log.d("WeatherController", "broadcasting");
			broadcastListChange(flagHolder);
			return p_loc;
		}
	}

	/**
	 * Announces a list change without taking the instance lock here; the thread reads the list
	 * when it runs.
	 */
	public void sendLocationBroadcast()
	{
		ChangeFlags flagHolder = new ChangeFlags();
		flagHolder.changedList = true;

		Thread t = new BroadcastListChangeThread(flagHolder);
		t.start();
	}

	/**
	 * Runs asynchronously; the outcome arrives on the handler as a CURRENT_LOCATION message
	 * carrying the flags, with no search string given.
	 */
	void setCurrentLocation(TwcLocations.TwcLocation p_loc, TwcAccessLayer dal, Handler handler)
	{
		Thread t = new setCurrentLocationThread(p_loc, dal, null, handler, this);
		t.start();
	}

	/**
	 * The string becomes the saved row's nickname unless it is a five-digit code.
	 */
	public void setCurrentLocation(TwcLocations.TwcLocation p_loc, TwcAccessLayer dal, String string, Handler handler)
	{
		Thread t = new setCurrentLocationThread(p_loc, dal, string, handler, this);
		t.start();
	}

	/**
	 * p_loc must be non-null, because updateLocation reads its id. Renaming the current location
	 * also sets changedCurrent, so that listeners refresh the current entry as well as the list.
	 */
	TwcLocations.TwcLocation setDisplayStringForLocation(TwcLocations.TwcLocation p_loc, String p_dispString)
	{
		boolean isCurrentLocation = false;

		synchronized (this) {
			TwcLocations.TwcLocation currentLocation = getCurrentLocation();

			if ((p_loc != null) && (p_loc.equals(currentLocation)))
				isCurrentLocation = true;

			ChangeFlags flagHolder = new ChangeFlags();

			updateLocation(p_loc, "nickname", p_dispString);
			if (isCurrentLocation)
				flagHolder.changedCurrent = true;
			flagHolder.changedList = true;
			broadcastListChange(flagHolder);

			return getSavedLocationWithKey(p_loc.getKey(), p_loc.getType());
		}
	}

	/**
	 * Stores the id only and sends no broadcast; returns false when p_location already equals the
	 * follow-me location.
	 */
	boolean setFollowMeLocation(TwcLocations.TwcLocation p_location, TwcAccessLayer p_dal)
	{
		synchronized (this) {
			TwcLocations.TwcLocation followMeLocation = getFollowMeLocation();

			if ((followMeLocation != null) && (followMeLocation.equals(p_location)))
				return false;
			updateWeatherData("followMeLocation", p_location.getId());
			return true;
		}
	}

	/**
	 * Rewrites the whole table so that the new home becomes the first row: [A, B, C] with home C
	 * becomes [C, A, B]. Reinsertion gives rows new ids, so the current and home ids are found
	 * again by nickname, and the follow-me id is taken from its reinserted row. If the follow-me
	 * location is the new home, that row becomes a plain app row and the follow-me slot is
	 * cleared. Returns false without changes when p_location is already home.
	 */
	boolean setHomeLocation(TwcLocations.TwcLocation p_location, TwcAccessLayer p_dal)
	{
		synchronized (this) {
			TwcLocations.TwcLocation homeLocation = getHomeLocation();
			TwcLocations.TwcLocation tmpFollowMe = getFollowMeLocation();
			ChangeFlags flagHolder = new ChangeFlags();
			long followMeID = -1l;

			if ((homeLocation != null) && (homeLocation.equals(p_location)))
				return false;
			String newHomeNickname = p_location.getNickname();

			// Rebuild the list with the new home location first
			List<TwcLocations.TwcLocation> tmpList = new LinkedList<TwcLocations.TwcLocation>();
			tmpList.add(p_location);
			List<TwcLocations.TwcLocation> locList = getAllLocations();

			for (int i = 0; i < locList.size(); i++) {
				TwcLocations.TwcLocation tmpLoc = locList.get(i);
				if (!tmpLoc.equals(p_location))
					tmpList.add(tmpLoc);
			}
			TwcLocations.TwcLocation currentLocation = getCurrentLocation();
			// The nickname is captured before the delete because the current id will not survive
			// the rebuild.
			String currentNickname = currentLocation != null ? getCurrentLocation().getNickname() : null;

			deleteLocationList();

			for (int i = 0; i < tmpList.size(); i++) {
				TwcLocations.TwcLocation saveMe = tmpList.get(i);
				TwcLocations.TwcLocation newLocation = insertLocation(saveMe, saveMe.getFromWidget(),
					saveMe.equals(tmpFollowMe), flagHolder);
				if (saveMe.equals(tmpFollowMe))
					followMeID = newLocation.getId();
			}
			// -1 because the whole list changed, not one item.
			flagHolder.changedItem = -1;

			flagHolder.changedList = true;
			if (currentNickname != null) {
				TwcLocations.TwcLocation tmpLocation = getSavedLocationWithNickname(currentNickname);
				// The current id is rewritten only when the row found by nickname differs from the
				// old current location by equals.
				if (!currentLocation.equals(tmpLocation)) {
					updateWeatherData("currentLocation", tmpLocation.getId());
					flagHolder.changedCurrent = true;
				}
			}
			TwcLocations.TwcLocation newHomeLocation = getSavedLocationWithNickname(newHomeNickname);
			long newHomeID = newHomeLocation.getId();

			updateWeatherData("homeLocation", newHomeID);
			flagHolder.changedHome = true;

			if (followMeID == newHomeID) {
				updateLocation(newHomeLocation, "fromWidget", Boolean.toString(false));
				updateLocation(newHomeLocation, "fromFollowMe", Boolean.toString(false));
				updateWeatherData("followMeLocation", -1l);
			} else {
				updateWeatherData("followMeLocation", followMeID);
			}
			broadcastListChange(flagHolder);
			return true;
		}
	}

	boolean setLocationList(List<TwcLocations.TwcLocation> p_LocationList)
	{
		synchronized (this) {
		}
		return false;
	}

	/**
	 * Accumulates what an operation changed; changedItem stays -1 unless insertLocation records
	 * the index of a new row.
	 */
	static class ChangeFlags
	{
		boolean changedCurrent = false;
		boolean changedList = false;
		int changedItem = -1;
		boolean changedHome = false;
	}

	/**
	 * The list, home and current locations are read when the thread runs, not when the flags were
	 * set, so the broadcast shows the state at sending time. Threads read and send one at a time,
	 * so a list read earlier is never sent after one read later.
	 */
	private static class BroadcastListChangeThread
		extends Thread
	{
		private LocationList.ChangeFlags flags;

		BroadcastListChangeThread(LocationList.ChangeFlags flagHolder)
		{
			this.flags = flagHolder;
		}

		public void run()
		{
			synchronized (LocationList.INSTANCE) {
				broadcast();
			}
		}

		/**
		 * Sends nothing when no flag is set. The three boolean flags are always included, while
		 * each location extra is added only when its flag is true.
		 */
		private void broadcast()
		{
			if ((this.flags.changedList == true) || (this.flags.changedHome == true)
				|| (this.flags.changedCurrent == true))
			{
				Context appContext = Global.getContext();
				Intent intent = new Intent();

				intent.setAction("com.weather.Weather.LOCATION_CHANGE_EVENT_ACTION");
				intent.putExtra("com.weather.Weather.LOCATION_LIST_CHANGE", this.flags.changedList);
				if (this.flags.changedList) {
					List<TwcLocations.TwcLocation> locs =
						LocationList.INSTANCE.getAllLocations();

					TwcLocations.TwcLocation[] a = new TwcLocations.TwcLocation[locs.size()];
					locs.toArray(a);
					intent.putExtra("com.weather.Weather.CURRENT_LOCATION_LIST_EXTRA", a);
				}
				intent.putExtra("com.weather.Weather.HOME_LOCATION_CHANGE", this.flags.changedHome);
				if (this.flags.changedHome) {
					intent.putExtra("com.weather.Weather.HOME_LOCATION_LIST_EXTRA",
						LocationList.INSTANCE.getHomeLocation());
				}
				intent.putExtra("com.weather.Weather.CURRENT_LOCATION_CHANGE",
					this.flags.changedCurrent);
				if (this.flags.changedCurrent) {
					TwcLocations.TwcLocation currentLocation = LocationList.INSTANCE.getCurrentLocation();
					intent.putExtra("com.weather.Weather.CURRENT_LOCATION_EXTRA", currentLocation);
				}
				intent.putExtra("com.weather.Weather.ITEM_CHANGE", this.flags.changedItem);
				appContext.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Runs the choice's own fetch under syncObject; results go to the receiver through the
	 * handler.
	 */
	private static class FetchLocationByChoiceThread
		extends Thread
	{
		private LocationChoice locationChoice;
		private Object userData;
		private LocationReceiver receiver;
		private TwcAccessLayer dal;
		private Handler handler;

		FetchLocationByChoiceThread(LocationChoice p_locationChoice, Object p_userData,
			LocationReceiver p_receiver, TwcAccessLayer p_dal, Handler p_handler)
		{
			this.userData = p_userData;
			this.receiver = p_receiver;
			this.dal = p_dal;
			this.locationChoice = p_locationChoice;
			this.handler = p_handler;
		}

		public void run()
		{
			synchronized (LocationList.syncObject) {
				this.locationChoice.fetch(this.userData, this.receiver, this.dal,
					this.handler);
			}
		}
	}

	/**
	 * If a saved location's nickname equals the search text, that location is returned as the only
	 * choice with no search. Otherwise FETCH_LOCATION is posted with the search data for the
	 * handler to act on.
	 */
	public static class FetchLocationThread
		extends Thread
	{
		private final LocationList.FetchLocationThread.FetchLocationData data;
		private final LocationList locationList;
		private final Handler handler;

		FetchLocationThread(String p_searchString, boolean p_useTypeAhead, int p_max,
			Object p_userData, LocationChoiceReceiver p_locationChoiceReceiver, TwcAccessLayer p_dal,
			LocationList p_LocationList, Handler p_handler)
		{
			this.data = new LocationList.FetchLocationThread.FetchLocationData(p_searchString, p_useTypeAhead, p_max, p_userData,
				p_locationChoiceReceiver, p_dal);

			this.locationList = p_LocationList;
			this.handler = p_handler;
		}

		public void run()
		{
			synchronized (LocationList.syncObject) {
				String testString = this.locationList.removeBadChars(this.data.searchString);
				// A search made only of the stripped characters is reported as an error, on the
				// handler's thread like every other reply.
				if (testString.length() == 0) {
					if (this.data.locationChoiceReceiver != null) {
						this.handler.post(new Runnable() {
							public void run() {
								data.locationChoiceReceiver.onError("Empty search string", ErrorId.DATA_NOT_FOUND,
									data.userData);
							}
						});
					}
				} else {
					// Looks up the raw search text, not the stripped test string.
					TwcLocations.TwcLocation preExisting = this.locationList.getSavedLocationWithNickname(this.data.searchString);
					if (preExisting != null) {
						if (this.data.locationChoiceReceiver != null) {
							List<LocationChoice> choices = new LinkedList<LocationChoice>();
							choices.add(new TwcLocationChoice(preExisting, this.data.userData));

							LocationChoiceReceiver.LocationChoiceReceiverData data =
								new LocationChoiceReceiver.LocationChoiceReceiverData(
								this.data.locationChoiceReceiver, choices, this.data.userData);

							Message msg = this.handler.obtainMessage(TwcAccessLayer.COMPLETE_LOCATION_CHOICE, data);
							this.handler.sendMessage(msg);
						}
					} else {
						Message msg = this.handler.obtainMessage(TwcAccessLayer.FETCH_LOCATION, this.data);
						this.handler.sendMessage(msg);
					}
				}
			}
		}

		/**
		 * Payload of the FETCH_LOCATION message; searchString is the only field that is neither
		 * public nor final.
		 */
		public static class FetchLocationData
		{
			public final boolean useTypeAhead;
			public final int max;
			public final Object userData;
			public final LocationChoiceReceiver locationChoiceReceiver;
			public final TwcAccessLayer dal;
			protected String searchString;

			FetchLocationData(String p_searchString, boolean p_useTypeAhead, int p_max, Object p_userData,
				LocationChoiceReceiver p_locationChoiceReceiver, TwcAccessLayer p_dal)
			{
				this.searchString = p_searchString;
				this.useTypeAhead = p_useTypeAhead;
				this.max = p_max;
				this.userData = p_userData;
				this.locationChoiceReceiver = p_locationChoiceReceiver;
				this.dal = p_dal;
			}
		}
	}

	/**
	 * Takes syncObject first and then the list instance, so it is serialized with the fetch
	 * threads as well as with all list changes.
	 */
	private static class setCurrentLocationThread
		extends Thread
	{
		private final TwcLocations.TwcLocation location;
		private final String searchString;
		private final TwcAccessLayer dal;
		private final LocationList locationList;
		private final Handler handler;

		setCurrentLocationThread(TwcLocations.TwcLocation p_loc, TwcAccessLayer p_dal, String p_s,
			Handler p_handler, LocationList p_LocationList)
		{
			this.location = p_loc;
			this.dal = p_dal;
			this.locationList = p_LocationList;
			this.handler = p_handler;
			this.searchString = p_s;
		}

		/**
		 * True only for exactly five characters that are all digits: "30339" is true and "3033" is
		 * false. Character.isDigit also accepts non-ASCII digits.
		 */
		private boolean isZipCode(String string)
		{
			if (string.length() == 5) {
				char[] chars = string.toCharArray();

				for (int x = 0; x < chars.length; x++) {
					if (!Character.isDigit(chars[x]))
						return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Does nothing when the location is already current. Otherwise it saves the location
		 * without a broadcast, stores the current id only for non-widget callers and only when the
		 * save produced a row, and applies the search text as the nickname unless it is a
		 * five-digit code. The flags go to the handler as a CURRENT_LOCATION message instead of
		 * being broadcast here.
		 */
		public void run()
		{
			synchronized (LocationList.syncObject) {
				synchronized (this.locationList) {
				LocationList.ChangeFlags flagHolder = new LocationList.ChangeFlags();

				TwcLocations.TwcLocation existingCurrent = this.dal.getCurrentLocation();
				if ((existingCurrent == null) || (!existingCurrent.equals(this.location))) {
					TwcLocations.TwcLocation savedLocation = this.locationList
						.saveTwcLocationWithoutBroadcast(this.location, this.dal, flagHolder);

					if (!this.dal.fromWidget() && (savedLocation != null)) {
						this.locationList.updateWeatherData("currentLocation",
							savedLocation.getId());
						flagHolder.changedCurrent = true;
					}
					if ((savedLocation != null) && (this.searchString != null) && (!isZipCode(this.searchString))) {
						this.locationList.updateLocation(savedLocation, "nickname",
							this.searchString);
						flagHolder.changedList = true;
					}
					Message msg = this.handler.obtainMessage(TwcAccessLayer.CURRENT_LOCATION, flagHolder);
					this.handler.sendMessage(msg);
				}
				}
			}
		}
	}
}
