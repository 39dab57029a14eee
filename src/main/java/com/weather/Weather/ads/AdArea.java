/*
 * Holds one rectangle given by its top-left and bottom-right corner coordinates, together with an
 * href string and a track string, as a serializable bean with plain getters and setters. The
 * setters do no checks, so nothing keeps the top-left corner above or left of the bottom-right
 * one.
 */
package com.weather.Weather.ads;

import java.io.Serializable;

public class AdArea implements Serializable {
	private static final long serialVersionUID = 9046328834916269983L;
	private int topLeftX;
	private int topLeftY;
	private int botRightX;
	private int botRightY;
	private String href;
    private String track;

	public int getBotRightX() {
		return botRightX;
	}
	public int getBotRightY() {
		return botRightY;
	}
	
	public String getHref() {
		return href;
	}
	
	public int getTopLeftX() {
		return topLeftX;
	}
	
	public int getTopLeftY() {
		return topLeftY;
	}
	
	public String getTrack() {
		return track;
	}
	
	public void setBotRightX(int botRightX) {
		this.botRightX = botRightX;
	}
	
	public void setBotRightY(int botRightY) {
		this.botRightY = botRightY;
	}
	
	public void setHref(String href) {
		this.href = href;
	}
	
	public void setTopLeftX(int topLeftX) {
		this.topLeftX = topLeftX;
	}
	
	public void setTopLeftY(int topLeftY) {
		this.topLeftY = topLeftY;
	}
	
	public void setTrack(String track) {
		this.track = track;	
	}
	
}
