// Stand-in for the Google Maps library that the phone supplies (com.google.android.maps).
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    /**
     * Jumps; the library animates.
     */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }
}
