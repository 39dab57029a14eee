package com.weather.Weather.widgets;

import com.weather.dal.LocationType;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;

import java.util.HashMap;
import java.util.Set;

/**
 * Maps each location key, either "<key>:<type>" or "**FOLLOW_ME**", to the list of widgets showing
 * it.
 */
public class LocationsForWidgets extends HashMap<String, WidgetList> {

    private static final long serialVersionUID = 3180192931814382973L;

    public void addFollowMe(int widgetId, String providerClassName) {
        WidgetList wl = get("**FOLLOW_ME**");
        if (wl == null) {
            wl = new WidgetList();
            put("**FOLLOW_ME**", wl);
        }
        wl.add(widgetId, providerClassName);
    }

    /**
     * This is something of a hack.
     * Since we can't really stuff a value of null into a hash
     * we add the local place with a widget id of -1
     */
    public void addHomeLoc(String locID) {
        WidgetList wl = get(locID);
        if (wl == null) {
            wl = new WidgetList();
            put(locID, wl);
        }
        wl.add(Integer.valueOf(-1));
    }

    public void addWidget(String locID, String providerClassName, int widgetId) {
        WidgetList wl = get(locID);
        if (wl == null) {
            wl = new WidgetList();
            put(locID, wl);
        }
        wl.add(widgetId, providerClassName);
    }

    public Set<String> getLocs() {
        return keySet();
    }


    public boolean hasFindMe() {
        WidgetList wl = get("**FOLLOW_ME**");
        if ((wl != null) && !wl.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A location with no widget list never needs daily data.
     */
    public boolean needsDaily(String locID) {
        boolean result = false;

        WidgetList list = get(locID);
        if (list == null) {
            result = false;
        } else {
            result = list.needsDaily();
        }

        return result;
    }

    /**
     * called when a widget is deleted; removes it from the widget lists.
     * if the last widget of a location is deleted, the location is deleted from the DAL too
     * @return true if we deleted the follow me location
     */
    public boolean removeWidgetId(Integer widgetId, TwcAccessLayer dal) {
        boolean deleteFollowMeLocation = false;
        // The scan stops as soon as the follow-me list empties, so later keys are not visited for
        // this widget id.
        for (String locID:keySet()) {
            WidgetList wids = get(locID);
            if (wids.remove(widgetId)) {
                if (wids.isEmpty()) {
                    if (locID.equals("**FOLLOW_ME**")) {
                        deleteFollowMeLocation = true;
                        break;
                    } else {
                        // keys have the form "<key>:<type>"
                        int indexOfColon = locID.indexOf(":");
                        // Every other key must contain a colon, e.g. "abc:4" gives key "abc" and
                        // type member 4; with no colon indexOf returns -1 and substring throws.
                        TwcLocations.TwcLocation loc = dal.getLocationFromList(locID.substring(0, indexOfColon), LocationType.getMember(Integer.parseInt(locID.substring(indexOfColon + 1))));
                        // A place the widget shares with the app stays the app's, and the app may
                        // have deleted it already.
                        if (loc != null)
                            dal.deleteLocation(loc);
                    }
                }
            }
        }
        if (!deleteFollowMeLocation) {
            return false;
        }
        // The follow-me location is deleted only if the DAL says it came from follow-me; otherwise
        // the result is false.
        TwcLocations.TwcLocation followMe = dal.getFollowMeLocation();
        if (followMe != null) {
            boolean isFollowMe = followMe.getFromFollowMe();
            if (isFollowMe) {
                dal.deleteLocation(followMe);
                return true;
            }
        }
        return false;
    }

}
