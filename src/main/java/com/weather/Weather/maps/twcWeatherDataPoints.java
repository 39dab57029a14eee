package com.weather.Weather.maps;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the per-tile data point provider: its URI and column names.
 */
final public class twcWeatherDataPoints {

	/**
	 * Columns from the ptdata table
	 */
	final public static class PtData implements BaseColumns {
		
		public final static Uri CONTENT_URI = Uri.parse("content://com.weather.Weather.maps.twcWeatherDataPoints/ptdata");
				
		/**
		 * By default, the most recently modified rows come first.
		 */
		public final static String DEFAULT_SORT_ORDER = "modified DESC";
		
		/**
		* TILE_ID identifies the tile the data points belong to
		*/
		public final static String TILE_ID = "tileid";
	
		/**
		* XMLDATA holds the data points of the tile
		*/
		public final static String XMLDATA = "xmldata";
		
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
