/*
 * Holds a parsed series list: the document's timestamp, local zone name and offset as given, plus
 * per-overlay frame lists keyed by overlay name. Each frame lookup takes an OverlayLayer and finds
 * its overlay by getName(). An assertion fails when that name is missing. Frames are read by index
 * in the order the parser stored them. The nested types are the overlay, its frames, and the
 * fast-forward entries a frame can carry.
 */
package com.weather.Weather.map;

import com.weather.Weather.map.options.OverlayLayer;
import com.weather.Weather.util.FastTimeZone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import junit.framework.Assert;

public final class SeriesList {

    private final String timestamp;

    /**
     * Zone name as it appeared in the document; localTimeZone is resolved from it once, in the
     * constructor.
     */
    private final String localZone;

    private final TimeZone localTimeZone;

    private final String offset;

    private final SeriesInfo seriesInfo;

    /**
     * Shared by all instances; getFormattedFrameDate sets its time on each call.
     */
    private static final Calendar dtCal = new GregorianCalendar(FastTimeZone.getTimeZone("GMT"));

    /**
     * 12-hour clock with an AM/PM marker, e.g. 01:00 PM. It is shared, and each
     * getFormattedFrameDate call resets its zone.
     */
    private static final SimpleDateFormat fsDate = new SimpleDateFormat("hh:mm a");

    public SeriesList(String timestamp, String localZone, String offset, SeriesInfo seriesInfo) {
        this.timestamp = timestamp;
        this.localZone = localZone;
        this.localTimeZone = FastTimeZone.getTimeZone(localZone);
        this.offset = offset;
        this.seriesInfo = seriesInfo;
    }

    /**
     * Parses the frame's unixDate as milliseconds, adds the local zone's offset at that instant,
     * then formats the result in timeZone. Example: unixDate 0, a local offset of +1 hour and a
     * GMT timeZone give 3600000 ms, printed as 01:00 AM. A bad index throws
     * IndexOutOfBoundsException, and a non-numeric unixDate throws NumberFormatException.
     */
    public String getFormattedFrameDate(OverlayLayer overlayLayer, TimeZone timeZone, int index) {
        final SeriesInfo.Overlay overlay = seriesInfo.overlays.get(overlayLayer.getName());
        Assert.assertNotNull("getFormattedFrameDate", overlay);
        long d = Long.parseLong(overlay.getSeriesList().get(index).getUnixDate());
        dtCal.setTimeInMillis(d + localTimeZone.getOffset(d));
        fsDate.setTimeZone(timeZone);
        return fsDate.format(dtCal.getTime());
    }

    /**
     * Returns the frame's date text as parsed, with no conversion.
     */
    public String getFrameDate(OverlayLayer overlayLayer, int index) {
        final SeriesInfo.Overlay overlay = seriesInfo.overlays.get(overlayLayer.getName());
        Assert.assertNotNull("getFrameDate", overlay);
        return overlay.getSeriesList().get(index).getDate();
    }

    public String getLocalZone() {
        return localZone;
    }

    /**
     * Returns the first min(numFrames, frame count) dates in stored order, so asking for 5 of 3
     * frames gives 3. A negative numFrames makes the ArrayList constructor throw
     * IllegalArgumentException before the lookup.
     */
    public List<String> getMostRecentFrameDates(OverlayLayer overlayLayer, int numFrames) {
        final List<String> dateList = new ArrayList<String>(numFrames);
        final SeriesInfo.Overlay overlay = seriesInfo.overlays.get(overlayLayer.getName());
        Assert.assertNotNull("getMostRecentFrameDates", overlay);
        final List<SeriesInfo.Overlay.Series> seriesList = overlay.getSeriesList();
        for (int idx = 0, max = Math.min(numFrames, seriesList.size()); idx < max; ++idx) {
            SeriesInfo.Overlay.Series series = seriesList.get(idx);
            dateList.add(series.getDate());
        }
        return dateList;
    }

    /**
     * Zero when the overlay had no series elements.
     */
    public int getNumFrames(OverlayLayer overlayLayer) {
        final SeriesInfo.Overlay overlay = seriesInfo.overlays.get(overlayLayer.getName());
        Assert.assertNotNull("getNumFrames", overlay);
        return overlay.getSeriesList().size();
    }

    public String getOffset() {
        return offset;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Keyed by overlay label, which is the XML element name the parser saw.
     */
    public static class SeriesInfo {

        private final Map<String, Overlay> overlays;

        public SeriesInfo(Map<String, Overlay> overlays) {
            this.overlays = overlays;
        }

        public static class Overlay {

            private final String label;

            private final int maxZoom;

            private final int nativex;

            private final int nativeZoom;

            private final List<Series> seriesList;

            private final boolean isFastForward;

            /**
             * Numeric attributes arrive as strings and are parsed here, so a null or non-integer
             * value throws NumberFormatException.
             */
            public Overlay(String maxZoom, String nativex, String nativeZoom, String label, List<Series> seriesList) {
                this.label = label;
                this.maxZoom = Integer.parseInt(maxZoom);
                this.nativex = Integer.parseInt(nativex);
                this.nativeZoom = Integer.parseInt(nativeZoom);
                // Read-only view of the caller's list; getSeriesList wraps it again.
                this.seriesList = Collections.unmodifiableList(seriesList);
                // An overlay is fast-forward when its label ends in "ff"; a null label throws
                // NullPointerException.
                this.isFastForward = label.endsWith("ff");
            }

            public String getLabel() {
                return label;
            }

            public int getMaxZoom() {
                return maxZoom;
            }

            public int getNativeZoom() {
                return nativeZoom;
            }

            public int getNativex() {
                return nativex;
            }

            public List<Series> getSeriesList() {
                return Collections.unmodifiableList(seriesList);
            }

            public boolean isFastForward() {
                return isFastForward;
            }

            /**
             * Both dates stay as text; unixDate is parsed only when a frame is formatted.
             */
            public static class Series {

                private final String date;

                private final String unixDate;

                public Series(String date, String unixDate) {
                    this.date = date;
                    this.unixDate = unixDate;
                }

                public String getDate() {
                    return date;
                }

                public String getUnixDate() {
                    return unixDate;
                }
            }

            /**
             * The parser builds this type only for a series that had ff children.
             */
            public static class FastForwardSeries extends Series {

                private final List<FastForward> fastForwards;

                public FastForwardSeries(String date, String unixDate, List<FastForward> fastForwards) {
                    super(date, unixDate);
                    this.fastForwards = Collections.unmodifiableList(fastForwards);
                }

                public List<FastForward> getFastForwards() {
                    return Collections.unmodifiableList(fastForwards);
                }

                public static class FastForward {

                    private final String date;

                    private final String unixDate;

                    private final int offset;

                    private final boolean isPast;

                    /**
                     * isPast is true only for "true" in any letter case. A null value throws,
                     * which the parser avoids by defaulting it to "false". offset must be an
                     * integer string.
                     */
                    public FastForward(String date, String unixDate, String offset, String isPast) {
                        super();
                        this.date = date;
                        this.unixDate = unixDate;
                        this.offset = Integer.parseInt(offset);
                        this.isPast = isPast.equalsIgnoreCase("true");
                    }

                    public String getDate() {
                        return date;
                    }

                    public int getOffset() {
                        return offset;
                    }

                    public String getUnixDate() {
                        return unixDate;
                    }

                    public boolean isPast() {
                        return isPast;
                    }

                }
            } // end FastForwardSeries

        }

    }

}
