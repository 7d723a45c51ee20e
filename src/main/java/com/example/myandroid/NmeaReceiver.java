/*
 * Logs each received NMEA sentence, prefixed with its timestamp, to the GPS stream when NMEA
 * logging is on.
 */
package com.example.myandroid;

import android.location.GpsStatus;

final class NmeaReceiver implements GpsStatus.NmeaListener {
	final CellTracker tracker;

	NmeaReceiver(CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onNmeaReceived(long timestamp, String sentence) {
		String str = "NMEA " + timestamp + " " + sentence;
		if (CellTracker.nmeaWriteEnabled && this.tracker.gpsStream != null) {
			// Carriage returns become spaces.
			this.tracker.writeGpsRow(str.replace('\r', ' '));
		}
	}
}
