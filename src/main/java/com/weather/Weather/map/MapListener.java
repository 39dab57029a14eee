/*
 * Callbacks from a map component to its host for progress, tile, zoom and viewport changes, marker
 * and bubble clicks, setup, and tile URLs by x, y, zoom and layer.
 */
package com.weather.Weather.map;

public interface MapListener {
    void setProgress(String status);

    void setCurrentTile(final int currentTile);

    void showZoomControls();

    void onViewPortChange(final int zoom);

    void onMarkerClick(final String id);

    void onBubbleClick(final String id);

    void onInit();

    String getTileUrl(int x, int y, int z, int layer);
    
    void onTileCleared(String layerName);
}
