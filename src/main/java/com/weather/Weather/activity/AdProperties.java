/*
 * Holds the page and placement values an ad request is built from, all kept as strings. An unset
 * entry or URL reads back as "nl", and the ad flag is fixed at "ads_y". The page number can be set
 * from an int but is stored as text.
 */
package com.weather.Weather.activity;

public class AdProperties {

	private String pageName;
	private String pageNumber;
	private String points;
	private String layer;
	private String clip;
	private String entry;
	private String url;
	/**
	 * Starts at 0 in the constructor and changes only through setUserActionIndex.
	 */
	private int user_action_index;

	public AdProperties(String pagename, String pagenumber, String points, String layer, String clip, String entry) {
		this.pageName = pagename;
		this.pageNumber = pagenumber;
		this.points = points;
		this.layer = layer;
		this.clip = clip;
		this.entry = entry;
		this.user_action_index = 0;
	}

	public String getAdEnabled() {
		return "ads_y";
	}

	public String getClip() {
		return this.clip;
	}

	public String getEntry() {
		if (this.entry != null)
			return this.entry;
		else
			return "nl";
	}

	public String getLayer() {
		return this.layer;
	}

	public String getPageName() {
		return this.pageName;
	}

	public String getPageNumber() {
		return this.pageNumber;
	}

	public String getPoints() {
		return this.points;
	}

	public String getUrl() {
		if (this.url == null)
			return "nl";
		else
			return this.url;
	}

	public int getUserActionIndex() {
		return this.user_action_index;
	}

	public void setClip(String clip) {
		this.clip = clip;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public void setPageName(String pagename) {
		this.pageName = pagename;
	}

	public void setPageNumber(int num) {
		// Stores the decimal text of the number, so 3 becomes "3".
		this.pageNumber = (new Integer(num)).toString();
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserActionIndex(int i) {
		this.user_action_index = i;
	}
}
