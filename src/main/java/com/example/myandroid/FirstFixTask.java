/*
 * Runs after a location fix. It applies the satellite setting, pans the map to the current
 * location, and sets the configured zoom if the map's level differs, keeping currentZoom in step
 * with the map.
 */
package com.example.myandroid;

import android.util.Log;

final class FirstFixTask implements Runnable {
    
    final CellTracker tracker;
    
    FirstFixTask(CellTracker ct) {
    	tracker = ct;
    }
    
    public final void run() {
        tracker.mapView.setSatellite(tracker.satelliteView);
        tracker.mapController.animateTo(tracker.myLocationOverlay
                .getMyLocation());
        tracker.currentZoom = tracker.mapView.getZoomLevel();
        if (tracker.currentZoom != tracker.mapZoom) {
            tracker.mapController.setZoom(tracker.mapZoom);
            if (CellTracker.debugLog)
            	Log.e("runOnFirstFix",
                        "onFirstLocation: adjusting zoom " + tracker.currentZoom + " -> "
                                + tracker.mapZoom);
            tracker.currentZoom = tracker.mapZoom;
        }
        tracker.mapView.preLoad();
    }
    
}
