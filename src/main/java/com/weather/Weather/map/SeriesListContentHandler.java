/*
 * Builds a SeriesList from series-list XML as SAX events arrive, matching on each element's
 * qualified name. Start tags save attributes into fields and open fresh collections. End tags turn
 * these into objects and hand them upward: ff entries into the current series, series into the
 * current overlay's list, overlays into the seriesInfo map, and seriesInfo into the SeriesList
 * made when tiles closes. This depends on the nesting tiles, seriesInfo, overlay, series, ff.
 * getSeriesTiles returns null until tiles has ended.
 */
package com.weather.Weather.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SeriesListContentHandler implements ContentHandler {

    private SeriesList seriesTiles;

	private SeriesList.SeriesInfo seriesInfo;

	private Map<String, SeriesList.SeriesInfo.Overlay> overlayMap;

	private List<SeriesList.SeriesInfo.Overlay.Series> seriesList;

	private List<SeriesList.SeriesInfo.Overlay.FastForwardSeries.FastForward> fastForwardList;

	/**
	 * Attribute values of the latest element of each kind, kept from its start tag to its end tag;
	 * SAX gives null for a missing attribute.
	 */
	String overlay_maxZoom;
	String overlay_nativex;
	String overlay_nativeZoom;

	String series_date;
	String series_unixDate;

	String ff_date;
	String ff_unixDate;
	String ff_offset;
	String ff_isPast;
	
	String tiles_timestamp;
	String tiles_localZone;
	String tiles_offset;
    
    public SeriesList getSeriesTiles() {
        return this.seriesTiles;
    }

    public void setDocumentLocator(final Locator locator) {
        // The locator is not used.
    }

    public void startDocument() throws SAXException {
        // Start of Tiles document event.
    }

    public void endDocument() throws SAXException {
        // End of Tiles document event.
    }

    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
        // Start of prefix/URI mapping event.
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        // End of prefix/URI mapping event.
    }

    /**
     * Dispatches on the qualified name; uri and localName are unused.
     */
    public void startElement(String uri, String localName, final String element, final Attributes attributes) throws SAXException {
        if (element.equals("tiles")) {
        	tiles_timestamp = attributes.getValue("timestamp");
        	tiles_localZone = attributes.getValue("localZone");
        	tiles_offset = attributes.getValue("offset");
        } else if (element.equals("seriesInfo")) {
        	overlayMap = new HashMap<String, SeriesList.SeriesInfo.Overlay>();
        } else if (element.equals("series")) {
        	series_date = attributes.getValue("date");
        	series_unixDate = attributes.getValue("unixDate");
        	// Each series starts a new ff list, so entries never carry over between series.
        	fastForwardList = new ArrayList<SeriesList.SeriesInfo.Overlay.FastForwardSeries.FastForward>();
        } else if (element.equals("ff")) {
        	ff_date = attributes.getValue("date");
        	ff_unixDate = attributes.getValue("unixDate");
        	ff_offset = attributes.getValue("offset");
        	ff_isPast = attributes.getValue("isPast");
        } else { // Turns out the overlay label is the element
        	// Any other name, including an unexpected one, starts an overlay labelled by the
        	// element name, and its series list is reset here.
        	overlay_maxZoom = attributes.getValue("maxZoom");
        	overlay_nativex = attributes.getValue("native");
        	overlay_nativeZoom = attributes.getValue("nativeZoom");
        	seriesList = new ArrayList<SeriesList.SeriesInfo.Overlay.Series>();
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("tiles")) {
            // Uses seriesInfo, which stays null unless a seriesInfo element ended first.
            seriesTiles = new SeriesList(tiles_timestamp, tiles_localZone, tiles_offset, seriesInfo);
        } else if (qName.equals("seriesInfo")) {
        	seriesInfo = new SeriesList.SeriesInfo(overlayMap);
        	// Cleared so that each later seriesInfo start creates a new map.
        	overlayMap = null;
        } else if (qName.equals("series")) {
        	// A series with ff children becomes a FastForwardSeries that takes over the list, so
        	// the field is dropped. A plain series leaves its empty list to be replaced at the
        	// next series start.
        	if (fastForwardList.size() > 0) {
	        	seriesList.add(new SeriesList.SeriesInfo.Overlay.FastForwardSeries(series_date, series_unixDate, fastForwardList));
	        	fastForwardList = null;
        	} else {
	        	seriesList.add(new SeriesList.SeriesInfo.Overlay.Series(series_date, series_unixDate));        		
        	}
        } else if (qName.equals("ff")) {
        	// A missing isPast becomes "false", because FastForward calls equalsIgnoreCase on it.
        	if (ff_isPast == null) {
        		ff_isPast = "false";
        	}
        	fastForwardList.add(new SeriesList.SeriesInfo.Overlay.FastForwardSeries.FastForward(ff_date, ff_unixDate, ff_offset, ff_isPast));
        } else {  // Turns out the overlay label is the element
        	// A missing maxZoom, native or nativeZoom makes the Overlay constructor throw
        	// NumberFormatException. A repeated label replaces the earlier overlay in the map.
        	overlayMap.put(qName, new SeriesList.SeriesInfo.Overlay(overlay_maxZoom, overlay_nativex, overlay_nativeZoom, qName, seriesList));
        	seriesList = null;
        }
    }

    public void characters(char buf[], int offset, int len) throws SAXException {
        // Character have not data to contribute
    }

    public void ignorableWhitespace(char buf[], int offset, int len) throws SAXException {
        // White space has no data to contribute
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

}
