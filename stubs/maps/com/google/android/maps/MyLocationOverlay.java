// Stand-in for the Google Maps library that the phone supplies (com.google.android.maps).
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Follows the phone's GPS and network fixes and runs the first-fix tasks once one arrives. */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
    private GeoPoint myLocation;

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        // Always true here; the library returns false when no provider could be enabled.
        return true;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    /** Runs the task on the main thread at the first fix, or at once when a fix is there. */
    public boolean runOnFirstFix(Runnable task) {
        if (myLocation != null) {
            mainHandler.post(task);
            return true;
        }
        firstFixTasks.add(task);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
                (int) Math.round(location.getLongitude() * 1E6));
        for (Runnable task : firstFixTasks) {
            mainHandler.post(task);
        }
        firstFixTasks.clear();
    }
}
