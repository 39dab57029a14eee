/*
 * Stores each widget's settings in its own SharedPreferences file, named by a fixed prefix plus
 * the widget id. Static helpers let other components read, test and clear that file. The activity
 * runs as the tab inside WeatherGadgetConfigure and registers itself with it. It points its
 * preference manager at the widget's file and loads the XML preferences. Locations from the parent
 * come in as handler messages and are saved with done=false; done() saves them with done=true and
 * then refreshes the widgets.
 */
package com.weather.Weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.weather.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.LocationType;

import java.util.Map;

public class WeatherGadgetConfigurePreferences extends PreferenceActivity {

    static final String TAG = "WeatherGadgetConfigurePreferences";
    /**
     * With widget id 42, the file name is "com.weather.gadget.WeatherGadgetProvider42".
     */
    private static final String PREFS_NAME_PREFIX = "com.weather.gadget.WeatherGadgetProvider";
    /**
     * GOT_LOC and SAVEING are the message codes that handler switches on.
     */
    private static final int GOT_LOC = 1;
    private static final int SAVEING = 2;
    EditTextPreference mNickname;
    int mGadgetId = 0;
    String mLocation;
    private int mLocationType;
    /**
     * Set once a location arrives through setLocation, and passed to refreshGadget by done().
     */
    private boolean mGotLoc = false;
    EditText mGadgetLocation;

    /**
     * Writes the "init" key so the file is never empty, which makes doesGadgetHaveConfig return
     * true from this point on.
     */
    public static void initPrefs(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = gadgetDefaults.edit();
        edit.putBoolean("init", true);
        edit.commit();
    }

    public static Uri getGadgetRingtone(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String ring = gadgetDefaults.getString("gadget_config_severe_audio", null);
        // Both a missing value and an empty string give null, so callers get either a parsed Uri
        // or null.
        if ((ring == null) || (ring.length() == 0)) {
            return null;
        }
        Uri result = Uri.parse(ring);
        return result;
    }

    public static boolean getGadgetVibrate(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Boolean vibrate = gadgetDefaults.getBoolean("gadget_config_severe_vibrate", false);
        return vibrate;
    }

    public static int getGadgetNotificationFilter(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The filter is stored as a string and parsed here; the default "-1" parses to -1, and a
        // non-numeric value throws NumberFormatException.
        String filterString = gadgetDefaults.getString("settings_severe_filter", "-1");
        int filterInt = Integer.parseInt(filterString);
        return filterInt;
    }


    /**
     * True once the file holds any key, and initPrefs alone is enough for that.
     */
    public static boolean doesGadgetHaveConfig(Context context, int gadgetId) {

        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Map<String, ?> all = gadgetDefaults.getAll();
        return !all.isEmpty();
    }

    /**
     * Removes every key of this widget, including "init" and "done", so doesGadgetHaveConfig and
     * isGadgetConfigDone both become false.
     */
    public static void deleteGadgetPref(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = gadgetDefaults.edit();
        edit.clear();
        edit.commit();

    }

    public static boolean isGadgetConfigDone(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (gadgetDefaults == null) {
            return false;
        }
        // "done" becomes true only through saveLocPrefs(true), which done() calls.
        boolean done = gadgetDefaults.getBoolean("done", false);
        return done;
    }

    public static boolean doesGadgetMatchLoc(Context context, int gadgetId, String loc, LocationType type) {
        // Calls equals on the given loc, so it must not be null; when the widget has no stored
        // key, the result is false.
        if (loc.equals(getGadgetLocKey(context, gadgetId))
            && type.equals(getGadgetLocType(context, gadgetId))) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isGadgetLBS(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean done = gadgetDefaults.getBoolean("done", false);
        // The stored "gadget_lbs" value counts only after configuration is finished.
        if (done) { // only once the gadget is configured
            return gadgetDefaults.getBoolean("gadget_lbs", false);
        } else {
            return false;
        }
    }

    public static String getGadgetLocKey(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return gadgetDefaults.getString("loc", null);
    }

    public static LocationType getGadgetLocType(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing type reads as 0 here, then goes through LocationType.getMember.
        int locType =  gadgetDefaults.getInt("type", 0);
        return LocationType.getMember(locType);
    }

    public static String getGadgetDisp(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String locUI =  gadgetDefaults.getString("gadget_nickname", null);
        return locUI;
    }

    public static DataConverter.UnitType getGadgetUnits(Context context, int gadgetId) {
        String prefsName = PREFS_NAME_PREFIX + gadgetId;
        SharedPreferences gadgetDefaults = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Units default to "E" when the widget has none stored.
        String units = gadgetDefaults.getString("settings_units", "E");
        return DataConverter.getUnitType(units);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only the configure action builds the screen; any other action leaves the activity empty.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            // Preset to cancelled, so this activity reports a cancel unless something later
            // changes the result.
            setResult(RESULT_CANCELED);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mGadgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if (mGadgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }

            // The file is marked first, so the widget counts as having a config while this screen
            // is open.
            initPrefs(this, mGadgetId);
            ((WeatherGadgetConfigure) getParent()).setChild(this);

            PreferenceManager prefMgr =  getPreferenceManager();
            // Ties the XML preferences to this widget's own file, so nickname and other settings
            // are stored per widget.
            prefMgr.setSharedPreferencesName(PREFS_NAME_PREFIX + mGadgetId);

            SharedPreferences prefs  = prefMgr.getSharedPreferences();
            addPreferencesFromResource(R.xml.gadget_preferences);
            // Earlier values are restored so a save without a new location keeps them.
            mLocation = prefs.getString("loc", null);
            mLocationType = prefs.getInt("type", 1);
            mNickname = (EditTextPreference) findPreference("gadget_nickname");
            String nicknameString = prefs.getString("gadget_nickname", null);
            if (nicknameString != null) {
                mNickname.setSummary(nicknameString);
            }
            mNickname.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    mNickname.setSummary((String) value);
                    return true;
                }
            });

        }
    }


    /**
     * GOT_LOC stores the location with done=false; SAVEING saves with done=true.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GOT_LOC:
                    mGotLoc = true;
                    Bundle b = msg.getData();
                    mLocation = b.getString("loc");
                    mLocationType = b.getInt("type");
                    saveLocPrefs(false);
                    break;
                case SAVEING:
                    saveLocPrefs(true);
                default:
                    break;
            }
        }
    };

    /**
     * The location is posted to the handler rather than written here, so the prefs are saved when
     * the handler runs the message.
     */
    public void setLocation(String location, LocationType type) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putSerializable("loc", location);
        b.putInt("type", type.getValue());
        msg.setData(b);
        msg.what = GOT_LOC;
        handler.sendMessage(msg);
    }

    /**
     * Re-registers with the parent and hands the search request to it; returning false means this
     * activity starts no search itself.
     */
    public boolean onSearchRequested() {
        WeatherGadgetConfigure parent = (WeatherGadgetConfigure) getParent();
        parent.setChild(this);
        parent.onSearchRequested();
        return false;
    }
    /**
     * Prefs are committed with done=true before the refresh, so the refresh already sees the
     * widget as configured.
     */
    public void done() {
        saveLocPrefs(true);
        WeatherGadgetProvider.refreshGadget(getApplicationContext(), this, mGadgetId, mGotLoc);
    }

    protected void saveLocPrefs(boolean isDone) {
        // commit writes synchronously, so readers that run after this call see the new values.
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putString("loc", mLocation);
        editor.putInt("type", mLocationType);
        editor.putBoolean("done", isDone);
        editor.commit();
    }

}
