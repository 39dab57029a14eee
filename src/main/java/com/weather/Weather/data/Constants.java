/*
 * App-wide constants: preference file names and keys, intent actions and extras, dialog, message,
 * activity and menu codes, navigation ids, feed and media base addresses, fixed time bounds, and
 * lookup tables that turn short codes into names. The class is final and holds only static fields.
 * Each map is an anonymous HashMap subclass filled by its instance initializer once, when the
 * class loads. The maps remain ordinary mutable HashMaps, so a put by any caller is seen by every
 * other caller.
 */
package com.weather.Weather.data;

import java.util.HashMap;
import java.util.Map;

public final class Constants {

    /**
     * Namespace where all the application specific settings will be saved
     */
    public static final String PREF_NAME = "twcprefs";

    /**
     * Base prefix for video links; it ends in a slash so a relative file name can be appended
     * directly.
     */
    public static final String LOCAL_VIDEO_BASE_URL = "http://v.media.example/v/mobile-3gp/google/";

    /**
     * Image counterpart of the video base above, also ending in a slash.
     */
    public static final String LOCAL_VIDEO_IMAGE_BASE_URL = "http://i.media.example/web/multimedia/images/miscellaneous/";

    /**
     * Being static final, this flag is fixed when the app is built; every check of it takes the
     * same branch at runtime.
     */
    public static final boolean IS_AMAZON = false;

    /**
     * This and the next flag hold opposite values so call sites can pass a named argument instead
     * of a bare true or false.
     */
    public static final boolean LOCATION_IS_SWIPEABLE = true;

    public static final boolean LOCATION_NOT_SWIPEABLE = false;

    /**
     * Named true and false values, used the same way as the swipeable pair above.
     */
    public static final boolean ADS_ENABLED = true;
    public static final boolean ADS_DISABLED = false;

    /**
     * The number of assets that will be loaded in UI one time.
     */
    public static final int NUMBER_OF_ASSETS_TO_LOAD = 5;

    /**
     * Host name only, with no scheme or path, so a caller must add both.
     */
    public static final String SERVER = "data.provider.example";
    public static final String APP_ID = "YOUR_APP_ID";

    /**
     * Key and value for the pollen notification setting; the value is the text "true", not a
     * boolean, so it has to be compared as a string.
     */
    public static final String IS_POLLEN_NOTIFICATION = "pollen_notification";
    public static final String POLLEN_ALERT = "true";

    /**
     * These three bounds are in seconds, while Java clocks such as System.currentTimeMillis()
     * count milliseconds; divide the clock by 1000 before comparing, since 1328115600 seconds is
     * 1328115600000 milliseconds. The pollen start value is smaller than the end value, so the
     * pair brackets one window.
     */
    public static final long exclusivityEndsOn = 1325376000;// Jan 1, 2012 12:00:00 AM GMT
    public static final long pollen_start_time = 1328115600;// Feb 1, 2012 5:00:00 PM GMT
    public static final long pollen_end_time = 1349107200; // Oct 1, 2012 4:00:00 PM GMT

    /**
     * The three dialog ids are distinct small integers, so a switch on the id can tell them apart.
     */
    public static final int DIALOG_IWITNESS_CATEGORIES_LIST = 1;

    public static final int DIALOG_NICKNAME = 2;

    public static final int DIALOG_ANIMATION = 3;

    /**
     * hide the bottom nav bar, if we are showing it
     */
    public static final int MESSAGE_HIDE_NAVBAR = 998;

    /**
     * make an adcall, with a small amount of delay to aid in data
     */
    public static final int MESSAGE_MAKEADCALL = 997;

    /**
     * make an adcall for the bottom ad
     */
    public static final int MESSAGE_MAKE_BOTTOM_ADCALL = 996;

    /**
     * trigger the display of a chicklet, using the chicklet id stored as an extra in the intent.
     */
    public static final int MESSAGE_TRIGGER_CHICKLET = 999;

    /**
     * the number of pixel movement in a fling motion before we ignore.
     *  This stops "move finger slightly down, then back up"  and registering a click
     */
    public static final int IGNORE_THRESHOLD = 100;

    /**
     * threshold for auto complete window to popup
     */
    public static final int AUTO_COMPLETE_THRESHOLD = 3;

    /**
     * Maps a three-digit code to a lowercase city token with no spaces. Keys are matched as exact
     * strings, so a lookup with "0501" or " 501" returns null rather than "newyorkcity".
     */
    public static final Map<String, String> DMA_MAPPING = new HashMap<String, String>() {

        // HashMap is Serializable, so this anonymous subclass declares its own id; without one,
        // Java would derive an id from the class structure.
        private static final long serialVersionUID = 638682624339471393L;

        {
            // Values are tokens, not display names; some are shortened, for example "650" gives
            // "okc" and "839" gives "vegas".
            put("501", "newyorkcity");
            put("803", "losangeles");
            put("602", "chicago");
            put("504", "philadelphia");
            put("807", "sanfrancisco");
            put("506", "boston");
            put("511", "washingtondc");
            put("623", "dallas");
            put("505", "detroit");
            put("524", "atlanta");
            put("618", "houston");
            put("510", "cleveland");
            put("819", "seattle");
            put("539", "tampa");
            put("613", "minneapolis");
            put("528", "miami");
            put("508", "pittsburgh");
            put("609", "stlouis");
            put("862", "sacramento");
            put("753", "phoenix");
            put("751", "denver");
            put("512", "baltimore");
            put("534", "orlando");
            put("533", "hartford");
            put("825", "sandiego");
            put("527", "indianapolis");
            put("820", "portlandor");
            put("617", "milwaukee");
            put("616", "kansascity");
            put("517", "charlotte");
            put("515", "cincinnati");
            put("560", "raleigh");
            put("659", "nashville");
            put("535", "columbus");
            put("567", "greenville");
            put("563", "grandrapids");
            put("514", "buffalo");
            put("544", "norfolk");
            put("641", "sanantonio");
            put("622", "neworleans");
            put("770", "saltlake");
            put("640", "memphis");
            put("521", "providence");
            put("566", "harrisburg");
            put("650", "okc");
            put("548", "westpalm");
            put("577", "wilkesbarre");
            put("518", "greensboro");
            put("790", "albuquerque");
            put("529", "louisville");
            put("630", "birmingham");
            put("532", "albany");
            put("542", "dayton");
            put("556", "richmond");
            put("561", "jacksonville");
            put("564", "charleston");
            put("866", "fresno");
            put("693", "littlerock");
            put("671", "tulsa");
            put("513", "flint");
            put("678", "wichita");
            put("686", "mobile");
            put("557", "knoxville");
            put("547", "toledo");
            put("573", "roanoke");
            put("555", "syracuse");
            put("635", "austin");
            put("658", "greenbay");
            put("612", "shreveport");
            put("538", "rochester");
            put("541", "lexington");
            put("679", "desmoines");
            put("744", "honolulu");
            put("500", "portlandme");
            put("652", "omaha");
            put("632", "paducah");
            put("648", "champaign");
            put("839", "vegas");
            put("881", "spokane");
            put("619", "springfield");
            put("789", "tucson");
            put("575", "chattanooga");
            put("588", "southbend");
            put("637", "cedarrapids");
            put("523", "burlington");
            put("669", "madison");
            put("571", "ftmyers");
            put("682", "davenport");
            put("546", "columbia");
            put("691", "huntsville");
            put("718", "jackson");
            put("531", "tricities");
            put("574", "johnstown");
            put("716", "batonrouge");
            put("625", "waco");
            put("752", "coloradosprings");
            put("649", "evansville");
            put("636", "harlingen");
            put("765", "elpaso");
            put("507", "savannah");
        }
    };

    /**
     * Nine two-letter region codes, each mapped to a token ending in "_mobile"; for example "cn"
     * gives "central_mobile". Any other code returns null.
     */
    public static final Map<String, String> RGN9_MAPPING = new HashMap<String, String>() {
        private static final long serialVersionUID = 9202445304496834611L;

        {
            put("ne", "northeast_mobile");
            put("ec", "eastcentral_mobile");
            put("se", "southeast_mobile");
            put("nc", "northcentral_mobile");
            put("cn", "central_mobile");
            put("sc", "southcentral_mobile");
            put("nw", "northwest_mobile");
            put("wc", "westcentral_mobile");
            put("sw", "southwest_mobile");
        }
    };

    /**
     * A many-to-one map: "uk" and "ei" both give "uk", and twenty-two codes all give "caribbean",
     * so it can't be reversed without losing keys. "sc" is also a key in RGN9_MAPPING, with a
     * different result, so callers must use the right map.
     */
    public static final Map<String, String> CC_MAPPING = new HashMap<String, String>() {
        private static final long serialVersionUID = -4698797841324314574L;

        {
            put("uk", "uk");
            put("ei", "uk");
            put("fr", "france");
            put("ca", "canada");
            put("bf", "bahamas");
            put("ac", "caribbean");
            put("av", "caribbean");
            put("nt", "caribbean");
            put("aa", "caribbean");
            put("bb", "caribbean");
            put("cs", "caribbean");
            put("cu", "caribbean");
            put("do", "caribbean");
            put("dr", "caribbean");
            put("gp", "caribbean");
            put("ha", "caribbean");
            put("jm", "caribbean");
            put("sc", "caribbean");
            put("cj", "caribbean");
            put("st", "caribbean");
            put("mb", "caribbean");
            put("mh", "caribbean");
            put("pr", "caribbean");
            put("tk", "caribbean");
            put("td", "caribbean");
            put("vg", "caribbean");
            put("vi", "caribbean");
        }
    };

    /**
     * Only two keys, so any other input returns null; "carib" gives the same "caribbean" value as
     * the Caribbean codes in CC_MAPPING.
     */
    public static final Map<String, String> REGSAT_MAPPING = new HashMap<String, String>() {
        private static final long serialVersionUID = 7965517782738795340L;

        {
            put("eur", "europe");
            put("carib", "caribbean");
        }
    };

    /**
     * The keys run from 0 to 27 with no gaps, and the labels are in alphabetical order, so a list
     * position in that range can be used directly as the key; 28 or -1 returns null. The values
     * are display text with spaces and ampersands.
     */
    public static final Map<Integer, String> IW_CATEGORIES = new HashMap<Integer, String>() {
        private static final long serialVersionUID = 7965517782738795340L;

        {
            put(0, "Boat & Beach");
            put(1, "Clouds");
            put(2, "Disney Memories");
            put(3, "Fall Foliage");
            put(4, "Fishing");
            put(5, "Floods");
            put(6, "Fog");
            put(7, "Hail");
            put(8, "Holidays");
            put(9, "Home & Garden");
            put(10, "Hurricane");
            put(11, "Icy");
            put(12, "Lightning");
            put(13, "Night Sky");
            put(14, "Outdoors & Wildlife");
            put(15, "Pets");
            put(16, "Rainbows");
            put(17, "Rainy");
            put(18, "Snowy");
            put(19, "Stormy");
            put(20, "Sunny");
            put(21, "Sunrise");
            put(22, "Sunset");
            put(23, "Tornado");
            put(24, "Travel");
            put(25, "Tropical Storm");
            put(26, "Weather");
            put(27, "Windy");
        }
    };

    // FEEDS
    public static final String MUST_SEE_FEED = "http://www.provider.example/multimedia/syndication/news/MRSS3gp.xml";
    /**
     * MP4 counterpart of the feed above; the base below ends in a slash so a file name can be
     * appended.
     */
    public static final String MUST_SEE_HD_FEED = "http://www.provider.example/multimedia/syndication/news/MRSSmp4.xml";
    public static final String LOCAL_VIDEO_BASE_HD_URL = "http://v.media.example/v/mrss/forecasts/";

    /**
     * The three view modes are 0, 1 and 2, so they are distinct and can be switched on.
     */
    public static final int ASSET_VIEW_MAIN = 0;
    public static final int ASSET_VIEW_ZOOM = 1;
    public static final int ASSET_VIEW_DETAIL = 2;

    /**
     * A separate preferences store name, so map settings can be kept apart from the main one named
     * by PREF_NAME.
     */
    public static final String MAP_PREF_NAME = "twcmapprefs";

    /**
     * Both marker values are wrapped in double asterisks, so a string comparison against them
     * won't match a plain name without asterisks.
     */
    public static final String FINDME = "findme";
    public static final String FOLLOW_ME = "**FOLLOW_ME**";
    public static final String HOME_LOC = "**HOME_LOC**";

    /**
     * The two custom actions use the "com.weather." prefix. The boot value is Android's standard
     * boot-completed broadcast action, so a receiver registered for it is started after the device
     * boots.
     */
    public static final String POLLEN_START_SERVICE = "com.weather.POLLEN_START_SERVICE";
    public static final String POLLEN_UPDATE = "com.weather.POLLEN_UPDATE";
    public static final String POLLEN_ON_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    public static final String UNIQUE_ID = "uniqueId";
    public static final String VERSION = "version";

    public static final String ENTRY_EXTRA = "entry";

    public static final String INIT_KEY = "init";
    public static final String LOCDISP_KEY = "locDisp";
    public static final String DONE_KEY = "done";
    public static final String LOC_KEY = "loc";

    /**
     * Android matches intent actions by exact string equality, so these values must match the
     * receiver declarations character for character.
     */
    public static final String WIDGET_ID = "widget_id";
    public static final String GADGET_ACTION_START = "com.weather.WIDGET_START";
    public static final String GADGET_ACTION_REFRESH = "com.weather.WIDGET_REFRESH";
    public static final String GADGET_ACTION_ALARM = "com.weather.WEATHER_SERVICE_UPDATE_ALARM";
    public static final String GADGET_ACTION_LBS_STATUS = "com.weather.WEATHER_SERVICE_LOCATION_STATUS";
    public static final String GADGET_ACTION_LBS_UPDATE = "com.weather.WEATHER_SERVICE_LOCATION_UPDATE";
    public static final Object GADGET_ACTION_GET_WEATHER_FOR_LOC = "com.weather.WIDGET_GET_DATA_FOR_LOC";
    public static final String GADGET_ACTION_DELETE = "com.weather.WIDGET_DELETE";

    public static final String EXTRA_RESULT_PROCESSOR = "resultProcessor";
    public static final String EXTRA_START = "start";
    public static final String EXTRA_CLOSE_NOTIFICATION = "close_notification";

    public static final String DS2_KEY = "YOUR_DS2_KEY";

    public static final String LOC_TYPE = "type";
    public static final String WIDGET = "Widget";
    public static final String PREF_MYLOCATIONS = "twcMyLocations";
    public static final String PREF_FACTOID = "twcFactoid";
    public static final String PREF_UNITS = "twcUnits";
    public static final String PREF_SEVERE_FILTER = "twcSevereFilter";
    public static final String NOTIFICATION = "notif";
    public static final String VERSIONS_PREF_NAME = "twcversionspref";

    /**
     * Has the same value as LOC_KEY, so both constants name the same key.
     */
    public static final String LOC = "loc";
    
    public static final String PREF_HEADER_IMAGE_VERSION = "header_image_version";

    public static final String LOCATION_EXTRA = "twcLocExtra";

    public static final String AGREED_TO_EULA = "agreedToEula";

    /**
     * The activity codes are 1, 2 and 4 through 10, all different, so a result handler that
     * switches on them can tell every case apart.
     */
    public static final int ACTIVITY_SPEECH = 1;
    public static final int ACTIVITY_VIDEO = 4;
    public static final int ACTIVITY_EULA = 5;
    public static final int ACTIVITY_AD = 6;
    public static final int ACTIVITY_CHOOSE_PHOTO = 7;
    public static final int ACTIVITY_CHOOSE_VIDEO = 8;
    public static final int ACTIVITY_CAPTURE_PHOTO = 9;
    public static final int ACTIVITY_CAPTURE_VIDEO = 10;
    public static final int ACTIVITY_ADS = 2;

    public static final String ACTION_OPEN_FROM_WIDGET = "com.weather.OPEN_FROM_WIDGET";
    public static final String ACTION_SHOW_FACTOID = "com.weather.SHOW_FACTOID";
    public static final String ACTION_OPEN_FROM_NOTIFICATION = "com.weather.OPEN_FROM_NOTIFICATION";

    /**
     * The string values, not the constant names, are what gets stored, so changing "MapMade" or
     * the others would lose settings already saved under the old text.
     */
    public static final String PREF_MAP_MODE = "MapMade";
    public static final String PREF_MAP_LAYER = "MapLayer";
    public static final String PREF_MAP_POINTS = "MapPoints";
    public static final String PREF_MAP_TRAFFIC = "MapTraffic";
    /**
     * Defaults for the layer and points settings when nothing has been stored yet.
     */
    public static final String MAP_LAYER_DEFAULT = "Radar";
    public static final String MAP_POINTS_DEFAULT = "City";

    /**
     * Two distinct codes that tell a navbar button from a subnav button.
     */
    public static final int CHICKLET_BUTTON_NAVBAR = 0;
    public static final int CHICKLET_BUTTON_SUBNAV = 1;

    // First Level
    public static final int CHICKLET_SUMMARY = 100;
    /**
     * The tens digit picks a section and the ones digit a sub-item: 110 is weather and 111 to 114
     * are its children, while 150 is iWitness and 151 to 153 are its children.
     */
    public static final int CHICKLET_WEATHER = 110;
    public static final int CHICKLET_RIGHTNOW = 111;
    public static final int CHICKLET_HOURLY = 112;
    public static final int CHICKLET_36HOUR = 113;
    public static final int CHICKLET_10DAY = 114;
    public static final int CHICKLET_MAPS = 120;
    public static final int CHICKLET_SEVERE = 130;
    public static final int CHICKLET_VIDEOS = 140;
    public static final int CHICKLET_IWITNESS = 150;
    public static final int CHICKLET_NEARBY = 151;
    public static final int CHICKLET_FEATURED = 152;
    public static final int CHICKLET_CATEGORIES = 153;
    public static final int CHICKLET_ONTV = 160;
    public static final int CHICKLET_SETTINGS = 190;

    public static final int MENU_SAVEIMAGE = 113;
    public static final int MENU_SETWALLPAPER = 114;
    public static final int MENU_SHAREIMAGE = 115;

    /**
     * Two distinct ids that separate photo lookups from video lookups.
     */
    public static final int MEDIASTORE_LOOKUP_PHOTO_ID = 0;
    public static final int MEDIASTORE_LOOKUP_VIDEO_ID = 1;
}
