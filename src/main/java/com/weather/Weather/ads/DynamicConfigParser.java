/*
 * Reads dynamic-config XML, from a URL or from a raw resource bundled with the app, and copies its
 * values into a DynamicConfig supplied by the caller. The constructor picks the source. parse then
 * opens it through getInputStream, walks the pull-parser events and closes the stream when it is
 * done. A Place value follows which container element the parser is in. Start tags pick a setter,
 * a map entry or an array slot based on that Place, and the end tag of a container moves back to
 * its parent. Each ad_server entry is built in a local AdServer and handed to the config at its
 * closing tag. Any failure reaches the caller as a RuntimeException.
 */
package com.weather.Weather.ads;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.weather.Weather.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses the XML dynamic config file into a DynamicConfig data
 * object.
 */
public class DynamicConfigParser {

    /**
     * Log tag used for the stream and read errors logged in parse.
     */
    private static final String       TAG                             = "DynamicConfigParser";

    /**
     * Name of the root element, and the name of each element or attribute below it. Every match
     * uses equalsIgnoreCase, so "Title" and "TITLE" both match TITLE.
     */
    public static final String        ANDROID_DYNAMIC_CONFIG          = "androiddyncfg";
    public static final String        TITLE                           = "title";
    public static final String        VERSION                         = "version";
    /**
     * Container element under the root; its key child carries the value in an id attribute, not as
     * text.
     */
    public static final String        DS2_KEY                         = "ds2_key";
    public static final String        ID                              = "id";
    public static final String        AD_SERVER_MAP                   = "ad_server_map";
    /**
     * Container of ad_server elements; each ad_server gets its title from an attribute and its
     * URLs from child elements.
     */
    public static final String        AD_SERVERS                      = "ad_servers";
    public static final String        AD_SERVER                       = "ad_server";
    public static final String        KEY                             = "key";
    public static final String        NAME                            = "name";
    /**
     * Element name shared by the two map containers; Place tells an ad_server_map entry apart from
     * an sz_section_map entry.
     */
    public static final String        MAP                             = "map";

    /**
     * Container whose map children carry eleven attributes each, read by the constant names that
     * follow.
     */
    public static final String        SZ_SECTION_MAP                  = "sz_section_map";

    public static final String        TYPE                            = "type";
    public static final String        POS                             = "pos";
    public static final String        LEVEL1                          = "level1";
    public static final String        LEVEL2                          = "level2";
    public static final String        TILE                            = "tile";
    /**
     * The production value goes to slot 0 of the AdServer url array, and the test value goes to
     * slot 1.
     */
    public static final String        AD_URL                          = "ad_url";
    public static final String        TEST_AD_URL                     = "test_ad_url";

    /**
     * Same slot rule as the ad URLs, applied to the AdServer hadoopUrl array.
     */
    public static final String        HADOOP_URL                     = "hadoop_url";
    public static final String        TEST_HADOOP_URL                 = "test_hadoop_url";

    public static final String        LOCALE                          = "locale";
    public static final String        SERVER                          = "server";
    public static final String        SECTION                         = "section";
    public static final String        SZ                              = "sz";
    public static final String        OMNITURE_NAME                   = "omniture_name";
    public static final String        DEF_AD                          = "def_ad";
    public static final String        CONTENT_TYPE                    = "content_type";

    /**
     * Container for the metrics entries. Each pair of names below fills slot 0 (production) and
     * slot 1 (test) of one array on the config.
     */
    public static final String        METRICS_INFO                    = "metrics_info";
    public static final String        METRICS_URL_STARTUP             = "mtrcsvr_url_startup";
    public static final String        METRICS_URL_STARTUP_TEST        = "mtrcsvr_url_startup_test";
    public static final String        METRICS_URL_INSTALL_TYPE        = "mtrcsvr_url_install_type";
    public static final String        METRICS_URL_INSTALL_TYPE_TEST   = "mtrcsvr_url_install_type_test";

    public static final String        METRICS_URL_INSTALL             = "mtrcsvr_url_install";
    public static final String        METRICS_URL_INSTALL_TEST        = "mtrcsvr_url_install_test";

    public static final String        METRICS_URL_CRASH               = "mtrcsvr_url_crash";
    public static final String        METRICS_URL_CRASH_TEST          = "mtrcsvr_url_crash_test";

    public static final String        METRICS_URL                     = "mtrcsvr_url";
    public static final String        TEST_METRICS_URL                = "mtrcsvr_url_test";
    public static final String        DIST_URL                     = "mtrcsvr_distsrc_ftl";
    public static final String        TEST_DIST_URL                 = "mtrcsvr_test_distsrc_ftl";

    /**
     * Private, unlike the other names. It is read only inside metrics_info, where it fills slot 0
     * of metricsUrlWeatherReady.
     */
    private static final String METRICS_URL_WEATHER_READY = "mtrcsvr_url_wx_ready";
    private static final String         TEST_METRICS_URL_WEATHER_READY = "mtrcsvr_url_wx_ready_test";

    /**
     * Excludes element names. Like the URL pairs, they fill slots 0 and 1 of metricsExcludes.
     */
    public static final String        EXCLUDES                = "prod_exclude";
    public static final String        TEST_EXCLUDES           = "test_exclude";

    public static final String        METRICS_URL_VIDEO_START = "mtrcsvr_url_video_start";
    public static final String        TEST_METRICS_URL_VIDEO_START = "mtrcsvr_url_test_video_start";

    public static final String        METRICS_URL_VIDEO_MID = "mtrcsvr_url_video_mid";
    public static final String        TEST_METRICS_URL_VIDEO_MID = "mtrcsvr_url_test_video_mid";
    
    public static final String        METRICS_URL_VIDEO_END = "mtrcsvr_url_video_end";
    public static final String        TEST_METRICS_URL_VIDEO_END = "mtrcsvr_url_test_video_end";

    /**
     * Stays null when the constructor was given null; getInputStream then reads the bundled raw
     * resource.
     */
    URL                               feedUrl                         = null;

    /**
     * Place indicates where in the hierarchy the parser is currently operating,
     * so that duplicate tag names can be told apart.
     */
    private enum Place {
        /**
         * PREPARSE is the state both before the root opens and after it closes. Every other value
         * except TOP names the container whose children are being read. Only one level is kept: an
         * unknown element inside TOP is skipped, but its children are matched as if they sat
         * directly under the root.
         */
        PREPARSE, TOP, DS2KEY, ADSERVERMAP, SZSECTIONMAP, ADSERVERS, ADSERVER, METRICSINFO
    };

    /**
     * A null argument selects the bundled resource. A string that is not a valid URL fails right
     * away, not later during parse.
     */
    protected DynamicConfigParser(String feedUrl) {
        if (feedUrl != null) {
            try {
                this.feedUrl = new URL(feedUrl);
            }
            catch (MalformedURLException e) {
                // Wraps the checked exception so that callers need no throws clause; no instance
                // is made in that case.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Caller owns the returned stream. Connection failures become RuntimeException.
     */
    protected InputStream getInputStream(Context context) {
        // With no URL, the config comes from the raw resource packaged with the app, so a parse
        // can still work without the network.
        if (feedUrl == null) {
            return context.getResources().openRawResource(R.raw.android_dyn_cfg_355);
        }

        try {
            // Only opens the connection. The request itself happens in getInputStream below, so
            // network errors show up there.
            URLConnection urlConnection = feedUrl.openConnection();
            // Turns off cached responses, so each parse reads what the server serves now and not
            // an earlier copy.
            urlConnection.setUseCaches(false);
            return urlConnection.getInputStream();
        }
        catch (IOException e) {
            // I/O failures become unchecked. When this runs inside parse, that method's catch-all
            // wraps it once more.
            throw new RuntimeException(e);
        }
    }

    /**
     * Use XmlPullParser to parse DynamicConfig XML into DynamicConfig object.
     * AdServer can have multiple URLs:
     * the test URL is secondary.
     */
    public void parse(DynamicConfig config, Context context) {
        // Fills config from the XML in document order. Unknown elements are ignored; a document
        // whose root is not androiddyncfg throws. If an element appears twice, the later value
        // is written last. Fields absent from the XML are left as config already had them.
        Place place = Place.PREPARSE;

        // Holds the tag name of the current start or end event. Container end tags are matched
        // against it to return to the parent Place.
        String name;
        // Non-null only between an ad_server start tag and its end tag. URL children write into
        // it, and the end tag hands it to the config.
        AdServer adServer = null;

        // A new parser is made on every call, so parse keeps no parser state between calls.
        XmlPullParser xpp = Xml.newPullParser();
        // Declared outside the try so the finally block can close it. It stays null when
        // getInputStream throws.
        InputStream in = null;

        try {
            in = getInputStream(context);
            // A null encoding lets the pull parser detect the character encoding from the stream
            // itself.
            xpp.setInput(in, null);
            // The first event reported is START_DOCUMENT. The loop runs until END_DOCUMENT, moving
            // one event at a time.
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    // Resets the state at document start. Place was already PREPARSE from its
                    // declaration, so this only restates it.
                    case XmlPullParser.START_DOCUMENT:
                        place = Place.PREPARSE;
                        break;

                    case XmlPullParser.START_TAG:
                        // Start tags are read according to Place. Tags that match nothing in the
                        // current Place are skipped without error.
                        name = xpp.getName();
                        // open the ds2 and ad_server tags and retrieve sub-tags
                        switch (place) {
                            case PREPARSE:  // expecting androiddyncfg tag
                                // Only the root's name attribute is read. Any other root (an
                                // HTML page, say) is not a config and fails the parse.
                                if (name.equalsIgnoreCase(ANDROID_DYNAMIC_CONFIG)) {
                                    // The root's name attribute goes to setName. It is null when
                                    // the attribute is absent, since getAttributeValue returns
                                    // null for a missing attribute.
                                    config.setName(xpp.getAttributeValue(null, NAME));
                                    place = Place.TOP;
                                }
                                else {
                                    // Thrown inside the try, so the catch-all below wraps it in a
                                    // RuntimeException before it reaches the caller.
                                    throw new XmlPullParserException("not a dynamic config: " + name);
                                }
                                break;
                                
                            case TOP:
                                if (name.equalsIgnoreCase(TITLE)) {
                                    // nextText reads the element's text and leaves the parser on
                                    // its end tag. Trimming drops whitespace from pretty-printed
                                    // XML.
                                    config.setTitle(xpp.nextText().trim());
                                }
                                else if (name.equalsIgnoreCase(VERSION)) {
                                    config.setVersion(xpp.nextText().trim());
                                }
                                else if (name.equalsIgnoreCase(DS2_KEY)) {
                                    // Entering a container only changes Place. Its children are
                                    // handled on later START_TAG events under the new state.
                                    place = Place.DS2KEY;
                                }
                                else if (name.equalsIgnoreCase(AD_SERVER_MAP)) {
                                    place = Place.ADSERVERMAP;
                                }
                                else if (name.equalsIgnoreCase(SZ_SECTION_MAP)) {
                                    place = Place.SZSECTIONMAP;
                                }
                                else if (name.equalsIgnoreCase(AD_SERVERS)) {
                                    place = Place.ADSERVERS;
                                }
                                else if (name.equalsIgnoreCase(METRICS_INFO)) {
                                    place = Place.METRICSINFO;
                                }
                                break;
                            case DS2KEY:
                                if (name.equalsIgnoreCase(KEY)) {
                                    // The key comes from the id attribute. A second key element in
                                    // the same container replaces the first value.
                                    config.setDS2Key(xpp.getAttributeValue(null, ID));
                                }
                                break;
                            case ADSERVERMAP:
                                if (name.equalsIgnoreCase(MAP)) {
                                    // Each map child adds one locale-to-server entry. Missing
                                    // attributes are passed on as null.
                                    config.addServerMap(xpp.getAttributeValue(null, LOCALE), 
                                            xpp.getAttributeValue(null, SERVER));
                                }
                                break;
                            case SZSECTIONMAP:
                                if (name.equalsIgnoreCase(MAP)) {
                                    // Attributes are passed in a fixed order: name, omniture_name,
                                    // content_type, level1, level2, section, sz, tile, pos, type,
                                    // def_ad. Reordering them here would send values into the
                                    // wrong fields.
                                    config.addSzSectionMap(xpp.getAttributeValue(null, NAME),
                                            xpp.getAttributeValue(null, OMNITURE_NAME),
                                            xpp.getAttributeValue(null, CONTENT_TYPE),
                                            xpp.getAttributeValue(null, LEVEL1),
                                            xpp.getAttributeValue(null, LEVEL2),
                                            xpp.getAttributeValue(null, SECTION),
                                            xpp.getAttributeValue(null, SZ),
                                            xpp.getAttributeValue(null, TILE),
                                            xpp.getAttributeValue(null, POS),
                                            xpp.getAttributeValue(null, TYPE),
                                            xpp.getAttributeValue(null, DEF_AD));
                                }
                                break;
                            case ADSERVERS:
                                if (name.equalsIgnoreCase(AD_SERVER)) {
                                    // For example, <ad_servers><ad_server
                                    // title="x"><ad_url>u</ad_url></ad_server></ad_servers> moves
                                    // Place from TOP to ADSERVERS, then to ADSERVER (building
                                    // AdServer "x" with url[0]="u"), then back to ADSERVERS, then
                                    // to TOP.
                                    adServer = new AdServer(xpp.getAttributeValue(null, TITLE));
                                    place = Place.ADSERVER;
                                }
                                break;
                            case ADSERVER:
                                // No null check is needed on adServer here: Place is ADSERVER only
                                // after the assignment just above.
                                if (name.equalsIgnoreCase(AD_URL)) { // primary URL is production
                                    adServer.url[0] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(TEST_AD_URL)) { // backup is test
                                    adServer.url[1] = xpp.nextText().trim();
                                }
                                
                                // A separate if chain. Since a tag name can match only one
                                // constant and nextText is called at most once, the two chains
                                // cannot both consume text.
                                if (name.equalsIgnoreCase(HADOOP_URL)) { // primary URL is production
                                    adServer.hadoopUrl[0] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(TEST_HADOOP_URL)) { // backup is test
                                    adServer.hadoopUrl[1] = xpp.nextText().trim();
                                }
                                break;

                            case METRICSINFO:
                                if(name.equalsIgnoreCase(METRICS_URL)){ 
                                    // Each metrics entry writes one array slot on the config
                                    // directly, with 0 for production and 1 for test. A repeated
                                    // element overwrites the slot with its later text.
                                    config.metricsUrl[0] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(TEST_METRICS_URL)){
                                    config.metricsUrl[1] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(EXCLUDES)){ 
                                    config.metricsExcludes[0] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(TEST_EXCLUDES)){
                                    config.metricsExcludes[1] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(METRICS_URL_VIDEO_START)){ 
                                    config.metricsUrlVideoStart[0] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(TEST_METRICS_URL_VIDEO_START)){
                                    config.metricsUrlVideoStart[1] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(METRICS_URL_VIDEO_END)){ 
                                    config.metricsUrlVideoEnd[0] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(TEST_METRICS_URL_VIDEO_END)){
                                    config.metricsUrlVideoEnd[1] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(METRICS_URL_VIDEO_MID)){ 
                                    config.metricsUrlVideoMid[0] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(TEST_METRICS_URL_VIDEO_MID)){
                                    config.metricsUrlVideoMid[1] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(DIST_URL)){
                                    config.metricsUrlDist[0] = xpp.nextText().trim();                                    
                                }
                                else if(name.equalsIgnoreCase(TEST_DIST_URL)){
                                    config.metricsUrlDist[1] = xpp.nextText().trim();                                    
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_WEATHER_READY)) {
                                    // The weather-ready pair is split across this branch and the
                                    // test branch further down; each sets its own slot.
                                    config.metricsUrlWeatherReady[0] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_INSTALL)) {
                                    config.metricsUrlInstall[0] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_INSTALL_TEST)) {
                                    config.metricsUrlInstall[1] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_INSTALL_TYPE)) {
                                    config.metricsUrlInstallType[0] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_INSTALL_TYPE_TEST)) {
                                    config.metricsUrlInstallType[1] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_STARTUP)) {
                                    config.metricsUrlStartup[0] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_STARTUP_TEST)) {
                                    config.metricsUrlStartup[1] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_CRASH)) {
                                    config.metricsUrlCrash[0] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(METRICS_URL_CRASH_TEST)) {
                                    config.metricsUrlCrash[1] = xpp.nextText().trim();
                                }
                                else if (name.equalsIgnoreCase(TEST_METRICS_URL_WEATHER_READY)) {
                                    config.metricsUrlWeatherReady[1] = xpp.nextText().trim();
                                } else if (name.equalsIgnoreCase(TEST_METRICS_URL_WEATHER_READY)) {
                                    config.metricsUrlWeatherReady[1] = xpp.nextText().trim();
                                }
                                break;
                        }
                        // Leaves the outer event switch. Without it, a start tag would fall
                        // through into the END_TAG handling.
                        break;

                    case XmlPullParser.END_TAG:
                        // Only the end tag of the current container changes Place. End tags of
                        // leaf elements read by nextText are already consumed before this switch
                        // sees the next event.
                        name = xpp.getName();
                        // close the ds2 and ad_server tags and reset to top
                        switch (place) {
                        case PREPARSE:
                            break;
                        case TOP:
                            if (name.equalsIgnoreCase(ANDROID_DYNAMIC_CONFIG)) {
                                // Back to PREPARSE once the root closes, which matches the state
                                // before the root opened.
                                place = Place.PREPARSE;
                            }
                            break;
                        case DS2KEY:
                            if (name.equalsIgnoreCase(DS2_KEY)) {
                                place = Place.TOP;
                            }
                            break;
                        case ADSERVERMAP:
                            if (name.equalsIgnoreCase(AD_SERVER_MAP)) {
                                place = Place.TOP;
                            }
                            break;
                        case SZSECTIONMAP:
                            if (name.equalsIgnoreCase(SZ_SECTION_MAP)) {
                                place = Place.TOP;
                            }
                            break;
                        case ADSERVERS:
                            if (name.equalsIgnoreCase(AD_SERVERS)) {
                                place = Place.TOP;
                            }
                            break;
                        case METRICSINFO:
                            if (name.equalsIgnoreCase(METRICS_INFO)) {
                                place = Place.TOP;
                            }
                            break;
                            case ADSERVER:
                                if (name.equalsIgnoreCase(AD_SERVER)) {
                                    // The AdServer is handed over only at its closing tag, after
                                    // all its URL children have been read. An ad_server with no
                                    // URL children is still added.
                                    config.addAdServer(adServer);
                                    place = Place.ADSERVERS;
                                    // Cleared so that a later ad_server starts a fresh object and
                                    // does not reuse the one just added.
                                    adServer = null;
                                }
                                break;
                        }
                    }
                    // Moves on one event. After nextText the parser sits on the element's end tag,
                    // so this call steps past it.
                    eventType = xpp.next();
            }
        }
        catch (IOException e) {
            // Read and stream errors are logged and then wrapped. Parsing stops at the failure,
            // leaving config with whatever it had filled in so far.
            Log.e(TAG, e.toString());
            throw new RuntimeException(e);
        }
        catch (Exception e) {
            // Catches XmlPullParserException, including the wrong-root case, and any runtime
            // exception. A connection failure from getInputStream ends up wrapped twice.
            throw new RuntimeException(e);
        }
        finally {
            // The stream is closed on success and on failure. A close error is only logged, so it
            // never hides the outcome of the parse.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // A failed close is logged but not rethrown, so a successful parse still
                    // returns normally.
                    Log.e(TAG, e.toString());
                }
            }
        }
    }
}
