/*
 * Builds a date-sorted list of series frames from a DOM node and answers frame-index queries on
 * it. Load reads maxZoom, takes the node name as the series id, then picks a path: names ending in
 * "ff" load the "ff" children of the first child "series" element, other names load every direct
 * "series" child. Both paths append to the current list and then sort it, so ResetList must be
 * called before reloading or frames pile up. findFirstFuture caches its result, which ResetList
 * clears.
 */
package com.weather.Weather.maps;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class twcSeriesList {
	private ArrayList<twcSeriesEntry> mArrSeriesInfo;
	private String mStrSeriesId;
	private int mIntMaxZoom;
	private String mSeriesDate;
	private String mSeriesUnixDate;
	/**
	 * Cached index of the first non-past frame; -1 means not yet computed.
	 */
	private int mFirstFuture = -1;

	/**
	 * Also stores the inner series node's date and unixDate, which getSeriesDate and
	 * getSeriesUnixDate later return.
	 */
	private void LoadFastForwardList(final Node mSeriesNode) {
		Node mFFNode;
		final NamedNodeMap mSeriesAttrs;
		mSeriesAttrs = mSeriesNode.getAttributes();

		mSeriesDate = mSeriesAttrs.getNamedItem("date").getNodeValue();
		mSeriesUnixDate = mSeriesAttrs.getNamedItem("unixDate").getNodeValue();
		for (int mIntIndex = 0; mIntIndex < mSeriesNode.getChildNodes() // Get child series
				.getLength(); ++mIntIndex) {
			mFFNode = mSeriesNode.getChildNodes().item(mIntIndex);
			// Only nodes whose runtime class is this DOM implementation's element class are kept,
			// so text and whitespace nodes are skipped.
			if (mFFNode.getClass().getName()
					.compareToIgnoreCase("org.apache.harmony.xml.dom.ElementImpl") != 0) {
				continue;
			}
			if (mFFNode.getNodeName().compareToIgnoreCase("ff") != 0) {
				continue;
			}
			twcSeriesEntry mNewSeries;
			mNewSeries = new twcSeriesEntry();
			if (mNewSeries == null) {
				continue;
			}
			mNewSeries.Load(mFFNode, true);
			mArrSeriesInfo.add(mNewSeries);
		}

	}
	private void LoadFastForwardSeries(final Node mNode) {

		Node mFastForward = null;

		for (int mIntIndex = 0; mIntIndex < mNode.getChildNodes().getLength(); ++mIntIndex) { // Get
																								// the
																								// series
																								// that
																								// are
																								// children
																								// of
																								// the
																								// series
			final Node mSeriesNode = mNode.getChildNodes().item(mIntIndex);
			if (mSeriesNode.getClass().getName()
					.compareToIgnoreCase("org.apache.harmony.xml.dom.ElementImpl") != 0) {
				continue;
			}
			if (mSeriesNode.getNodeName().compareToIgnoreCase("series") == 0) {
				mFastForward = mSeriesNode;
				break;
			}
		}

		// If no child "series" element is found, nothing is added but the list is still sorted.
		if (mFastForward != null) {
			LoadFastForwardList(mFastForward);
		}
		SortListByDate();

	}

	private void LoadNormalList(final Node mSeriesNode) {

		Node mChildNode;

		for (int mIntIndex = 0; mIntIndex < mSeriesNode.getChildNodes() // Get child series
				.getLength(); ++mIntIndex) {
			mChildNode = mSeriesNode.getChildNodes().item(mIntIndex);
			if (mChildNode.getClass().getName()
					.compareToIgnoreCase("org.apache.harmony.xml.dom.ElementImpl") != 0) {
				continue;
			}
			if (mChildNode.getNodeName().compareToIgnoreCase("series") != 0) {
				continue;
			}
			twcSeriesEntry mNewSeries;
			mNewSeries = new twcSeriesEntry();
			if (mNewSeries == null) {
				continue;
			}
			mNewSeries.Load(mChildNode, false);
			mArrSeriesInfo.add(mNewSeries);
		}
		SortListByDate();
	}

	private void LoadSeriesAttributes(final Node mSeriesNode) {
		final Element mSeriesElement;

		// The cast requires the loaded node to be an Element, or a ClassCastException is thrown.
		mSeriesElement = (Element) mSeriesNode;
		if (mSeriesElement == null) {
			return;
		}
		final String mStrMaxZoom = mSeriesElement.getAttribute("maxZoom");
		// A missing or unparsable maxZoom leaves the previous value, 0 on a new object.
		if (mStrMaxZoom == null || mStrMaxZoom.length() <= 0) {
			return;
		}
		try {
			mIntMaxZoom = Integer.parseInt(mStrMaxZoom);
		} catch (final NumberFormatException mException) {
			return;
		}
	}

	public twcSeriesList() {
		ResetList();
	}

	private void SortListByDate() {
		Collections.sort(mArrSeriesInfo);
		return;
	}

	public void Load(final Node mNode) {
		LoadSeriesAttributes(mNode);
		mStrSeriesId = mNode.getNodeName();
		if (mStrSeriesId.endsWith("ff")) {
			LoadFastForwardSeries(mNode);
			return;
		}
		LoadNormalList(mNode);
	}

	public void ResetList() {
		mArrSeriesInfo = new ArrayList<twcSeriesEntry>();
		mFirstFuture = -1;
	}

	/**
	 * No bounds check, so an out-of-range frame throws IndexOutOfBoundsException, unlike getDate,
	 * which returns "N/A".
	 */
	public String findDateForFrame(final int intFrameNum) {
		final twcSeriesEntry mSeriesInfo = mArrSeriesInfo.get(intFrameNum);
		return mSeriesInfo.getDate();
	}

	public int findFirstFuture() {
		// The cache is used only when it is positive, so a first future frame at index 0 is
		// searched for again on each call.
		if( mFirstFuture>0) {
			return( mFirstFuture);
		}
		int n = getSeriesSize();
		twcSeriesEntry el;
		for( int i=0; i<n; ++i) {
			el = mArrSeriesInfo.get(i);
			if( !el.IsPast()) {
				mFirstFuture = i;
				return( i);
			}
		}
		// With no future frame, 0 is returned and nothing is cached.
		return( 0);
	}
	
	/**
	 * Returns the largest date by string ordering, starting from "0", so an empty list returns
	 * "0".
	 */
	public String findRecentDate() {
		String newRes, ret = "0";
        for (int ii = 0; ii < mArrSeriesInfo.size(); ii++) {
            try {
	        	final twcSeriesEntry mSeriesInfo = mArrSeriesInfo.get(ii);
            	newRes = mSeriesInfo.getDate();
            	if (ret.compareTo(newRes) < 0) {  // strcmp < 0 if left < right
            		ret = newRes;
            	}
            } catch (Exception err) {
                // Skip entries whose date cannot be compared
            }
        }
		return( ret);
	}
	
	/**
	 * Counts frames from the first future one to the end: with 10 frames and the first future at
	 * index 7 this gives 3. With no future frame findFirstFuture returns 0, so the whole size is
	 * returned.
	 */
	public int getFutureDepth() {    	
		return( getSeriesSize() - findFirstFuture());
	}
	
	/**
	 * Like findDateForFrame, this has no bounds check.
	 */
	public String findUnixDateForFrame(final int intFrameNum) {
		final twcSeriesEntry mSeriesInfo = mArrSeriesInfo.get(intFrameNum);
		return mSeriesInfo.getUnixDate();
	}

	/**
	 * Both out-of-range cases return "N/A" instead of throwing.
	 */
	public String getDate(final int intFrameNum) {
		if (intFrameNum < 0) {
			return "N/A";
		}
		if (intFrameNum >= mArrSeriesInfo.size()) {
			return "N/A";
		}

		final twcSeriesEntry mSeriesInfo = mArrSeriesInfo.get(intFrameNum);
		return mSeriesInfo.getDate();
	}

	public Integer getMaxZoom() {
		return mIntMaxZoom;
	}

	public String getSeriesDate() {
		return mSeriesDate;
	}
	
	public String getSeriesId() {
		return mStrSeriesId;
	}

	public Integer getSeriesSize() {
		return mArrSeriesInfo.size();
	}

	public String getSeriesUnixDate() {
		return mSeriesUnixDate;
	}

	/**
	 * Bounds-checked the same way as getDate.
	 */
	public String getUnixDate(final int intFrameNum) {
		if (intFrameNum < 0) {
			return "N/A";
		}

		if (intFrameNum >= mArrSeriesInfo.size()) {
			return "N/A";
		}

		final twcSeriesEntry mSeriesInfo = mArrSeriesInfo.get(intFrameNum);

		return mSeriesInfo.getUnixDate();
	}

}
