package com.weather.Weather.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.List;

/**
 * Reads an RSS/MRSS video feed: each item's title, link (the video) and thumbnail (the url
 * attribute of media:thumbnail, or its text).
 */
public class XmlPullFeedParser extends BaseFeedParser {

	public XmlPullFeedParser(String feedUrl) {
		super(feedUrl);
	}

	/**
	 * Adds one VideoMessage per item to the list. Read and parse errors are thrown as
	 * RuntimeException.
	 */
	public void parse(final List<VideoMessage> list) {
		XmlPullParser parser = Xml.newPullParser();
		InputStream in = getInputStream();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			VideoMessage current = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (name.equalsIgnoreCase(ITEM)) {
						current = new VideoMessage();
					} else if (current != null) {
						if (name.equalsIgnoreCase(TITLE)) {
							current.setTitle(parser.nextText().trim());
						} else if (name.equalsIgnoreCase(LINK)) {
							current.setVideoLink(parser.nextText().trim());
						} else if (name.equalsIgnoreCase(THUMBNAIL)) {
							String url = parser.getAttributeValue(null, "url");
							current.setThumbnailLink(url != null ? url : parser.nextText().trim());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(ITEM) && current != null) {
					list.add(current);
					current = null;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}
}
