package com.example.myandroid;

/**
 * One known base station: its three-part key and its position in degrees.
 */
final class BaseStation {
	final CellTracker tracker;
	final int keyPrimary;
	final int keySecondary;
	final int keyTertiary;
	final double latitude;
	final double longitude;

	/**
	 * All fields are final and set only here; the key parts and degrees are stored as given, with
	 * no range checks.
	 */
	BaseStation(CellTracker tracker, int keyPrimary, int keySecondary, int keyTertiary, double latitude,
			double longitude) {
		this.tracker = tracker;
		this.keyPrimary = keyPrimary;
		this.keySecondary = keySecondary;
		this.keyTertiary = keyTertiary;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
