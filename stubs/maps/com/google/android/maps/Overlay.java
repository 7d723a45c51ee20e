// Stand-in for the Google Maps library that the phone supplies (com.google.android.maps).
package com.google.android.maps;

/** Something drawn over the map; a tap on the map is offered to each overlay. */
public abstract class Overlay {
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
