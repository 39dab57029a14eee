/*
 * Plain holder for one tweet record, with its author in Tweeter and its place in TweeterLocation.
 * It has no setters or constructors, and the shown code fills it only when TwitterFeedConnection
 * turns a JSON response into a Tweet array through NetRequest.fromJson.
 */
package com.weather.requests;

public class Tweet {
    /**
     * Author details nested inside each tweet record, read-only through its getters.
     */
    public static class Tweeter{
        private String influence;
        private String screenName;
        private String gender;
        private String profileImageURL;

        public String getGender() {
            return gender;
        }

        public String getInfluence() {
            return influence;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }

        public String getScreenName() {
            return screenName;
        }
    }

    /**
     * Location attached to a tweet record; type is an int while the other fields are strings.
     */
    public static class TweeterLocation {
        private String country;
        private String id;
        private String state;
        private String name;
        private String countryCode;
        private int type;

        public String getCountry() {
            return country;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getState() {
            return state;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Kept as a raw long; the shown code does no date conversion on it.
     */
    private long date;
    private String dma;
    private String klass;
    /**
     * Nested object filled by the same JSON mapping as the outer record.
     */
    private TweeterLocation location;
    private String text;
    private String tweetId;
    private Tweeter tweeter;

    public long getDate() {
        return date;
    }

    public String getDma() {
        return dma;
    }

    public String getKlass() {
        return klass;
    }

    public TweeterLocation getLocation() {
        return location;
    }

    public String getText() {
        return text;
    }

    public String getTweetId() {
        return tweetId;
    }

    public Tweeter getTweeter() {
        return tweeter;
    }
}
