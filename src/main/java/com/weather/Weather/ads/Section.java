/*
 * A serializable record of eleven public string fields describing one ad section. The constructor
 * fills them in order, and they stay public and changeable afterwards.
 */
package com.weather.Weather.ads;

import java.io.Serializable;

public class Section implements Serializable {
	public String	name;
	public String	omnitureName;
	public String	contentType;
	public String	level1;
	public String	level2;
	public String	section;
	public String	sz;
	public String	tile;
	public String	pos;
	public String	type;
	public String defAd;
	/**
	 * A fixed version id keeps saved instances readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 3395409759651312014L;
	
	public Section(String name, String omnitureName, String contentType, String level1, String level2, String section, String sz, String tile, String pos, String type, String defAd) {
		super();
		this.name = name;
		this.omnitureName = omnitureName;
		this.contentType = contentType;
		this.level1 = level1;
		this.level2 = level2;
		this.section = section;
		this.sz = sz;
		this.tile = tile;
		this.pos = pos;	
		this.type = type;
		this.defAd = defAd;
	}
}
