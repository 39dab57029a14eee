/*
 * Downloads and parses the tropical weather XML from a fixed URL. newConnection builds a Request
 * whose receiver, PassThruReceiver, buffers the response bytes, and submit hands that Request to
 * ConnectionManager. On completion the bytes become a string and go through a SAX parse with
 * TropicalWeatherContentHandler, which groups "para" elements into regions, events and phrases.
 * The resulting TropicalWeather, or an error message, is then passed to the caller's
 * TropicalWeatherReceiver.
 */
package com.weather.requests;

import android.util.Log;
import android.util.Xml;

import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.dal.net.ConnectionManager;
import com.weather.dal.net.ConnectionReceiver;
import com.weather.dal.net.Request;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TropicalWeatherConnection {
	private static final String TROPICAL_WEATHER_URL = "http://data.example/newscenter/tropical/data/tropical_mobile.xml";

	private Request request;
	private final TropicalWeatherReceiver tropicalWeatherReceiver;

	private TropicalWeatherConnection(TropicalWeatherReceiver tropicalWeatherReceiver,
			Object userdata) {
		if (tropicalWeatherReceiver == null) {
			Log.e("DAL", "tropicalWeatherReceiver is null");
			throw new IllegalArgumentException("tropicalWeatherReceiver is null");
		}
		// PassThruReceiver is an inner class, so it can reach request and tropicalWeatherReceiver
		// of this connection when the callbacks run.
		request = Request.newRequest(new PassThruReceiver(), TROPICAL_WEATHER_URL);
		request.setUserData(userdata);
		this.tropicalWeatherReceiver = tropicalWeatherReceiver;
	}

	/**
	 * @param userdata
	 *            Application specific supplemental data that is persisted with
	 *            the request and returned in the Receiver callbacks
	 */
	static TropicalWeatherConnection newConnection(TropicalWeatherReceiver tropicalWeatherReceiver,
			Object userdata) {
		return new TropicalWeatherConnection(tropicalWeatherReceiver, userdata);
	}

	void cancel() {
		ConnectionManager.INSTANCE.cancel(request);
	}

	Request getRequest() {
		return request;
	}

	void send() {
	}

	/**
	 * Sends the request through ConnectionManager; the result comes back later through
	 * PassThruReceiver.
	 */
	void submit() {
		ConnectionManager.INSTANCE.send(request);
	}

	private class PassThruReceiver extends ConnectionReceiver {

		PassThruReceiver() {
			// out is inherited from ConnectionReceiver; setting it to a ByteArrayOutputStream is
			// what makes the cast in onCompletion valid.
			out = new ByteArrayOutputStream();
		}

		@Override
		protected void onCompletion(int statusCode, boolean fromCache, Object userdata) {
			// create the weather object from the bytes downloaded
			ByteArrayOutputStream arrayOut = (ByteArrayOutputStream) out;
			// ByteArrayOutputStream.toString() decodes the bytes with the platform default
			// charset.
			String s = arrayOut.toString();
			cleanup();

			TropicalWeatherContentHandler handler = new TropicalWeatherContentHandler();
			// On a parse failure the error goes to onError and the method returns, so onCompletion
			// is not called for that response.
			try {
				Xml.parse(s, handler);
			} catch (SAXException e) {
				e.printStackTrace();
				Log.e("DAL", e.toString());
				tropicalWeatherReceiver.onError(e.toString(), request.getUserData());
				return;
			}
			TropicalWeather tropicalWeather = handler.getTropicalWeather();

			tropicalWeatherReceiver.onCompletion(tropicalWeather, request.getUserData());

		}

		@Override
		protected void onError(String message, int statusCode, Object userdata) {
			// Prefixes the message with the app's tropical_weather string resource.
			tropicalWeatherReceiver.onError(ControllerImpl.getAppContext().getString(R.string.tropical_weather) + message, userdata);
		}
	}

	/**
	 * SAX handler that builds the report from element text. date, time, synopsis and headline are
	 * stored directly. Each non-empty "para" is classified: all-uppercase text starts a region,
	 * text not starting with "-" starts an event, and anything else is a phrase of the current
	 * event. endDocument closes what is still open and builds the TropicalWeather.
	 */
	private static class TropicalWeatherContentHandler implements ContentHandler {

		private TropicalWeather tropicalWeather;
		private String value;
		private String regionName;
		private String eventName;
		private ArrayList<String> phrases;
		private ArrayList<TropicalWeather.TropicalWeatherEvent> events;
		private ArrayList<TropicalWeather.TropicalWeatherRegion> regions;
		private String date;
		private String time;
		private String synopsis;
		private String headline;

		/**
		 * An event is added only once a name exists; the phrases list is copied by the
		 * TropicalWeatherEvent constructor.
		 */
		private void closeEvent() {
			if (eventName != null) {
				TropicalWeather.TropicalWeatherEvent event = new TropicalWeather.TropicalWeatherEvent(eventName,
						phrases);
				events.add(event);
			}
		}

		/**
		 * A region is added even when it has no events. The region named "" from startDocument is
		 * therefore added when the first all-uppercase para arrives.
		 */
		private void closeRegion() {
			TropicalWeather.TropicalWeatherRegion region = new TropicalWeather.TropicalWeatherRegion(regionName,
					events);
			regions.add(region);
		}

		/**
		 * Non-letters are ignored, so "HURRICANE 12" and text with no letters at all, such as
		 * "123", both count as all-uppercase.
		 */
		private static boolean isAllUpper(String str) {
			for (char c : str.toCharArray()) {
				if (Character.isLetter(c) && !Character.isUpperCase(c)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * SAX may split text into several chunks. The chunks are joined as they are and the whole
		 * text is trimmed in endElement.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			String s = new String(ch, start, length);
			if (value == null) {
				value = s;
			} else {
				value += s;
			}
		}

		/**
		 * Must run after every para has been seen; it adds the last open event to the last region
		 * and that region to the list.
		 */
		public void endDocument() throws SAXException {
			// create a new tropical event for the last open event
			closeEvent();
			closeRegion();
			tropicalWeather = new TropicalWeather(headline, synopsis, date, time, regions);
		}

		/**
		 * The uppercase test runs before the dash test, so a para like "- NONE" starts a region
		 * instead of becoming a phrase.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (value != null) {
				value = value.trim();
			}
			if (qName.equals("date")) {
				date = value;
			} else if (qName.equals("time")) {
				time = value;
			} else if (qName.equals("synopsis")) {
				synopsis = value;
			} else if (qName.equals("headline")) {
				headline = value;
			} else if (qName.equals("para") && value != null && value.length() > 0) {
				if (isAllUpper(value)) {
					closeEvent();
					// Clearing the name keeps the event just closed from being added again by the
					// next closeEvent call or by endDocument.
					eventName = null;
					closeRegion();
					// The old list was copied into the closed region, so a fresh list keeps the
					// new region's events separate.
					events = new ArrayList<TropicalWeather.TropicalWeatherEvent>();
					regionName = value;
				} else if (!value.startsWith("-")) {
					closeEvent();
					phrases = new ArrayList<String>();
					eventName = value;
				} else {
					// A dash phrase that arrives before any event name gets an event named "" to
					// hold it.
					if (eventName == null) {
						phrases = new ArrayList<String>();
						eventName = "";
					}
					// Phrases keep their leading dash; REMOVE_DASH in TropicalWeather can strip "-
					// " when the story is built.
					phrases.add(value);
				}
			}
		}

		public void endPrefixMapping(String prefix) throws SAXException {

		}

		public TropicalWeather getTropicalWeather() {
			return tropicalWeather;
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

		}

		public void processingInstruction(String target, String data) throws SAXException {

		}

		public void setDocumentLocator(Locator locator) {

		}

		public void skippedEntity(String name) throws SAXException {

		}

		/**
		 * Resets all parse state so every region, event and phrase list starts empty.
		 */
		public void startDocument() throws SAXException {
			regionName = "";
			eventName = null;
			phrases = new ArrayList<String>();
			events = new ArrayList<TropicalWeather.TropicalWeatherEvent>();
			regions = new ArrayList<TropicalWeather.TropicalWeatherRegion>();
			value = null;
		}

		public void startElement(String uri, String localName, String qName, Attributes atts)
				throws SAXException {
			// Clearing value at each start tag means an element's text is whatever arrived since
			// the most recent start tag, including text after a nested child closes.
			value = null;
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException {

		}

	}
}
