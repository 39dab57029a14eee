package com.weather.Weather.maps;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the weather data content provider: its URI and column names.
 */
final public class twcWeatherData {

	/**
	 * Columns from the WxData table
	 */
	final public static class WxData implements BaseColumns {
		
		/**
		 * Inserts and queries must use exactly this URI string.
		 */
		public final static Uri CONTENT_URI = Uri.parse("content://com.weather.Weather.maps..twcWeatherData/wxdata");
				
		/**
		 * By default, the most recently modified rows come first.
		 */
		public final static String DEFAULT_SORT_ORDER = "modified DESC";
		
		/**
		* LOCATION is the location string for which this weather is
		* relevant
		*/
		public final static String LOCATION = "location";
	
		/**
		* WXDATA holds the weather data for the location
		*/
		public final static String WXDATA = "xmldata";
		
		/**
		* SERIALDATA holds a serialized Java object
		*/
		public final static String SERIALDATA = "serialdata";
	
		/**
		* The timestamp for when the record was created
		 */
		      public final static String CREATED_DATE = "created";
	
		/**
		* The timestamp for when the record was modified
		 */
		      public final static String MODIFIED_DATE = "modified";
	}
}
