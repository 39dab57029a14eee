package com.weather.Weather.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.weather.Weather.R;
import com.weather.Weather.activity.AdProperties;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.net.UnCachedConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * The encapsulation of the Ads configuration.
 * This can be streamed into a byte array (toByteArray()) to load in the dynamic config provider,
 * and is read back from the byte array returned by the provider.
 */
public class DynamicConfig implements Serializable{

	
	/**
	 * generated id
	 */
	private static final long serialVersionUID = -6989654858792665725L;
	
	//necessary to read/write app data
	private static final String PREF_NAME = "twcAdPrefs";
	private static final String PREF_ADTESTMODE = "adTest";

	//log tag
	private static final String TAG = "DynamicConfig";

	//max age of a dynamic config: one day
	private static final long MAX_DC_AGE = 86400000L;
	
	// Test Mode
	public static final int PROD = 0;
	public static final int TEST = 1;
	
	//static 'static' var for singleton-esque behavior
	private static DynamicConfig INSTANCE;
	
	//static config info
	private static PackageInfo _packageInfo = null;
	
	//static apptype info
	private static String _uniqueId = null;
	private static String _previousPage = null;
	// the page the last page view came from, which its Hadoop copy reports too
	private static String _pageViewFrom = null;
	private static int _testMode = PROD;
	private static String installType = null;
	
	/**
	 * Each metrics array is indexed by PROD (0) or TEST (1) and must keep length 2.
	 */
	public String[] metricsUrl = new String[2];
	public String[] metricsUrlInstall = new String[2];
	public String[] metricsUrlInstallType = new String[2];
	public String[] metricsUrlStartup = new String[2];
	public String[] metricsUrlCrash = new String[2];
	public String[] metricsExcludes = new String[2];
	public String[] metricsUrlVideoStart = new String[2];
	public String[] metricsUrlVideoEnd = new String[2];
	public String[] metricsUrlVideoMid = new String[2];
	public String[] metricsUrlDist = new String[2];
	public String[] metricsUrlWeatherReady = new String[2];
	
	
	/**
	 * the server map is used to determine the serverID from the current locale, it is the "id" attribute
	 * @key = language_country code (or "default")
	 * @value = serverID
	 */
	private HashMap<String,String> _serverMap;
	
	/**
	 * the szSectionMap holds the ad sections
	 * @key = the page name
	 * @value = the 'section' object with the appropriate data...
	 */
	private HashMap<String,Section> _szSectionMap;
	
	// Ads config info
	private long _lastModifiedTime;
	private String _title;
	private String _name;
	private String _version;

	//dspkey for dataspore configuration
	private String _ds2Key;
	
	// Server configuration by locale
	private HashMap<String, AdServer> _adServers;
	
	// referral params from install
	private String _referrer;

	/**
	 * is test ad mode.
	 * @param c
	 * @return TEST for test ads, PROD for prod
	 */
	private static int getAdTestMode(Context c) {
		// The Context is not read; the mode comes from the static field set by the constructor,
		// setTestMode or toggleTestMode.
		return _testMode;
	}

	/**
	 * instantiate the dynamic config object
	 * 
	 * @param c
	 */
	public DynamicConfig(Context c) {
		metricsUrlCrash = new String[2];
		metricsExcludes = new String[2];
		metricsUrlVideoStart = new String[2];
		metricsUrlVideoEnd = new String[2];
		metricsUrlVideoMid = new String[2];
		metricsUrlDist = new String[2];
		metricsUrlWeatherReady = new String[2];
		_serverMap = new HashMap<String,String>();		
		_szSectionMap = new HashMap<String,Section>();
		_adServers=new HashMap<String, AdServer>();
		_referrer = ReferrerReceiver.retrieveReferralParams(c);
		//read the test ad mode configuration from shared prefs
		SharedPreferences sPrefs = c.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		// Every construction resets the process-wide test mode from the stored preference. A mode
		// set in memory but not yet written by ToggleTestModeThread can be overwritten here.
		if(!sPrefs.getBoolean(PREF_ADTESTMODE, false)){
			_testMode = PROD;
		}else{ 
			_testMode = TEST;
		}
	}
	

	/**
	 * add server to list
	 * @param s - ad server to add
	 */
	public void addAdServer(AdServer s) {
		// Servers are keyed by title; a later server with the same title replaces the earlier one.
		_adServers.put(s.title, s);
	}
	

	/**
	 * add server map entry
	 * @param k - language_country
	 * @param v - server id
	 */
	public void addServerMap(String k, String v) {
		// A repeated key replaces its earlier server id.
		_serverMap.put(k, v);
	}
	
	/**
	 * add a section to the section list
	 * @param name
	 * @param omnitureName
	 * @param contentType
	 * @param level1
	 * @param level2
	 * @param section
	 * @param sz
	 * @param tile
	 * @param pos
	 * @param type
	 * @param defAd
	 */
	public void addSzSectionMap(String name,String omnitureName, String contentType, String level1,
			String level2, String section, String sz, String tile, 
			String pos,String type,String defAd) {
		Section s=new Section(name,omnitureName,contentType,level1,level2,section,sz,tile,
								pos,type,defAd);
		// A repeated page name replaces its earlier section.
		_szSectionMap.put(name, s);
	}

	
	/**
	 * is the entire object stale (older than a day).
	 * @return
	 */
	public boolean isStale(){
		// More than 86,400,000 ms (one day) counts as stale; an age of exactly one day does not.
		if(System.currentTimeMillis() - _lastModifiedTime > MAX_DC_AGE){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * sets this object to be stale...
	 */
	public void setStale(){
		// Backdating by two days (172,800,000 ms, which fits in an int) makes isStale true at
		// once, forcing a reload on the next getDynamicConfig.
		_lastModifiedTime= System.currentTimeMillis()-(1000*60*60*24*2);
	}
	
	private String getDistUrl(Context c) {
		return metricsUrlDist[getAdTestMode(c)];
	}

	public String getVideoEndUrl(Context c) {
		return metricsUrlVideoEnd[getAdTestMode(c)];
	}

	public String getVideoMidUrl(Context c) {
		return metricsUrlVideoMid[getAdTestMode(c)];
	}

	public String getVideoStartUrl(Context c) {
		return metricsUrlVideoStart[getAdTestMode(c)];
	}

	

	/**
	 * default, after batch read in the data.
	 */
	public void setLastModifiedTime(){
		_lastModifiedTime = System.currentTimeMillis();
	}

	

	/**
	 * get the server url string.
	 * 
	 * @param c - an activity
	 * @return - url appropriate to locale
	 */
	public String getMStrAdsUrl(Context c) {
		AdServer as = getServer(c);
		if (as == null) return null;
		return as.url[getAdTestMode(c)];
	}	
	
	/**
	 * get the hadoop url string.
	 * 
	 * @param c - an activity
	 * @return - hadoop Url appropriate to locale
	 */
	
	public String getHadoopUrl(Context c) {
		AdServer as = getServer(c);
		if (as == null) return null;
		return as.hadoopUrl[getAdTestMode(c)];
	}

	
	/**
	 * given the locale, get the server
	 * @param c - an activity
	 * @return - at which this locale's ads will be served
	 */
	private AdServer getServer(Context c) {
		//Fetch serverId from locale
		Locale locale = Locale.getDefault();
		String localeString = locale.toString();
		// Locale.toString gives keys like "en_US". Unknown locales fall back to the "default"
		// entry, and if that is missing too, no server is found and null is returned.
		String serverId = _serverMap.get(localeString);
		//if null it is not in the map, set it to default should we have a list and still not be in it
		serverId = serverId == null ? _serverMap.get("default") : serverId;
		
		AdServer as = _adServers.get(serverId);
		if (as == null) {
			return null;
		}
		return as;
	}

	/**
	 * gets the default creative url for the current page
	 * @param c - an act
	 * @return - default url
	 */
	public String getMStrDefaultCreativeUrl(Context c) {
		Section section;
		try{
			// Any failure, including a context that is not AdMethods or a page with no section,
			// falls back to the fixed URL below.
			section = getSection(((AdMethods) c).getAdProperties(false).getPageName());
			return section.defAd;
		}catch(Exception e){
			Log.d(TAG,"problem getting default ad url");
			return "http://adconfig.example/mobile/adconfig/android/WUWA_072409.jpg";
		}
	}	

	/**
	 * gets the section for the given page name
	 * @param pageName
	 * @return the section, or null
	 */
	public Section getSection(String pageName) {
		return _szSectionMap.get(pageName);
	}
	
	/**
	 * @return Returns the dspkey.
	 */
	public String getDS2Key(){
		return _ds2Key;
	}
	
	/**
	 * @param dspkey The ds pkey to set.
	 */
	public void setDS2Key(String dspkey){
		_ds2Key=dspkey;
	}
	
	/**
	 * sort dynamic config into byte array
	 * @return
	 */
	public byte[] toByteArray(){
		byte[] ba;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(baos);
			// Serializes the whole object graph, so Section and AdServer must be Serializable or
			// this returns null. Static fields such as the test mode, unique id and previous page
			// are not written.
			objOut.writeObject(this);
			ba = baos.toByteArray();
		} catch (IOException e){
			e.printStackTrace();
			return null;
		}
		return ba;
	}
	
	/**
	 * set the title of the ads
	 * @param s - set
	 */
	public void setTitle(String s){
		_title=s;
	}
	
	/**
	 * set the name of the ads...
	 * @param s - set
	 */
	public void setName(String s){
		_name=s;
	}
	
	/**
	 * set the version of the ads
	 * @param value - what to set the version to.
	 */
	public void setVersion(String value){
		_version = value;
	}
		
	/**
	 * gets the pagetitle of the last page
	 */
	public String getPreviousPage(){
		return _previousPage;
	}

	/**
	 * return dynamic config data from provider
	 * @param c
	 * @return
	 */
	private static DynamicConfig getDynamicConfigFromProvider(Context c) {
		byte[] ba=null;
		DynamicConfig dc = null;
		// read from provider
		Uri cacheUri = DynamicConfigProvider.CONTENT_URI_CACHE;
		Cursor cur = c.getContentResolver().query(cacheUri,
				DynamicConfigProvider.getColumns(), null, null, null);

		if (cur != null) {
			try {
				// Only the first column of the first row is read.
				if (cur.moveToFirst()) {
					ba = cur.getBlob(0);
				}
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
				cur.close();
				return null;
			}
		}
		
		// convert byte array to dynamic config
		if (ba == null)
			return dc;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(ba);
			ObjectInputStream objIn = new ObjectInputStream(bais);
			// The stored bytes must match this class's serialVersionUID, or reading fails and null
			// is returned.
			dc = (DynamicConfig) objIn.readObject();			
			objIn.close();
		} catch (Exception e) {
			e.printStackTrace(); // absorb this exception. the object will be
			// replaced during normal use.
			return null;
		}
	
		return dc;
	}
	
	/**
	 * return dynamic config from instance if not stale.
	 * @param c
	 * @return
	 */
	public static DynamicConfig getDynamicConfig(Context c){
		DynamicConfig dc;
		synchronized(DynamicConfig.class){
			// Reloads from the provider when there is no instance or it is more than a day old. If
			// the provider has no row or the bytes fail to load, INSTANCE becomes null and the
			// next call tries again.
			if (INSTANCE == null || INSTANCE.isStale()) {
				INSTANCE = getDynamicConfigFromProvider(c);
			}
			dc = INSTANCE;
		}
		return dc;
	}


	/**
	 * generates a random numeric string of at least 10 digits
	 * @return
	 */
	public static String getRandomString(){
		Random rando = new Random();
		StringBuilder randoStr = new StringBuilder(11);
		// nextInt(1<<30) gives 0 to 1,073,741,823, which is at most 10 digits, so the padding
		// makes the result exactly 10 characters. For example, 4821 becomes "4821" followed by six
		// random digits. A leading zero is possible.
		randoStr.append(rando.nextInt(1<<30));
		while(randoStr.length()<10){
			randoStr.append(rando.nextInt(10));
		}	
		return randoStr.toString();	
	}


	/*******************************************************************************
	 *                 APP Beacon stuff goes here
	 *******************************************************************************/

	/**
	 * throws the startup beacon, and the install, dist and install type
	 * beacons when the app version changed.
	 * @param c - an activity
	 * @return true if the app version changed
	 */
	
	public boolean throwEntryBeacon(Context c,TwcLocation loc, 
			CurrentConditionsData data, DailyForecast d, List<WeatherAlertsData> w,int ver) {

		boolean refresh = false;
		
		//check shared prefs to see if this upgrade, as well as unique id
		Activity activity=(Activity) c;
		// The same preference file also holds the EULA flag read by hasAgreedToEula.
		SharedPreferences sPrefs = activity.getSharedPreferences("twcprefs", 2);
	

		String prevVersion = sPrefs.getString("version", "Unknown");
		// No stored version means this is the first run.
		boolean firstRun = prevVersion.equals("Unknown");

		_uniqueId = sPrefs.getString("uniqueId", "Unknown");
		// "Unknown" is the sentinel for no stored id; the stored form has its hyphens removed.
		if(_uniqueId.equals("Unknown")){
			_uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
			SharedPreferences.Editor ed = sPrefs.edit();
			Log.i("RMID", _uniqueId.replaceAll("-", ""));
			ed.putString("uniqueId", _uniqueId.replaceAll("-", ""));
			ed.commit();		
		}
		// One random value is shared by every beacon thrown in this call.
		String random = DynamicConfig.getRandomString();
		// Package info is cached in a static field, so the version check below runs only on the
		// first call in a process. Later calls only throw the startup beacon, and refresh can be
		// true only on that first call.
		if(_packageInfo==null){
			PackageManager pm = activity.getPackageManager();
			try {	
				_packageInfo = pm.getPackageInfo("com.weather.Weather", 0);
			if(!prevVersion.equals(_packageInfo.versionName)){
				refresh = true;
				//install calls only on first run
				if(firstRun){
					throwBeacon(c,getInstallUrl(c),	loc, data, d, w, random,false);
					throwBeacon(c,getDistUrl(c),loc, data, d, w, random,false);
				}
				// The version is saved after the install and dist beacons. If either throws, the
				// catch below skips the save, so the next process treats the launch as a first run
				// again.
				SharedPreferences.Editor ed=sPrefs.edit();
				ed.putString("version",_packageInfo.versionName);
				ed.commit();
				setInstallType(firstRun?"download":"upgrade");
				throwBeacon(c,getInstallTypeUrl(c),
						loc, data, d, w, random,false);
			}		
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}
		throwBeacon(c,getStartupUrl(c),
				loc, data, d, w, random, false);
		
		
		
		return refresh;
	} 
	
	/**
	 * get the dfp page -view url - string has a number of placeholders that
	 * need to be replaced. remember to do random number.
	 */
	

	public  String getPageViewUrl(Context c){
		return metricsUrl[getAdTestMode(c)];
	
	}
	/**
	 * get the dfp install url - string has a number of placeholders that
	 * need to be replaced.
	 */
	

	public  String getInstallUrl(Context c){
		return metricsUrlInstall[getAdTestMode(c)];
		
	}

	/**
	 * gets install type (upgrade vs install)
	 */
	public String getInstallTypeUrl(Context c){
		return metricsUrlInstallType[getAdTestMode(c)];
	}
	
	/**
	 * gets startup url
	 */
	public String getStartupUrl(Context c){
		return metricsUrlStartup[getAdTestMode(c)];
	}	

	/**
	 * gets weather ready url
	 */
	public String getWeatherReadyUrl(Context c) {
		return metricsUrlWeatherReady[getAdTestMode(c)];
	}	

	/**
	 * gets crash url
	 */
	public String getCrashUrl(Context c){
		return metricsUrlCrash[getAdTestMode(c)];
	}

	/**
	 * returns the cached package info, set by throwEntryBeacon
	 * 
	 * @return the package info, or null
	 */
	public PackageInfo getPackageInfo(){
		return _packageInfo;
	}

	/**
	 * builds the javascript snippet that passes location and weather data to ad creatives
	 */
	static String getAdapterString(TwcLocation loc, CurrentConditionsData data, List<WeatherAlertsData> w){
		StringBuilder sb=new StringBuilder();
		sb.append("{ window.wx = {config : { loc : { gpr:\"").append(loc.getRgn9()).append("\", ");
		sb.append("country:\"").append(loc.getCountry()).append("\", ");
		sb.append("state:\"").append(loc.getState()).append("\", ");
		sb.append("dma:\"").append(loc.getDma()).append("\", ");
		sb.append("zip:\"").append(loc.getZip()).append("\", ");
		sb.append("claritas:\"").append(loc.getcID()).append("\", ");
		sb.append("locId:\"").append(loc.getKey()).append("\", ");
		sb.append("locType:\"").append(loc.getType().getValue()).append("\", ");
		sb.append("city:\"").append(loc.getCity()).append("\" },");
		sb.append("wx : { ");
		sb.append("temp:\"").append(adTmpString(data.getTemp().intValue())).append("\", ");
		sb.append("tempR:\"").append(adTmprString(data.getTemp().intValue())).append("\", ");
		sb.append("realTemp:\"").append(data.getTemp()).append("\", ");
		sb.append("cond:\"").append(adConditonString(data.getWxIcon())).append("\", ");
		sb.append("pollen:\"").append("").append("\", ");
		sb.append("wind:\"").append(adWindString(data.getwSpeed().intValue())).append("\", ");
		sb.append("windSpeed:\"").append(data.getwSpeed()).append("\", ");
		sb.append("uv:\"").append(adUVString(data.getUv().intValue())).append("\", ");
		sb.append("uvIndex:\"").append(data.getUv()).append("\", ");
		sb.append("hum:\"").append(adHumidString(data.getHumid().intValue())).append("\", ");
		sb.append("relativeHumidity:\"").append(data.getHumid()).append("\", ");
		// A null alert list is reported as 0.
		sb.append("severe:\"").append(w == null ? 0 : w.size()).append("\", ");
		sb.append("wxIcon:\"").append(data.getWxIcon()).append("\" }}}};");
		return sb.toString();
	}
	
	public static String adConditonString(String weatherCondString){
		String result = "nl";
		try{
			// Non-numeric input or values of 0 or less give "N/A". Positive codes with no case
			// below give "nl".
			int iconCond = Integer.parseInt(weatherCondString);
			if(iconCond<=0){
				result = "N/A";
			}
			else{
				result = iconCond(iconCond);
			}
		}catch(Exception e){
			result="N/A";
		}
		return result;
	}
	
	public static String iconCond(Integer iconCond){
	    String theClass="nl";

	    switch( iconCond.intValue() ){
	 
	    case 1:
	    case 2:
	    case 5:
	    case 6:
	    case 9:
	    case 11:
	    case 12:
	    case 45:
	    case 39:
	    case 40:
		    theClass = "rain";
		    break;	    
	 
	    case 7:
	    case 8:
	    case 10:
	    case 18:
	  	    theClass = "ice";
		    break;	    
	    case 41:
	    case 42:
	    case 16:
	    case 14:
	    case 13:
	    case 15:
	    case 46:
	    case 43:
	    	theClass = "snow";
	    	break;
	    case 31:
	    case 33:
	    	theClass = "clr";
	    	break;
	    case 26:
	    case 27:
	    case 28:
	    case 29:
	    case 30:
	    	theClass = "cld";
	    	break;
	    case 32:
	    case 34:
	    case 36:
	    	theClass = "sun";
	    	break;
	    // These codes fall through into case 47, which sets the same value.
	    case 0:
	    case 3:
	    case 4:
	    case 17:
	    case 35:
	    case 37:
	    case 38:
	    	theClass = "thdr";
	    case 47:
	    	theClass = "thdr";
	    	break;
	    default:
	    	theClass="nl";
	    }
	    return theClass;
	}
	public static String adTmpString(int tm){
		// Integer division truncates toward zero. For example, 73 gives "70l", 77 gives "70h" and
		// -17 gives "-10l", so negative temperatures always end in "l".
		int niceRound = (tm/10)*10;
		String result = ""+niceRound;
		result+=(tm-niceRound)<5?"l":"h";
		return result;
	}
	public static String adHumidString(int hum){
		String result = "hi";
		// 60 and below count as "lo".
		if(hum<=60){
			result = "lo";
		}
		return result;
	}
	public static String adUVString(int uvi){
		String result= "hi";
	
		// An index below 5 gives "nl"; 5 and up give "hi".
		if(uvi<5){
			result="nl";
		}
		return result;
	}
	
/**
 * gets the wind speed range
 * @param wind
 * @return
 */
	public static  String adWindString(int wind){
		String result= "hi";
		
		// Below 6 gives "nl", 6 to 29 gives "lo", and 30 and up gives "hi"; the second check must
		// stay after the first.
		if(wind<30){
			result="lo";
		}
		if(wind<6){
			result="nl";
		}
		return result;
	}
	
	public static String adTmprString(int tmpr){
		String result = "mod";
		
		// Each bound is exclusive, so 32 gives "cold", 100 gives "hot" and 101 gives "xhot".
		if(tmpr<32){
			result="icy";
		}else if(tmpr<41){
			result="cold";
		}else if(tmpr<56){
			result="thaw";
		}else if(tmpr<70){
			result="cool";
		}else if(tmpr<80){
			result="mod";
			}
		else if(tmpr<90){
			result="warm";
		}else if(tmpr<101){
			result="hot";
		}
		else{
			result="xhot";
		}
		
				
		return result;
	}
	

	public String throwCrashBeacon(Context c,TwcLocation loc, 
			CurrentConditionsData data, DailyForecast d, List<WeatherAlertsData> w){
		return throwBeacon(c,getCrashUrl(c), loc, data, d, w, getRandomString(),false);
	}

	
	/**
	 * throw pageview beacon
	 */
	 public String throwPageBeacon(Context c,TwcLocation loc, 
				CurrentConditionsData data, DailyForecast d, List<WeatherAlertsData> w, String beaconTag,boolean forceLoad){
		_pageViewFrom = _previousPage;
		return throwBeacon(c,getPageViewUrl(c), loc, data, d, w, beaconTag,forceLoad);
	}
	
	 /**
	  * throw hadoop pageview beacon
	  */
	 public String throwHadoopPageBeacon(Context c,TwcLocation loc, 
	 			CurrentConditionsData data, DailyForecast d, List<WeatherAlertsData> w, String beaconTag,boolean forceLoad){
		 _previousPage = _pageViewFrom;
		 return throwBeacon(c,getHadoopUrl(c), loc, data, d, w, beaconTag,forceLoad);
	 }
	
	 
	 	
	 
	/**
	 * expands the macros in the given beacon url and sends it
	 * @param c
	 * @return the beacon expanded.
	 */
	public String throwBeacon(Context c,String beaconUrl,TwcLocation loc, 
			CurrentConditionsData data, DailyForecast d, List<WeatherAlertsData> w, String beaconTag,boolean forceLoad) {

		// A missing URL for the current mode, or no server for the locale, sends nothing and
		// returns null.
		if(beaconUrl==null){
			return null;
		}
		// The context must implement AdMethods, or this throws ClassCastException.
		AdMethods app =((AdMethods) c);
		//inspect appinfo information for data about what page went before

		AdProperties appInfo=app.getAdProperties(false);

		// The expander below still sees the page from before this beacon, because _previousPage is
		// only replaced after expand returns.
		if(_previousPage == null){
			_previousPage = encode(appInfo.getEntry());
		}
		
		// Now run the macro suite
		String metricsUrl =new AdsAndBeaconsMacroExpander().expand(beaconUrl, this, c, loc, data, d, w, beaconTag,true,forceLoad);
		
		//extract expanded page title
		String expandedPage;
		char terminator='&';
		String pageTag="pageName=";
		if(metricsUrl.indexOf(pageTag)!=-1){
			// Takes the text after the first "pageName=" up to the next '&', or to the end. For
			// example, "a=1&pageName=home&b=2" gives "home". The value is URL-encoded again by
			// encode.
			int bop = metricsUrl.indexOf(pageTag)+pageTag.length();// skips past "pageName="
			int eop = metricsUrl.indexOf(terminator,bop);
			if(eop==-1){
				eop = metricsUrl.length();
			}
			expandedPage=metricsUrl.substring(bop, eop);
			_previousPage = encode(expandedPage);
		}
		else{
			_previousPage = encode(appInfo.getPageName());
		}
		
		UnCachedConnection uc = new UnCachedConnection(metricsUrl, null, null);
		uc.submit();		
		Log.e("DynamicConfig",""+metricsUrl);
		return metricsUrl;
	}

	/**
	 * url parameters will get messed up unless we clean up the contents of the
	 * @param s
	 * @return
	 */
	private static String encode(String s){
		// A null value is sent as "nl".
		if (s == null) return "nl";
		return Uri.encode(s);
	}	 

	public static void setTestMode(Context c,int testMode){
		// No change means no preference write. Any value other than TEST is treated as PROD.
		if(_testMode==testMode){
			return;
		}else{
			if(testMode==TEST){
				_testMode = TEST;
			}else{
				_testMode=PROD;
			}
			//store this to the file system
			new ToggleTestModeThread(c,_testMode).start();
		}	
	}
	public static void toggleTestMode(Context c){
		
		if(_testMode==TEST){
			_testMode=PROD;
		}else{
			_testMode=TEST;
		}

		//store this to the file system
		new ToggleTestModeThread(c,_testMode).start();
	}


	public static String replaceRandomPlaceholders(String url, String random) {
		// replaceAll treats '$' and '\' in random as special. Every occurrence of the placeholder
		// is replaced.
		//uses regex to replace the generated place holders %%DFP RANDOM NUMBER%% with a random string.
		//can happen many times in a given url
		return url.replaceAll("%%DFP RANDOM NUMBER%%",random);
	}

	private static class ToggleTestModeThread extends Thread{
		private Context c;
		private int testMode=PROD;
		ToggleTestModeThread(Context c,int testMode){
			this.c=c;
			this.testMode=testMode;
		}
		@Override
		public void run(){
		SharedPreferences sPrefs = c.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		synchronized(DynamicConfig.class){
			sPrefs.edit().putBoolean(PREF_ADTESTMODE, _testMode==TEST).commit();
		}
		}
		
	}
	/**
	 * evaluates the current ad mode to determine which of the two
	 * icons to display
	 * @return
	 */
	public static int getIcon(Context c){
		if(_testMode==TEST){
			return R.drawable.icon_red;
		}else{
			return R.drawable.twc_logo;
		}
	}

	

	

	/**
	 * copies all members of the given dc into this one
	 * @param dc
	 */
	public void update(DynamicConfig dc) {
		// References are shared, not copied, so later changes to dc's maps or arrays show up here
		// too. Static state is left untouched.
		this._adServers = dc._adServers;
		this._ds2Key    = dc._ds2Key;
		this._lastModifiedTime = dc._lastModifiedTime;
		this._name    = dc._name;
		this._serverMap = dc._serverMap;
		this._szSectionMap = dc._szSectionMap;
		this._title     = dc._title;
		this._version   = dc._version;
		this.metricsUrl = dc.metricsUrl;
		this.metricsUrlInstall = dc.metricsUrlInstall;
		this.metricsUrlInstallType = dc.metricsUrlInstallType;
		this.metricsUrlStartup=dc.metricsUrlStartup;
		this.metricsUrlCrash=dc.metricsUrlCrash;
		this.metricsExcludes=dc.metricsExcludes;
		this.metricsUrlVideoStart=dc.metricsUrlVideoStart;
		this.metricsUrlVideoEnd=dc.metricsUrlVideoEnd;
		this.metricsUrlVideoMid=dc.metricsUrlVideoMid;
		this.metricsUrlDist = dc.metricsUrlDist;
		this.metricsUrlWeatherReady = dc.metricsUrlWeatherReady;
		this._referrer = dc._referrer;
	}
	 
	public static String getInstallType(){
		return installType;
	}
	
	public static void setInstallType(String s){
		installType = s;
	}


	public static String getUniqueId() {
		return _uniqueId;
	}

	public static void setHasAgreed(Activity a) {
		SharedPreferences p = a.getSharedPreferences("twcprefs",2);
		SharedPreferences.Editor e=p.edit();
		e.putBoolean("agreedToEula", true);
		e.commit();
	}

	public static boolean hasAgreedToEula(Activity a) {
		SharedPreferences p = a.getSharedPreferences("twcprefs",2);
		return p.getBoolean("agreedToEula", false);
	}
	
	public String getReferrer() {
		return _referrer;
	}



}
