/*
 * Holds map markers in a list for a Google Maps item overlay; each add or remove calls populate,
 * so the overlay reloads its items through size and createItem. A tap shows a long toast with the
 * item's title and snippet, plus a distance in metres when the snippet splits into at least two
 * words.
 */
package com.example.myandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public final class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
	private Context context = null;
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public MarkerOverlay(Drawable marker, Context context) {
		// boundCenter anchors the marker's centre on its point, both for the default marker and
		// for per-item markers.
		super(boundCenter(marker));
		this.context = context;
	}

	public final void addItem(OverlayItem item, Drawable marker) {
		item.setMarker(boundCenter(marker));
		this.items.add(item);
		populate();
	}

	public final void removeItem(OverlayItem item) {
		this.items.remove(item);
		populate();
	}

	protected final OverlayItem createItem(int i) {
		return this.items.get(i);
	}

	public final int size() {
		return this.items.size();
	}

	protected final boolean onTap(int i) {
		OverlayItem item = getItem(i);
		String title = item.getTitle();
		String snippet = item.getSnippet();
		String[] split = snippet.split(" ");
		String text;
		// For example, "48.1 11.5" splits into two parts and gets a distance, while a one-word
		// snippet does not.
		if (split.length < 2) {
			text = title + "\n" + snippet;
		} else {
			// Snippet holds "latitude longitude"; show the distance to that point
			int distanceFromRef = (int) CellTracker.distanceFromRef(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
			text = title + "\n" + snippet + "\n" + distanceFromRef + " m";
		}
		Toast.makeText(this.context, text, Toast.LENGTH_LONG).show();
		return true;
	}
}
