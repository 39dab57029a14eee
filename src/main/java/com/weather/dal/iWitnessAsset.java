/*
 * Reads one feed item from JSON through JsonObjectHelper and builds media links from it. Text
 * fields are stored as given; the city and state getters turn a missing value into an empty
 * string, and the adminTags text sets the tag flag. Each image link is the image base plus the
 * 48x48 preview path with its size suffix swapped. The video link puts pathToMedia into a REST
 * path that asks for MP4.
 */
package com.weather.dal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the iWitness photo/video feed. The media are KickApps media: links are made as for
 * KickAppsAsset, image links from the 48x48 preview path by swapping its "_48X48" size suffix.
 */
public class iWitnessAsset {
    private static final String IMAGES = "http://media.kickstatic.com/kickapps/images/";
    private final String title;
    private final String description;
    private final String link;
    private final String city;
    private final String state;
    private final String createdBy;
    private final Long uploadTime;
    private final String category;
    private final String mediaType;
    private final String thumb48X48;
    private final String pathToMedia;
    private final boolean verizon4g;

    private iWitnessAsset(JSONObject jo) {
        JsonObjectHelper helper = new JsonObjectHelper(jo);
        title = helper.getString("name");
        description = helper.getString("description");
        link = helper.getString("link");
        city = helper.getString("city");
        state = helper.getString("stateOrProvinceName");
        createdBy = helper.getString("uploadedByName");
        uploadTime = helper.getLong("uploadTime");
        category = helper.getString("categories");
        mediaType = helper.getString("type");
        thumb48X48 = helper.getString("pathToPreview48X48");
        pathToMedia = helper.getString("pathToMedia");
        String adminTags = helper.getString("adminTags");
        // The check is case-insensitive and matches substrings, so "V4G" or any tag containing
        // "v4g" counts, and a missing adminTags gives false.
        verizon4g = (adminTags != null && adminTags.toLowerCase().contains("v4g"));
    }

    public static iWitnessAsset newInstance(JSONObject jo) throws JSONException {
        return new iWitnessAsset(jo);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    /**
     * "" when the feed had no city.
     */
    public String getCity() {
        return (city != null) ? city : "";
    }

    /**
     * "" when the feed had no state or province.
     */
    public String getState() {
        return (state != null) ? state : "";
    }

    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Seconds since the epoch.
     */
    public Long getUploadTime() {
        return uploadTime;
    }

    public String getCategory() {
        return category;
    }

    /**
     * "photo" or "video".
     */
    public String getMediaType() {
        return mediaType;
    }

    public boolean isVerizon4GTagged() {
        return verizon4g;
    }

    public String getThumb160X120() {
        // For example, the preview path "a/b_48X48.jpg" becomes the base plus "a/b_160X120.jpg";
        // replace swaps every occurrence of the suffix, and a path without it comes back unchanged
        // apart from the base.
        return (IMAGES + thumb48X48).replace("_48X48", "_160X120");
    }

    public String getthumb420X315() {
        return (IMAGES + thumb48X48).replace("_48X48", "_420X315");
    }

    public static String getImageLink(iWitnessAsset asset) {
        // Dropping the suffix entirely gives the unsuffixed path, for example "a/b_48X48.jpg"
        // becomes "a/b.jpg".
        return (IMAGES + asset.thumb48X48).replace("_48X48", "");
    }

    public static String getWallPaperImageLink(iWitnessAsset asset) {
        return (IMAGES + asset.thumb48X48).replace("_48X48", "_730X550");
    }

    public static String getVideoLink(iWitnessAsset asset) {
        // pathToMedia is inserted as is, without URL encoding.
        return "http://api.kickapps.com/rest/" + asset.pathToMedia + "?returnMP4=true";
    }
}
