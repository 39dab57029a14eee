/*
 * ContentProvider that stores saved locations and one WeatherData record in SQLite. onCreate opens
 * the database through DatabaseHelper, which creates both tables, seeds the WeatherData row with
 * -1 in each location column, and migrates version 1 databases in place. Each CRUD method matches
 * the URI to the location collection, a single location by numeric id, or the weatherdata table.
 * Any other URI goes to unsupportedUri, which throws IllegalArgumentException. Single-id calls add
 * an _id condition, which is ANDed with any selection the caller passes.
 */
package com.weather.dal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class LocationListProvider extends ContentProvider
{
    public static final String _ID = "_id";
    // DB field name strings:
    public static final String KEY = "key";
    public static final String NICKNAME = "nickname";
    public static final String TYPE    = "type";
    public static final String CURRENT_LOCATION = "currentLocation";
    public static final String HOME_LOCATION = "homeLocation";
    public static final String FOLLOWME_LOCATION = "followMeLocation";
    public static final String FROM_FOLLOWME = "fromFollowMe";
    public static final String FROM_WIDGET = "fromWidget";

    // database constants:
    private static final String DATABASE_NAME = "TwcLocationsDatabase";
    /**
     * Raising this needs a matching case in onUpgrade; otherwise the default case drops and
     * recreates both tables, losing stored rows.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String LOCATIONS_TABLE = "Locations";
    private static final String WEATHERDATA_TABLE = "WeatherData";

    // Locations-table creation string:
    private static final String CREATE_LOCATIONS =
        "CREATE TABLE " + LOCATIONS_TABLE + " (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "cID TEXT, " +
        "city TEXT, " +  
        "country TEXT, " + 
        "countryCode TEXT, " +
        "dma TEXT, " + 
        "elv INTEGER, " + 
        "forecastID TEXT, " +
        "idx INTEGER, " + 
        "key TEXT, " + 
        "lat REAL, " +  
        "lng REAL, " + 
        "name TEXT, " + 
        "nickname TEXT, " + 
        "obsID TEXT, " +
        "parentLoc TEXT, " +  
        "rgn4 TEXT, " +  
        "rgn9 TEXT, " +  
        "score REAL, " +     
        "state TEXT, " + 
        "type INTEGER, " +
        "tz REAL, " +
        "zip TEXT, " + 
        "zoneInfo TEXT, " +
        FROM_FOLLOWME + " TEXT, " +
        FROM_WIDGET + " TEXT)";


    // WeatherData-table creation string:
    private static final String CREATE_WEATHERDATA =
        "CREATE TABLE " + WEATHERDATA_TABLE + " (" +
        "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
        CURRENT_LOCATION + " INTEGER, " +
        FOLLOWME_LOCATION + " INTEGER, " +
        HOME_LOCATION + " INTEGER)";

    
    /**
     * The "/#" pattern only matches a numeric segment: locations/7 is LOCATION_ID, while
     * locations/abc matches nothing.
     */
    private static final UriMatcher uriMatcher;
    private static final int LOCATIONS = 1;
    private static final int LOCATION_ID = 2;
    private static final String LOCATIONS_PATH = "locations";
    private static final int WEATHER_DATA = 3;
    private static final String WEATHERDATA_PATH = "weatherdata";
    

    //---for Uri matching---
    static {
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
        uriMatcher.addURI( "com.weather.dal.LocationListProvider", LOCATIONS_PATH, LOCATIONS );
        uriMatcher.addURI( "com.weather.dal.LocationListProvider", LOCATIONS_PATH + "/#", LOCATION_ID );
        uriMatcher.addURI( "com.weather.dal.LocationListProvider", WEATHERDATA_PATH, WEATHER_DATA );
    }
    
    /**
     * Must equal the authority literal given to addURI above, or the URIs built below would not
     * match.
     */
    private static final String AUTHORITY = "com.weather.dal.LocationListProvider";
    public static final Uri CONTENT_URI_LOCATIONS =  Uri.parse( "content://" + AUTHORITY + "/" + LOCATIONS_PATH );
    public static final Uri CONTENT_URI_WEATHERDATA =  Uri.parse( "content://" + AUTHORITY + "/" + WEATHERDATA_PATH );



    /**
     * Opened once in onCreate; every other method uses it without a null check.
     */
    private SQLiteDatabase db = null;
    

    //---called when Activity has created LocationListProvider---
    public boolean onCreate()
    {
        // Returns true only when a writable database was obtained.
        if ( db == null ) {
            DatabaseHelper dbHelper = new DatabaseHelper( getContext() );
            db = dbHelper.getWritableDatabase();
        }

        boolean bRet = false;
        if ( db != null ) {
            bRet = true;
        }
        return bRet;
    }


    /**
     * Never returns normally, so the statements after its calls are only reached for matched URIs.
     */
    private void unsupportedUri( String uri, String routine )
    {
        String err = "LocationListProvider (" + routine + ") unsupported URI: " + uri;
        Log.e( "DAL", err );
        throw new IllegalArgumentException( err );
    }


    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper( Context context )
        {
            super( context, DATABASE_NAME, null, DATABASE_VERSION );
        }
    
        /**
         * Brings a version 1 database up to version 2 and keeps its rows. The new columns have no
         * default, so the UPDATE statements fill existing rows with 'false' and -1.
         */
        private void upgradeToVersion2( SQLiteDatabase db )
        {
            // add "fromFollowMe" to the locations table:
            db.execSQL( "ALTER TABLE " + LOCATIONS_TABLE + " ADD COLUMN " +  FROM_FOLLOWME + " TEXT;" );
            
            // add "followMeLocation" to the WeatherData table:
            db.execSQL( "ALTER TABLE " + WEATHERDATA_TABLE + " ADD COLUMN " +  FOLLOWME_LOCATION + " INTEGER;" );
            
            // set initial values of false into locations fromFollowMe column and -1 into the added weatherdata column:
            db.execSQL( "UPDATE " + LOCATIONS_TABLE + " SET " + FROM_FOLLOWME + " = 'false';" );
            db.execSQL( "UPDATE " + WEATHERDATA_TABLE + " SET " + FOLLOWME_LOCATION + " = -1;" );
        }
        
        
        //---called when no database exists when we access it---
        @Override
        public void onCreate( SQLiteDatabase db )
        {
            // Both tables are created before the single WeatherData row is inserted.
            db.execSQL( CREATE_LOCATIONS );
            db.execSQL( CREATE_WEATHERDATA );

            //---insert empty data into the WeatherData table---
            ContentValues temp = new ContentValues();
            temp.put( CURRENT_LOCATION, -1 );
            temp.put( HOME_LOCATION, -1 );
            temp.put( FOLLOWME_LOCATION, -1 );
            // The row has values, so the null-column argument has no effect here.
            db.insert( WEATHERDATA_TABLE, CURRENT_LOCATION, temp );
        }
        
    
        @Override
        public void onOpen(SQLiteDatabase db)
        {
        }
        

        /**
         * Only oldVersion is examined: 1 migrates in place, and any other value drops both tables
         * and rebuilds them through onCreate, including the seeded WeatherData row.
         */
        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
            switch ( oldVersion ){
            case 1:
              upgradeToVersion2( db );
              break;

            default:
              //---destroy or drop old versions of existing tables---
              db.execSQL( "DROP TABLE IF EXISTS " + LOCATIONS_TABLE );
              db.execSQL( "DROP TABLE IF EXISTS " + WEATHERDATA_TABLE );
    
              //---create new version tables---
              onCreate( db );
              break;
            }
        }
    }
    

    
    private void logDb( String tableName )
    {

        Cursor c = db.query( tableName, null, null, null, null, null, null );
        while ( c.moveToNext() ) {
            String[] colNames = c.getColumnNames();
            String out = "";
            for ( String colName : colNames ) {
                out += colName + ":" + c.getString( c.getColumnIndex( colName ) ) + " ";
            }
        }
    }
    

    //---called when a record is deleted from a table---
    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
        int count = 0;
        // With a null selection, LOCATIONS and WEATHER_DATA delete every row in their table; the
        // count of deleted rows is returned.
        switch ( uriMatcher.match( uri ) ) {
        case LOCATIONS:
            //---delete all records in the Locations table---
            count = db.delete( LOCATIONS_TABLE, selection, selectionArgs );
            break;
        case LOCATION_ID:
            //---delete a particular record in the Locations table---
            String id = uri.getPathSegments().get( 1 );
            count = db.delete( LOCATIONS_TABLE, _ID + " = " + id
                    + (!TextUtils.isEmpty(selection) ? " AND (" + 
                    selection + ')' : ""), selectionArgs);
            break;
        case WEATHER_DATA:
            //---delete all records in the WeatherData table---
            count = db.delete( WEATHERDATA_TABLE, selection, selectionArgs );
            break;
        default:
            unsupportedUri( uri.toString(), "delete" );
        }
             
        return count;
    }


    //---gets the type of records to be returned, either a
    // a single row or multiple rows---
    @Override
    public String getType(Uri uri)
    {
        // The collection gets a dir type; a single location and the one weatherdata record get
        // item types.
        switch (uriMatcher.match(uri)){
            // get all Locations records
            case LOCATIONS:
                return "vnd.android.cursor.dir/vnd.weather.dal.locations";
            // get a particular Location record
            case LOCATION_ID:
                return "vnd.android.cursor.item/vnd.weather.dal.locations";
            // get the WeatherData record
            case WEATHER_DATA:
                return "vnd.android.cursor.item/vnd.weather.dal.weatherdata";
            default:
                unsupportedUri( uri.toString(), "getType" );
                return null;
        }
    }
    
    
    //---called when a record is added to a table---
    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
        // On success, returns the table URI with the new row id appended, e.g. .../locations/12.
        // When db.insert reports failure with a negative id, null is returned.
        long id = 0;
        
        switch ( uriMatcher.match(uri) ) {
        case LOCATIONS:
            //---insert a Locations record---
            id = db.insert( LOCATIONS_TABLE, "", values);
            if ( id >= 0 ) {
                return ContentUris.withAppendedId( CONTENT_URI_LOCATIONS, id );
            }
            break;
        case WEATHER_DATA:
            //---insert the WeatherData record---
            id = db.insert( WEATHERDATA_TABLE, "", values );
            if ( id >= 0 ) {
                return ContentUris.withAppendedId( CONTENT_URI_WEATHERDATA, id );
            }
            break;
        default:
            unsupportedUri( uri.toString(), "insert" );
        }
        return null;
    }


    //---called when a record is queried from a table---
    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // For LOCATION_ID the _id condition is added to the WHERE clause, and the query builder
        // ANDs it with any caller selection.
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        
        switch ( uriMatcher.match(uri) ){
            // get all Locations records
            case LOCATIONS:
                sqlBuilder.setTables( LOCATIONS_TABLE );
                break;
            // get a particular Location record
            case LOCATION_ID:
                sqlBuilder.appendWhere( _ID + " = " + uri.getPathSegments().get(1) );
                sqlBuilder.setTables( LOCATIONS_TABLE );
                break;
            // get the WeatherData record
            case WEATHER_DATA:
                sqlBuilder.setTables( WEATHERDATA_TABLE );
                break;
            default:
                // unsupportedUri throws, so the query below never runs for an unmatched URI.
                unsupportedUri( uri.toString(), "query" );
                break;
        }
        Cursor c = sqlBuilder.query( db,  projection,  selection,
                selectionArgs, null, null, sortOrder );
             
        return c;
    }


    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int count = 0;
        
        // Follows the same URI rules as delete; the number of changed rows is returned.
        switch ( uriMatcher.match( uri ) ) {
            case LOCATIONS:
                count = db.update( LOCATIONS_TABLE, values, selection, selectionArgs );
                break;
            case LOCATION_ID:
                // The id is taken from path segment 1 and ANDed with the caller's selection when
                // one is given.
                count = db.update(LOCATIONS_TABLE, values, _ID + " = " + uri.getPathSegments().get(1) +
                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case WEATHER_DATA:
                count = db.update(WEATHERDATA_TABLE, values, selection,selectionArgs);
                break;
            default:
                unsupportedUri( uri.toString(), "update" );
        }                  
        return count;
    }
}
