package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

/**
 * Keeps satellite counts and the GPS log in step with GPS engine events.
 */
final class GpsStatusListener implements GpsStatus.Listener {
	final CellTracker tracker;

	GpsStatusListener(CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onGpsStatusChanged(int eventType) {
		StringBuilder append;
		String str;
		// Status is read for every event, though only the first-fix and satellite events use it.
		GpsStatus gpsStatus = this.tracker.locationManager.getGpsStatus(null);
		switch (eventType) {
		// Event 1, engine started: counts and fix info are reset and lastCellSeq is set to -1,
		// meaning no first fix yet.
		case 1:
			this.tracker.usedSats = 0;
			this.tracker.trackedSats = 0;
			this.tracker.resetGpsStatusEvents();
			this.tracker.resetNmeaEvents();
			this.tracker.lastCellSeq = -1;
			if (CellTracker.debugLog) {
				Log.i("onGpsStatusChanged", "GPS Status Listener STARTED");
			}
			if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
				append = new StringBuilder(String.valueOf("GPS Status Listener STARTED")).append("\n");
				this.tracker.writeGpsRow(append.toString());
			}
			break;
		// Event 2, engine stopped: the same reset as on start, so stale satellites never stay on
		// screen.
		case 2:
			this.tracker.usedSats = 0;
			this.tracker.trackedSats = 0;
			this.tracker.resetGpsStatusEvents();
			this.tracker.resetNmeaEvents();
			this.tracker.lastCellSeq = -1;
			if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
				append = new StringBuilder(String.valueOf("GPS SL STOPPED")).append("\n");
				this.tracker.writeGpsRow(append.toString());
			}
			if (CellTracker.debugLog) {
				Log.w("onGpsStatusChanged", "GPS SL STOPPED");
			}
			break;
		// Event 3, first fix: time to first fix is in milliseconds, e.g. 12345 is logged as 12.345
		// sec.
		case 3:
			this.tracker.lastCellSeq = gpsStatus.getTimeToFirstFix();
			String str2 = "GPS SL TimetoFirstFix " + (((double) this.tracker.lastCellSeq) / 1000.0d) + " sec";
			if (CellTracker.debugLog) {
				Log.w("onGpsStatusChanged", str2);
			}
			if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
				append = new StringBuilder(String.valueOf(str2)).append("\n");
				this.tracker.writeGpsRow(append.toString());
			}
			break;
		// Event 4, satellite status: every satellite is counted, and the used ones are counted
		// apart.
		case 4:
			int usedCount = 0;
			int totalCount = 0;
			for (GpsSatellite gpsSatellite : gpsStatus.getSatellites()) {
				if (gpsSatellite.usedInFix()) {
					usedCount++;
				}
				gpsSatellite.hasAlmanac();
				gpsSatellite.hasEphemeris();
				totalCount++;
			}
			this.tracker.trackedSats = totalCount;
			this.tracker.usedSats = usedCount;
			String summary = "GPS SL List of " + this.tracker.trackedSats + " satellites (" + usedCount + " used in fix):";
			if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
				append = new StringBuilder(String.valueOf(summary)).append("\n");
				this.tracker.writeGpsRow(append.toString());
			}
			// The satellite list is walked a second time to write one padded line for each
			// satellite.
			for (GpsSatellite gpsSatellite : gpsStatus.getSatellites()) {
				int prn = gpsSatellite.getPrn();
				float snr = gpsSatellite.getSnr();
				float azimuth = gpsSatellite.getAzimuth();
				float elevation = gpsSatellite.getElevation();
				boolean usedInFix = gpsSatellite.usedInFix();
				boolean hasAlmanac = gpsSatellite.hasAlmanac();
				boolean hasEphemeris = gpsSatellite.hasEphemeris();
				append = new StringBuilder("GPS PRN ").append(prn < 10 ? " " : "").append(prn).append(" A=");
				append = append.append(CellTracker.yesNo(hasAlmanac)).append(" E=");
				append = append.append(CellTracker.yesNo(hasEphemeris)).append(" U=");
				StringBuilder stringBuilder = new StringBuilder(String.valueOf(append.append(CellTracker.yesNo(usedInFix)).toString()));
				// Whole-number SNR is written as an int padded to two characters; others are
				// written as they are.
				if (CellTracker.isWhole(snr)) {
					append = stringBuilder.append(" SNR ");
					if (snr >= 10.0f) {
						str = "";
					} else {
						str = " ";
					}
					str = append.append(str).append((int) snr).toString();
				} else {
					str = stringBuilder.append(" SNR ").append(snr).toString();
				}
				str = new StringBuilder(String.valueOf(str)).append(" azi ").append(azimuth < 10.0f ? " " : "").append(azimuth < 100.0f ? " " : "").append(azimuth).toString();
				str = new StringBuilder(String.valueOf(str)).append(" ele ").append(elevation < 10.0f ? " " : "").append(elevation).toString();
				if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
					StringBuilder append3 = new StringBuilder(String.valueOf(str)).append("\n");
					this.tracker.writeGpsRow(append3.toString());
				}
			}
			// The GPS display is refreshed only when the tracked or used count has changed since
			// the last refresh.
			if (!(this.tracker.trackedSats == this.tracker.lastTrackedSats && this.tracker.usedSats == this.tracker.lastUsedSats)) {
				this.tracker.updateLine5(false);
				this.tracker.lastTrackedSats = this.tracker.trackedSats;
				this.tracker.lastUsedSats = this.tracker.usedSats;
			}
			break;
		default:
			break;
		}
	}
}
