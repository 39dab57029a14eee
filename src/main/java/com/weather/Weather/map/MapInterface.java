/*
 * Declares what a map component must offer: loading and centering, map type and layer setup, zoom,
 * frame animation, placing and removing markers, and showing marker bubbles.
 */
package com.weather.Weather.map;

public interface MapInterface {
    void initTwcLayer(int layerId);

    void setCenter(float lat, float lng);

    void setMapType(String mapType);

    void zoomIn();

    void zoomOut();

    void initGoogleLayer(String mapType);

    void startAnimation();

    void stopAnimation();

    /**
     * Coordinates and icon anchor values arrive as strings rather than numbers.
     */
    void placeMarker(String id, String title, String description, String lat, String lng,
                            String icon, String iconAnchorX, String iconAnchorY);

    void removeAllMarkers();

    void loadMap(float lat, float lng, String mapType);

    void showBubble(String id);

    void centerAndShowBubble(String id);
    
    boolean isReady();
}
