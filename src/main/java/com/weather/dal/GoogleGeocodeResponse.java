/*
 * Holds a geocoding response as nested classes whose field names follow the response keys,
 * capitals included. getCount gives the number of usable placemarks. The item getters read
 * coordinates, a display nickname and a US postal code for one placemark by index; callers should
 * keep the index below getCount.
 */
package com.weather.dal;

public class GoogleGeocodeResponse {
    private StatusClass Status;
    private String name;
    private PlacemarkClass[] Placemark;
    
    public int getCount() {
    	int count = 0;
    	// The placemarks count only when the status code is 200: with 3 placemarks and code 200
    	// the count is 3, and with any other code it is 0.
    	if ((Placemark != null) && (Status != null) && (200 == Status.code))
    	{
    		count = Placemark.length;    	
    	}
    	
    	return count;
    }
    
    /**
     * The coordinates are stored longitude first, so index 1 is latitude and index 0 is longitude.
     */
    public Double getLat(int item) {
    	return Placemark[item].Point.coordinates[1];
    }
    
    public Double getLong(int item) {
    	return Placemark[item].Point.coordinates[0];    	
    }

    /**
     * The formatted address is the default. A non-empty first address line replaces it, and a
     * non-empty premise name replaces either, so the premise name wins when both are present.
     */
    public String getNickname(int index) {
    	// default to address
    	String nickname = Placemark[index].address;
    	if ((Placemark[index].AddressDetails.Country != null) && (Placemark[index].AddressDetails.Country.Locality != null))
    	{
    		// but if there is a premise name or address line, then use that. prefer the premise name over the address line.
        	if (Placemark[index].AddressDetails.Country.Locality.AddressLine != null) {
        		String addr = Placemark[index].AddressDetails.Country.Locality.AddressLine[0];
        		if ((addr != null) && (addr.length() > 0)) {
        			nickname = addr;
        		}
        	}

    		if (Placemark[index].AddressDetails.Country.Locality.premise != null) {
        		String pname = Placemark[index].AddressDetails.Country.Locality.premise.PremiseName;
	    		if ((pname != null) && (pname.length() > 0)) {
	    			nickname = pname;
	    		}
	    	}	
    	}

    	return nickname;
    }
    
    public String getZip(int item) {
    	String zip = "";
    	// Only US results get a postal code, compared without regard to case; every other country
    	// gives an empty string.
    	if (Placemark[item].AddressDetails.Country.CountryNameCode.compareToIgnoreCase("US") == 0) {
    		zip = Placemark[item].AddressDetails.Country.Locality.PostalCode.PostalCodeNumber;
    	}
    	return zip;
    }
    
    /**
     * Point carries the coordinates read by getLat and getLong, and AddressDetails carries what
     * getNickname and getZip read.
     */
    public static class PlacemarkClass
    {
        ExtendedDataClass ExtendedData;
        private AddressDetailsClass AddressDetails;
        private String id;
        private String address;
        PointClass Point;
        
        public static class AddressDetailsClass {
            private CountryClass Country;
            private int Accuracy;
            
            public static class CountryClass {
                private String CountryNameCode;
                private String CountryName;
                private ThoroughfareClass Thoroughfare;
                private LocalityClass Locality;
                
                public static class ThoroughfareClass {
                    private String ThoroughfareName;
                }
                
                public static class LocalityClass {
                    private String[] AddressLine;
                    private PostalCodeClass PostalCode;
                    private PremiseClass premise;
                    
                    public static class PostalCodeClass {
                        private String PostalCodeNumber;
                    }
                    
                    public static class PremiseClass {
                        private String PremiseName;
                    }
                }
            }
        }
        
        public static class ExtendedDataClass {
            /**
             * Bounding box of the placemark, with its four edges as north, south, east and west.
             */
            LatLonBoxClass LatLonBox;
            
            public static class LatLonBoxClass {
                Double north;
                Double south;
                Double east;
                Double west;
            }
        }
        
        public static class PointClass {
            Double[] coordinates;
        }
    }
    
    /**
     * The code that getCount checks against 200.
     */
    public static class StatusClass {
        private int code;
        private String request;
    }
}
