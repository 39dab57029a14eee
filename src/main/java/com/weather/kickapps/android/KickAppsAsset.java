/*
 * Immutable value object for one media item from a user-media reply, built through newInstance
 * from a JSONObject. The constructor copies string fields from fixed JSON keys and turns the admin
 * tags into a flag. The static helpers derive image and video URLs from the stored preview and
 * media paths, mostly by rewriting the size suffix in the preview file name.
 */
package com.weather.kickapps.android;

import com.weather.dal.JsonObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KickAppsAsset holds a media that uploaded by user
 * 
 *
 */

public class KickAppsAsset {

	private final String id;
	private final String pathToMedia;
	private final String title;
	private final String category;
	private final String description;
	private final String city;
	private final String state;
	private final String uploadTime;
	private final String createdBy;
	private final String creatorID;
	private final String thumb48X48;
	private final String mediaType;
	/**
	 * 1 when the item's admin tags contain "v4g" in any letter case, otherwise 0.
	 */
	private final int verizon4g;

	
 	/**
     * Constructor - Creates a new KickAppsAsset instances 
     *
     * @param json         the JSON object describing the media
     */

	private KickAppsAsset(JSONObject json) throws JSONException {
		JsonObjectHelper helper = new JsonObjectHelper(json);
			this.id = helper.getString("id");
			this.pathToMedia = helper.getString("pathToMedia");// for download
			// Several fields come from differently named keys: title from name, uploadTime from
			// updatedAt, creatorID from userID.
			this.title = helper.getString("name");
			this.category = helper.getString("categories");
			this.description = helper.getString("description");
			this.city = helper.getString("city");
			this.state = helper.getString("stateOrProvinceName");
			this.uploadTime = helper.getString("updatedAt");
			this.createdBy = helper.getString("uploadedByName");
			this.creatorID = helper.getString("userID");
			this.thumb48X48 = helper.getString("pathToPreview48X48");
			this.mediaType = helper.getString("type");
			String adminTags = helper.getString("adminTags");
			// Case-insensitive substring match, so tags "V4G,storm" or "xv4gx" both set the flag;
			// missing tags leave it at 0.
			if (adminTags != null && adminTags.toLowerCase().contains("v4g")) {
				verizon4g = 1;
			}else {
				verizon4g = 0;
			}
	}

	public String getCategory() {
		return category;
	}

	/**
	 * Returns "" instead of null, as getState does.
	 */
	public String getCity() {
		if (city != null) {
			return city;
		} else {
			return "";
		}
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getCreatorID() {
		return creatorID;
	}
	
	public String getDescription() {
		return description;
	}

	public String getKey() {
		return id;
	}
	
	public String getMediaType() {
		return mediaType;
	}
	
	public String getPathToMedia() {
		return pathToMedia;
	}
	
	public String getState() {
		if (state != null) {
			return state;
		} else {
			return "";
		}
	}
	
	public String getThumb48X48() {
		return thumb48X48;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUploadTime() {
		return uploadTime;
	}
	
	public boolean isVerizon4GTagged() {
		if (verizon4g == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Removes the _48X48 suffix from the preview path to address the full-size image; a preview of
	 * "a/b_48X48.jpg" gives ".../images/a/b.jpg".
	 */
	public static String getImageLink(KickAppsAsset asset) {
		String str = "http://media.kickstatic.com/kickapps/images/";
		str += asset.getThumb48X48();
		str = str.replace("_48X48", "");
		return str;
	}
	
	/**
	 * Same rewrite with _730X550, so "a/b_48X48.jpg" becomes ".../images/a/b_730X550.jpg";
	 * getthumb160X120 and getthumb420X315 follow the same pattern.
	 */
	public static String getWallPaperImageLink(KickAppsAsset asset) {
		String str = "http://media.kickstatic.com/kickapps/images/";
		str += asset.getThumb48X48();
		str = str.replace("_48X48", "_730X550");
		return str;
	}
	
	/**
	 * Builds the REST media URL from pathToMedia and asks for MP4 output with the returnMP4 query
	 * flag.
	 */
	public static String getVideoLink(KickAppsAsset asset) {
		String str = "http://api.kickapps.com/rest/";
		str += asset.getPathToMedia();
		str += "?returnMP4=true";
		return str;
	}
	
	public static String getthumb160X120(KickAppsAsset asset) {
		String str = "http://media.kickstatic.com/kickapps/images/";
		str += asset.getThumb48X48();
		str = str.replace("_48X48", "_160X120");
		return str;
	}
	
	public static String getthumb420X315(KickAppsAsset asset) {
		String str = "http://media.kickstatic.com/kickapps/images/";
		str += asset.getThumb48X48();
		str = str.replace("_48X48", "_420X315");
		return str;
	}
	
	
	/**
	 * The only way to create an asset, since the constructor is private.
	 */
	public static KickAppsAsset newInstance(JSONObject json) throws JSONException {
		return new KickAppsAsset(json);
	}

}
