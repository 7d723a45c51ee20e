// Stand-in for the Google Maps library that the phone supplies (com.google.android.maps).
// It draws no map: it keeps the centre, zoom, satellite flag and overlays that the app sets.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private GeoPoint mapCenter = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;
    private boolean satellite;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public void preLoad() {
    }

    public void setSatellite(boolean on) {
        satellite = on;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    int setZoomLevel(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return mapCenter;
    }

    void setMapCenter(GeoPoint point) {
        mapCenter = point;
    }

    /** Each zoom step halves the visible span, from the whole world at zoom 0. */
    public int getLatitudeSpan() {
        // Fixed by zoom alone; the library's span also depends on the view's size.
        return (int) (180000000L >> zoomLevel);
    }

    public int getLongitudeSpan() {
        return (int) (360000000L >> zoomLevel);
    }
}
