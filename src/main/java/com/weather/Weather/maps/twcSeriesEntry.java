/*
 * Holds one time frame of a map series, read from a DOM element's attributes by Load. Entries sort
 * by their numeric unixDate. A frame loaded as fast-forward takes its past flag and offset from
 * the element; any other frame is always marked past with offset -1.
 */
package com.weather.Weather.maps;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class twcSeriesEntry implements Comparable<Object> {
	protected String mStrDate;
	private String mStrUnixDate;
	private int mIntOffset;
	private boolean mBoolIsFF, mBoolIsPast;

	public boolean IsFastForward() {
		return mBoolIsFF;
	}

	public boolean IsPast() {
		return mBoolIsPast;
	}

	/**
	 * A null node returns early, leaving date, unixDate, offset and past flag unset.
	 */
	public void Load(final Node mSeriesNode, final boolean bIsFF) {
		final Element mSeriesElement;
		mBoolIsFF = bIsFF;
		mSeriesElement = (Element) mSeriesNode;
		if (mSeriesElement == null) {
			return;
		}
		mStrDate = mSeriesElement.getAttribute("date");
		mStrUnixDate = mSeriesElement.getAttribute("unixDate");
		// Non-fast-forward frames are always past and have no offset.
		if (!mBoolIsFF) {
			mIntOffset = -1;
			mBoolIsPast = true;
			return;
		}
		mIntOffset = -1;

		final String strIsPast = mSeriesElement.getAttribute("isPast");
		// Only the exact string "true" marks the frame as past; a missing attribute gives "" and
		// so counts as future.
		mBoolIsPast = strIsPast.equals("true");
		try {
			mIntOffset = Integer.parseInt(mSeriesElement
					.getAttribute("offset"));
		} catch (final Exception err) {
			// A missing or non-numeric offset leaves -1.
			mIntOffset = -1;
			return;
		}
	}

	/**
	 * Both unixDates are parsed as longs, so sorting throws NumberFormatException if either is
	 * missing or not numeric; a larger unixDate sorts later.
	 */
	public int compareTo(Object obj) {

		final twcSeriesEntry fc = (twcSeriesEntry) obj;

		final long me = Long.parseLong(getUnixDate());
		final long him = Long.parseLong(fc.getUnixDate());

		if (me > him) { // Greater than?
			return 1;
		} else if (me == him) { // Equal to?
			return 0;
		}
		return -11; // Otherwise, it's less than
	}

	public String getDate() {
		return mStrDate;
	}

	public int getOffset() {
		return mIntOffset;
	}

	public String getUnixDate() {
		return mStrUnixDate;
	}
}
