// Stand-in for the Google Maps library that the phone supplies (com.google.android.maps).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An overlay of markers that the subclass hands out through createItem and size. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    /** Puts the drawable's centre on the marker's point. */
    protected static Drawable boundCenter(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again from createItem; call after every change. */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    /** A tap goes to the item whose point lies nearest to it. */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        int nearest = -1;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            GeoPoint itemPoint = items.get(i).getPoint();
            double distance = Math.hypot(itemPoint.getLatitudeE6() - point.getLatitudeE6(),
                    itemPoint.getLongitudeE6() - point.getLongitudeE6());
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        // Any tap picks the nearest item, however far off; the library only counts taps on a
        // marker.
        return nearest >= 0 && onTap(nearest);
    }
}
