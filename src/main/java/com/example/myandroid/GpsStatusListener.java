package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

final class GpsStatusListener implements GpsStatus.Listener {
	final CellTracker tracker;

	GpsStatusListener(CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onGpsStatusChanged(int eventType) {
		// The status snapshot is fetched for every event, though only the first-fix and satellite
		// cases read it.
		GpsStatus gpsStatus = this.tracker.locationManager.getGpsStatus(null);
		switch (eventType) {
		// Engine started: counts and fix info are reset and timeToFirstFix is set to -1, meaning
		// no first fix yet.
		case GpsStatus.GPS_EVENT_STARTED:
			this.tracker.usedSats = 0;
			this.tracker.trackedSats = 0;
			this.tracker.resetGpsStatusEvents();
			this.tracker.resetNmeaEvents();
			this.tracker.timeToFirstFix = -1;
			if (CellTracker.debugLog) {
				Log.i("onGpsStatusChanged", "GPS Status Listener STARTED");
			}
			if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
				this.tracker.writeGpsRow("GPS Status Listener STARTED\n");
			}
			break;
		// Engine stopped: the same reset as on start, so stale satellites never stay on screen.
		case GpsStatus.GPS_EVENT_STOPPED:
			this.tracker.usedSats = 0;
			this.tracker.trackedSats = 0;
			this.tracker.resetGpsStatusEvents();
			this.tracker.resetNmeaEvents();
			this.tracker.timeToFirstFix = -1;
			if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
				this.tracker.writeGpsRow("GPS SL STOPPED\n");
			}
			if (CellTracker.debugLog) {
				Log.w("onGpsStatusChanged", "GPS SL STOPPED");
			}
			break;
		// First fix: time to first fix is in milliseconds, e.g. 12345 is logged as 12.345 sec.
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			this.tracker.timeToFirstFix = gpsStatus.getTimeToFirstFix();
			String firstFixText = "GPS SL TimetoFirstFix " + (this.tracker.timeToFirstFix / 1000.0d) + " sec";
			if (CellTracker.debugLog) {
				Log.w("onGpsStatusChanged", firstFixText);
			}
			if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
				this.tracker.writeGpsRow(firstFixText + "\n");
			}
			break;
		// Satellite status: every satellite is counted, and the used ones are counted apart.
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			int usedCount = 0;
			int totalCount = 0;
			for (GpsSatellite gpsSatellite : gpsStatus.getSatellites()) {
				if (gpsSatellite.usedInFix()) {
					usedCount++;
				}
				totalCount++;
			}
			// Both counts come from the latest list, so they replace earlier values rather than
			// add to them.
			this.tracker.trackedSats = totalCount;
			this.tracker.usedSats = usedCount;
			String summary = "GPS SL List of " + this.tracker.trackedSats + " satellites (" + usedCount + " used in fix):";
			if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
				this.tracker.writeGpsRow(summary + "\n");
			}
			// A second pass over the same list writes one row per satellite after the summary row.
			for (GpsSatellite gpsSatellite : gpsStatus.getSatellites()) {
				int prn = gpsSatellite.getPrn();
				float snr = gpsSatellite.getSnr();
				float azimuth = gpsSatellite.getAzimuth();
				float elevation = gpsSatellite.getElevation();
				boolean usedInFix = gpsSatellite.usedInFix();
				boolean hasAlmanac = gpsSatellite.hasAlmanac();
				boolean hasEphemeris = gpsSatellite.hasEphemeris();
				// PRNs below 10 get a leading space so the columns line up; for example, 7 becomes
				// "GPS PRN  7".
				String satelliteLine = "GPS PRN " + (prn < 10 ? " " : "") + prn + " A=" + CellTracker.yesNo(hasAlmanac) + " E="
						+ CellTracker.yesNo(hasEphemeris) + " U=" + CellTracker.yesNo(usedInFix);
				// When isWhole accepts the value it is printed without decimals and padded like
				// the PRN, so 7.0 gives " SNR  7"; otherwise the float is printed as it is.
				if (CellTracker.isWhole(snr)) {
					satelliteLine += " SNR " + (snr >= 10.0f ? "" : " ") + (int) snr;
				} else {
					satelliteLine += " SNR " + snr;
				}
				// Azimuth is padded to three integer digits: 5.0 gets two spaces, 45.0 one and
				// 145.0 none.
				satelliteLine += " azi " + (azimuth < 10.0f ? " " : "") + (azimuth < 100.0f ? " " : "") + azimuth;
				satelliteLine += " ele " + (elevation < 10.0f ? " " : "") + elevation;
				if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
					this.tracker.writeGpsRow(satelliteLine + "\n");
				}
			}
			// Skips the redraw when neither count changed, and records the new counts only after
			// redrawing.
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
