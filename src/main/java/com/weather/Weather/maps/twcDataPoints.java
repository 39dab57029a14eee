/*
 * Fetches the data points of one category, such as cities or lakes, for one map tile and keeps
 * them as a list of twcDataPointLocation objects. UpdateLocation stores the tile code and maps the
 * category to a numeric code, which indexes arrLocTypes to get the query word, then calls Load to
 * start a request through DataPointsConnection. When the receiver gets the downloaded file path,
 * ProcessResponse parses it, fills the list and asks the handler to redraw. The None category
 * skips the request, empties the list and asks for a redraw at once. The index-based getters read
 * whichever list is current, and Load replaces that list on each new request.
 */
package com.weather.Weather.maps;

import android.content.Context;
import android.util.Log;

import com.weather.dal.net.Receiver;
import com.weather.requests.DataPointsConnection;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class twcDataPoints
{
	/**
	 * False from the start of a Load until its response has been processed; true at once for the
	 * None category.
	 */
	private boolean							bLoaded;
	private String[]						arrLocTypes;
	private int								mIntLocationType;
	private ArrayList<twcDataPointLocation>	mArrLocations;
	private PostHandler						mHandler;
	private String							mStrLocationType;
	private String							mStrTileId;
	private final static String TWC_DATA_POINT_XML_URL = "http://data.provider.example/search/googletile";
	
	private class DataPointsReceiver implements Receiver<String>
	{
		/**
		 * Captures the list that was current when the request started; a later Load replaces
		 * mArrLocations, so an older response compares unequal and is dropped.
		 */
		private final ArrayList<twcDataPointLocation> mList = mArrLocations;
		
		public DataPointsReceiver()
		{
			
		}
		
		public void onCompletion( String fileName, Object extra)
		{
			if (mList != mArrLocations)
				return;
			twcDataPoints.this.ProcessResponse(fileName);
			// Set after ProcessResponse returns, so the redraw that ProcessResponse requests runs
			// while IsLoaded still reports false.
			bLoaded = true;
		}

		/**
		 * A failed request leaves bLoaded false and the new list empty.
		 */
		public void onError(String error, Object extra)
		{
		}
	}
	
	public static abstract class PostHandler {
		abstract void run(String strInfo); 
		abstract void error(String strMsg);
		abstract void status(String strMsg);
	}
	
	public twcDataPoints( Context context)
	{
		// Indexed by the codes from ValidateLocationType: 1 gives "city" and 21 gives "lakes", and
		// slots no category uses, including 0, hold a single space.
		arrLocTypes = new String[] {" ","city"," "," ","zipcode","golf"," "," "," ","airport"," ","ski"," ","recreation"," "," ","intersection","school","shopping","outdoor","event","lakes"," "};
		bLoaded = false;
		mArrLocations = new ArrayList<twcDataPointLocation>();
	}

	public twcDataPoints( Context context, String strCode, DataPointType locType)
	{
		arrLocTypes = new String[] {" ","city"," "," ","zipcode","golf"," "," "," ","airport"," ","ski"," ","recreation"," "," ","intersection","school","shopping","outdoor","event","lakes"," "};
		bLoaded = false;
		mArrLocations = new ArrayList<twcDataPointLocation>();
		// Starts the first request immediately.
		UpdateLocation(strCode, locType);
	}
	
	private void Load() {
		// A new list object both clears results and invalidates receivers of earlier requests.
		mArrLocations = new ArrayList<twcDataPointLocation>();
		bLoaded = false;
		// what= carries the category word and where= the tile code; the result arrives as a file
		// path in DataPointsReceiver.onCompletion.
		DataPointsConnection.request(TWC_DATA_POINT_XML_URL + "?what=" + mStrLocationType + "&where=" + mStrTileId + "&unit=s&callback=d&wx_icon&tmp", new DataPointsReceiver(), null);
	}
	
	private void ProcessResponse(String path) {
		byte[] buffer = null;
		try {
			File fl = new File(path);
			FileInputStream fis = new FileInputStream(fl);
			try {
				// Loads the whole file into one byte array sized to the file's length.
				buffer = new byte[(int) fl.length()];
				fis.read(buffer);
			} finally {
				fis.close();
			}
			// Decoded with the platform default charset.
			String strJSON = new String(buffer);
			// Keeps only the text from the first '[' through the first ']'; if there is no '[' the
			// substring throws, and the catch below handles it.
			int a = strJSON.indexOf("[");
			int b = strJSON.indexOf("]") + 1;
			strJSON = strJSON.substring(a,b);
			JSONArray json_arr = new JSONArray(strJSON);
			for(int x=0;x<json_arr.length();x++) {
				JSONObject json_locx = json_arr.getJSONObject(x);
				twcDataPointLocation twcLoc = new twcDataPointLocation(mIntLocationType);
				if(twcLoc != null) {
					twcLoc.Load(json_locx, mIntLocationType);
					mArrLocations.add(twcLoc);
				}
			}
		} catch (Exception e) {
			if (null != buffer)
			Log.v("JSON Exception using " + buffer.toString(),e.toString());
		}
		if(mHandler != null)
		{
			mHandler.run("redraw");
		}
	}
	
	/**
	 * Maps each category to its index in arrLocTypes; None and null give 0.
	 */
	private int ValidateLocationType( DataPointType locType) {
		int value = 0;

		if ( locType == DataPointType.City )
			value = 1;
		if ( locType == DataPointType.ZipCode )
			value = 4;
		if ( locType == DataPointType.Golf )
			value = 5;
		if ( locType == DataPointType.Airport )
			value = 9;
		if ( locType == DataPointType.Ski )
			value = 11;
		if ( locType == DataPointType.Recreation )
			value = 13;
		if ( locType == DataPointType.Intersection )
			value = 16;
		if ( locType == DataPointType.School )
			value = 17;
		if ( locType == DataPointType.Shopping )
			value = 18;
		if ( locType == DataPointType.Outdoor )
			value = 19;
		if ( locType == DataPointType.Event )
			value = 20;
		if ( locType == DataPointType.Lakes )
			value = 21;
		
		return value;
	}
	
	
	/**
	 * Returns true if data loaded
	 */
	public boolean IsLoaded() {
		return bLoaded;
	}
	
	/**
	 * Updates the location. 
	 */
	public void UpdateLocation( String strCode, DataPointType locType) {
		mStrTileId = strCode;
		mIntLocationType = ValidateLocationType( locType);
		// Codes are never negative, so the else-if branch handles exactly 0, the None case, which
		// reports loaded without any request.
		if(mIntLocationType > 0) {
			mStrLocationType = arrLocTypes[mIntLocationType];
			Load();
		}
		else if( mIntLocationType == 0)
		{
			mStrLocationType = arrLocTypes[mIntLocationType];
			mArrLocations = new ArrayList<twcDataPointLocation>();
			bLoaded = true;
			if( null != mHandler)
			{
				mHandler.run("redraw");
			}
		}
	}
	
	public twcDataPointLocation getDataPoint( int intIndex) {
		// An index at or past the end gives null here; the other per-index getters return 0, an
		// empty string or false in that case.
		if ( intIndex >= mArrLocations.size()) return null;
		
		return mArrLocations.get(intIndex);
	}
	
	public int getDataPointCount() {
		return mArrLocations.size();
	}
	
	public double getLatitude( int intIndex) {
		if ( intIndex >= mArrLocations.size()) return 0;
		
		return mArrLocations.get(intIndex).getLatitude();
	}
	
	public String getLocationName( int intIndex) {
		if ( intIndex >= mArrLocations.size()) return "";
		
		return mArrLocations.get(intIndex).getLocationName();
	}
	
	public double getLongitude( int intIndex) {
		if ( intIndex >= mArrLocations.size()) return 0;
		
		return mArrLocations.get(intIndex).getLongitude();
	}
	
	public DataPointType getSearchIdentifier() {
		// Inverse of ValidateLocationType; any other code falls through to None.
		switch( mIntLocationType) {
			case 0: // Blank 
				return DataPointType.None;
			case 1: // City 
				return DataPointType.City;
			case 4: // ZipCode 
				return DataPointType.ZipCode;
			case 5: // Golf 
				return DataPointType.Golf;
			case 9: // Airport 
				return DataPointType.Airport;
			case 11: // Ski 
				return DataPointType.Ski;
			case 13: // Recreation 
				return DataPointType.Recreation;
			case 16: // Intersection 
				return DataPointType.Intersection;
			case 17: // School 
				return DataPointType.School;
			case 18: // Shopping 
				return DataPointType.Shopping;
			case 19: // Outdoor 
				return DataPointType.Outdoor;
			case 20: // Event 
				return DataPointType.Event;
			case 21: // Lakes 
				return DataPointType.Lakes;
		}
		
		return DataPointType.None;
	}
	
	public String getSearchType() {
		return mStrLocationType;
	}
	
	public String getTileIdentifier() {
		return mStrTileId;
	}
	
	public int getType() {
		return mIntLocationType;
	}
	
	public boolean isSevere( int intIndex) {
		if ( intIndex >= mArrLocations.size()) return false;
		
		return mArrLocations.get(intIndex).isSevere();
	}
	
	public void setHandler(PostHandler handler) {
		this.mHandler = handler;
	}
}
