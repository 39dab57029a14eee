/*
 * Maps a numeric weather icon code plus a day-or-night flag to one of a fixed set of looks, each a
 * background color, a text color, an image name and an image anchor. The table is filled once in
 * the private constructor of the single instance, keyed by code and time of day. The static
 * getters all go through get, which tries the code's EITHER entry first and then its DAY or NIGHT
 * entry. When neither exists, each getter returns the matching property of clearday instead.
 */
package com.weather.Weather.util;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class IconMap {
    /**
     * Built once when the class loads, so the table is complete before any static getter can read
     * it.
     */
    private static final IconMap INSTANCE = new IconMap();
    /**
     * Keyed by Key, which compares by code and time of day, so the fresh Key objects made in get
     * find the entries put here.
     */
    private Map<Key, Value> map;
    
    /**
     * A code needs either one EITHER entry or both a DAY and a NIGHT entry. get tries EITHER
     * first, so a DAY or NIGHT entry for a code that also has an EITHER entry is never reached. A
     * code with only a DAY entry makes night lookups return null, and the getters then fall back
     * to clearday.
     */
    private IconMap() {
        map = new HashMap<Key, Value>();
        map.put(new Key(0, When.NIGHT), Value.thundernight);
        map.put(new Key(0, When.DAY), Value.thunderday);
        map.put(new Key(1, When.NIGHT), Value.thundernight);
        map.put(new Key(1, When.DAY), Value.thunderday);
        map.put(new Key(2, When.NIGHT), Value.thundernight);
        map.put(new Key(2, When.DAY), Value.thunderday);
        map.put(new Key(3, When.NIGHT), Value.thundernight);
        map.put(new Key(3, When.DAY), Value.thunderday);
        map.put(new Key(4, When.NIGHT), Value.thundernight);
        map.put(new Key(4, When.DAY), Value.thunderday);
        map.put(new Key(17, When.NIGHT), Value.thundernight);
        map.put(new Key(17, When.DAY), Value.thunderday);
        
        map.put(new Key(5, When.NIGHT), Value.rainynight);
        map.put(new Key(5, When.DAY), Value.rainyday);
        map.put(new Key(9, When.NIGHT), Value.rainynight);
        map.put(new Key(9, When.DAY), Value.rainyday);
        map.put(new Key(35, When.NIGHT), Value.rainynight);
        map.put(new Key(35, When.DAY), Value.rainyday);

        map.put(new Key(7, When.DAY), Value.winterymixday);
        map.put(new Key(7, When.NIGHT), Value.winterymixnight);

        map.put(new Key(6, When.DAY), Value.winterymixday);
        map.put(new Key(6, When.NIGHT), Value.winterymixnight);
        
        // EITHER entries ignore the night flag, so codes 8 and 10 give icyday even at night.
        map.put(new Key(8, When.EITHER), Value.icyday);
        map.put(new Key(10, When.EITHER), Value.icyday);

        map.put(new Key(11, When.EITHER), Value.rainyday);
        map.put(new Key(39, When.EITHER), Value.rainyday);
        map.put(new Key(40, When.EITHER), Value.rainyday);

        map.put(new Key(12, When.DAY), Value.rainyday);
        map.put(new Key(12, When.NIGHT), Value.rainynight);

        map.put(new Key(45, When.EITHER), Value.rainynight);

        map.put(new Key(13, When.NIGHT), Value.snowynight);
        map.put(new Key(13, When.DAY), Value.snowyday);
        map.put(new Key(16, When.NIGHT), Value.snowynight);
        map.put(new Key(16, When.DAY), Value.snowyday);
        map.put(new Key(14, When.NIGHT), Value.snowynight);
        map.put(new Key(14, When.DAY), Value.snowyday);
        map.put(new Key(15, When.EITHER), Value.snowynight);

        map.put(new Key(18, When.NIGHT), Value.icynight);
        map.put(new Key(18, When.DAY), Value.icyday);
        
        map.put(new Key(20, When.NIGHT), Value.foggynight);
        map.put(new Key(20, When.DAY), Value.foggyday);
        map.put(new Key(21, When.NIGHT), Value.foggynight);
        map.put(new Key(21, When.DAY), Value.foggyday);
        map.put(new Key(19, When.EITHER), Value.foggyday);

        map.put(new Key(22, When.EITHER), Value.foggynight);
        
        map.put(new Key(23, When.EITHER), Value.clearday);
        map.put(new Key(24, When.EITHER), Value.clearday);
        
        map.put(new Key(26, When.NIGHT), Value.cloudynight);
        map.put(new Key(26, When.DAY), Value.cloudyday);
        map.put(new Key(25, When.EITHER), Value.clearday);
        map.put(new Key(44, When.EITHER), Value.clearday);
        map.put(new Key(27, When.EITHER), Value.mostlycloudynight);
        map.put(new Key(28, When.EITHER), Value.mostlycloudyday);

        map.put(new Key(29, When.EITHER), Value.partlycloudynight);
        map.put(new Key(33, When.EITHER), Value.partlycloudynight);
        map.put(new Key(30, When.EITHER), Value.partlycloudyday);
        map.put(new Key(34, When.EITHER), Value.partlycloudyday);
        
        map.put(new Key(31, When.EITHER), Value.clearnight);
        map.put(new Key(32, When.EITHER), Value.clearday);
        map.put(new Key(36, When.EITHER), Value.clearday);
        
        map.put(new Key(37, When.EITHER), Value.thunderday);
        map.put(new Key(38, When.EITHER), Value.thundernight);

        map.put(new Key(47, When.EITHER), Value.thundernight);

        map.put(new Key(41, When.EITHER), Value.snowyday);
        map.put(new Key(43, When.EITHER), Value.snowyday);
        map.put(new Key(42, When.NIGHT), Value.snowynight);
        map.put(new Key(42, When.DAY), Value.snowyday);
        map.put(new Key(46, When.EITHER), Value.snowynight);
    }
    
    /**
     * Returns null when no entry matches, and the public getters then substitute clearday. A null
     * icon is looked up as code 23, which has an EITHER entry of clearday.
     */
    private static Value get(String icon, boolean night) {
        // defaults to the clear day icon
        int icon_i = 23;
        if (icon != null) {
            // A non-numeric string makes Integer.parseInt throw NumberFormatException. Nothing
            // here catches it, so it reaches the caller of every public getter.
            icon_i = Integer.parseInt(icon);
        }
        Value retval = INSTANCE.map.get(new Key(icon_i, When.EITHER));
        if (retval == null) {
            // Example: icon "12" with night true has no (12, EITHER) entry, so (12, NIGHT) is
            // tried and gives rainynight. Icon "8" stops at (8, EITHER) and gives icyday.
            retval = INSTANCE.map.get(new Key(icon_i, (night ? When.NIGHT : When.DAY)));
        }
        return retval;
    }
    
    /**
     * Example: an icon code of "99" matches neither lookup, so the clearday background color is
     * returned.
     */
    public static int getBackgroundColor(String icon, boolean night) {
        Value v = get(icon, night);
        if (v == null) {
            return Value.clearday.getColor();
        }
        return v.getColor();
    }

    public static int getTextColor(String icon, boolean night) {
        Value v = get(icon, night);
        if (v == null) {
            return Value.clearday.getTextColor();
        }
        return v.getTextColor();
    }
    
    /**
     * Returns the enum constant's name, for example "rainynight". Renaming a constant changes this
     * string.
     */
    public static String getImageString(String icon, boolean night) {
        Value v = get(icon, night);
        if (v == null) {
            return Value.clearday.getUrlString();
        }
        return v.getUrlString();
    }
    
    /**
     * Returns the ImageUtil.AnchorType, the type ImageUtil.crop takes to decide which edge or
     * corner of an oversized image to keep.
     */
    public static ImageUtil.AnchorType getAnchorType(String icon, boolean night) {
        Value v = get(icon, night);
        if (v == null) {
            return Value.clearday.getAnchorType();
        }
        return v.getAnchorType();
    }
    
    private enum When {
        /**
         * EITHER marks a code that shows the same look by day and by night. get always tries it
         * before DAY or NIGHT.
         */
        DAY, NIGHT, EITHER
    }
    
    /**
     * Each constant holds colors as packed ARGB ints, parsed by Color.parseColor from hex strings
     * when the enum initializes.
     */
    private enum Value {
        clearday(Color.parseColor("#538ec8"), Color.WHITE,  ImageUtil.AnchorType.CROP_ANCHOR_CENTER_RIGHT), 
        clearnight(Color.parseColor("#000562"), Color.WHITE,  ImageUtil.AnchorType.CROP_ANCHOR_CENTER_LEFT),
        cloudyday(Color.parseColor("#4a5979"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_CENTER_RIGHT),
        cloudynight(Color.parseColor("#3c4553"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_CENTER_RIGHT),
        foggyday(Color.parseColor("#777c7d"), Color.parseColor("#2d2d2d"), ImageUtil.AnchorType.CROP_ANCHOR_TOP_RIGHT),  
        foggynight(Color.parseColor("#494c4d"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_TOP_RIGHT),
        icyday(Color.parseColor("#a3c2f0"), Color.parseColor("#2d2d2d"), ImageUtil.AnchorType.CROP_ANCHOR_TOP_RIGHT),
        icynight(Color.parseColor("#2f55c3"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_TOP_RIGHT),
        mostlycloudyday(Color.parseColor("#577ab5"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_CENTER_RIGHT),
        mostlycloudynight(Color.parseColor("#0050b3"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_CENTER_RIGHT),
        partlycloudyday(Color.parseColor("#5b6fb6"), Color.parseColor("#2d2d2d"), ImageUtil.AnchorType.CROP_ANCHOR_TOP_RIGHT), 
        partlycloudynight(Color.parseColor("#234992"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_CENTER_CENTER), 
        rainyday(Color.parseColor("#788185"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_CENTER_LEFT),
        rainynight(Color.parseColor("#3e464b"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_CENTER_LEFT),
        snowyday(Color.parseColor("#798ba3"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_TOP_RIGHT),
        snowynight(Color.parseColor("#234f82"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_TOP_LEFT),
        thunderday(Color.parseColor("#5b6e8a"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_BOTTOM_RIGHT),
        thundernight(Color.parseColor("#1a2a37"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_BOTTOM_RIGHT),
        winterymixday(Color.parseColor("#798ba3"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_TOP_RIGHT),
        winterymixnight(Color.parseColor("#22375a"), Color.WHITE, ImageUtil.AnchorType.CROP_ANCHOR_TOP_RIGHT);
        
        private final int color;
        private final int textColor;
        private final ImageUtil.AnchorType anchorType;
        
        /**
         * Leaves the text color white and the anchor at CROP_ANCHOR_TOP_LEFT.
         */
        private Value(final int aColor) {
            this.color = aColor;
            this.textColor = Color.WHITE;
            this.anchorType = ImageUtil.AnchorType.CROP_ANCHOR_TOP_LEFT;
        }
        
        /**
         * Keeps the given text color and leaves the anchor at CROP_ANCHOR_TOP_LEFT.
         */
        private Value(final int aColor, final int aTextColor) {
            this.color = aColor;
            this.textColor = aTextColor;
            this.anchorType = ImageUtil.AnchorType.CROP_ANCHOR_TOP_LEFT;
        }
        
        private Value(final int aColor, final int aTextColor, final ImageUtil.AnchorType anchor) {
            this.color = aColor;
            this.textColor = aTextColor;
            this.anchorType = anchor;
        }
        
        private int getColor() {
            return color;
        }
        
        private int getTextColor() {
            return textColor;
        }
        
        private ImageUtil.AnchorType getAnchorType() {
            return anchorType;
        }
        
        public String getUrlString() {
            return this.name();
        }

        @Override
        public String toString() {
            return "Value [color=" + color + ", textColor=" + textColor + ", anchorType=" + anchorType + "]";
        }
        
    }
    
    /**
     * Lookup key for the table. equals and hashCode both use only icon and when, which keeps them
     * consistent for HashMap.
     */
    private static class Key {
        private final int icon;
        private final When when;
        /**
         * Caches the hash after the first call. -1 means not yet computed, and a hash that really
         * comes out as -1 is just recomputed on each call.
         */
        private int hashCode;
        
        private Key(int anIcon, When whenArg) {
            this.icon = anIcon;
            this.when = whenArg;
            this.hashCode = -1;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Key other = (Key) obj;
            if (icon != other.icon) {
                return false;
            }
            if (when != other.when) {
                return false;
            }
            return true;
        }
        
        @Override
        public int hashCode() {
            if (hashCode == -1) {
                final int prime = 31;
                int result = 1;
                result = prime * result + icon;
                // Example: for icon 23, result is 31 * 1 + 23 = 54, and the hash is 31 * 54 +
                // when.hashCode(), that is 1674 plus the enum constant's identity hash.
                hashCode = prime * result + ((when == null) ? 0 : when.hashCode());
            }
            return hashCode;
        }

        @Override
        public String toString() {
            return "Key [icon=" + icon + ", when=" + when + "]";
        }
    }
}
