/*
 * Serializable holder of a title plus two-slot url and hadoopUrl arrays, whose entries stay null
 * until a caller fills them.
 */
package com.weather.Weather.ads;

import java.io.Serializable;

public class AdServer implements Serializable {
	private static final long serialVersionUID = 6139849163249131806L;
	
	public String[] url;
	
	public String title;
	
	public String[] hadoopUrl;
	
	public AdServer(String title){
	url = new String[2];
	hadoopUrl = new String[2];
	this.title = title;
	}
}
