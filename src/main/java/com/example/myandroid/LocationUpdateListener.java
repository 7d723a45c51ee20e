/*
 * Handles each location fix from any provider. It reads the fix's extras into the tracker, then
 * decides whether to accept the fix; an accepted fix has its rounded position and motion stored,
 * display lines refreshed, base-station coordinates derived once, a row logged, and the map
 * possibly recentred. GPS fixes are always accepted. A non-GPS fix is taken only when the last
 * accepted fix was not GPS, or when at least 100 seconds have passed since it. Disabling a
 * provider clears the position.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.Locale;

final class LocationUpdateListener implements LocationListener {
	final CellTracker tracker;

	LocationUpdateListener(CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onLocationChanged(Location location) {
		boolean isWifi = true;
		String provider = location.getProvider();
		boolean isGps = provider.compareTo("gps") == 0;
		Bundle extras = location.getExtras();
		// Cleared before reading extras so a fix without extras never keeps the previous fix's
		// network type, source or Wi-Fi flag.
		this.tracker.networkLocationSource = null;
		this.tracker.connectionOverride = null;
		this.tracker.wifiLocation = false;
		if (extras == null) {
			if (CellTracker.debugLog) {
				Log.e("onLocationChanged", "EXTRA BUNDLE for Provider " + provider + " is NULL");
			}
		} else {
			int size = extras.size();
			if (size > 0) {
				if (CellTracker.traceEnabled) {
					Log.i("onLocationChanged",
							"EXTRA BUNDLE for " + provider + " " + extras + " size " + size + " keySet " + extras.keySet());
				}
				// travelState is replaced only when the bundle has entries; an empty or missing
				// bundle keeps the old value.
				this.tracker.travelState = extras.getString("travelState");
				if (this.tracker.travelState != null) {
					Log.i("onLocationChanged", "travelState " + this.tracker.travelState);
				}
				// A missing satellites key keeps the current used count.
				this.tracker.usedSats = extras.getInt("satellites", this.tracker.usedSats);
				this.tracker.connectionOverride = extras.getString("networkLocationType");
				this.tracker.networkLocationSource = extras.getString("networkLocationSource");
				// isWifi starts true and stays true only when the network type is exactly "wifi".
				if (this.tracker.connectionOverride == null) {
					isWifi = false;
				} else if (this.tracker.connectionOverride.compareTo("wifi") != 0) {
					isWifi = false;
				}
				this.tracker.wifiLocation = isWifi;
				if (CellTracker.traceEnabled) {
					Log.i("onLocationChanged",
							"bWiFi " + this.tracker.wifiLocation + " networkLocationType " + this.tracker.connectionOverride
									+ " networkLocationSource " + this.tracker.networkLocationSource);
				}
			}
		}
		this.tracker.nowMillis = System.currentTimeMillis();
		// lastGpsMillis holds the fix time of the last accepted fix. For example, with the last
		// GPS fix at 50000 ms, a network fix seen at 120000 ms is ignored, and one at 150000 ms or
		// later is accepted.
		if (isGps || !this.tracker.showExtended || this.tracker.nowMillis >= this.tracker.lastGpsMillis + 100000) {
			this.tracker.connectionState = provider;
			this.tracker.showExtended = isGps;
			this.tracker.lastGpsMillis = location.getTime();
			CellTracker.refLatitude = location.getLatitude();
			CellTracker.refLongitude = location.getLongitude();
			// Round coordinates to six decimal places
			CellTracker.refLatitude = Math.round(CellTracker.refLatitude * 1000000.0d) / 1000000.0d;
			CellTracker.refLongitude = Math.round(CellTracker.refLongitude * 1000000.0d) / 1000000.0d;
			// The map target follows GPS fixes, but a non-GPS fix sets it only when no target
			// exists yet.
			if (this.tracker.showExtended || this.tracker.mapTarget == null) {
				this.tracker.mapTarget = CellTracker.toGeoPoint(CellTracker.refLatitude, CellTracker.refLongitude);
			}
			this.tracker.phoneAltitude = location.getAltitude();
			this.tracker.phoneAccuracy = location.getAccuracy();
			// Speed keeps three decimals and bearing keeps one; for example, 1.23456 becomes 1.235
			// and 271.46 becomes 271.5.
			this.tracker.phoneSpeed = (float) (Math.round(location.getSpeed() * 1000.0f) / 1000.0d);
			this.tracker.phoneBearing = (float) (Math.round(location.getBearing() * 10.0f) / 10.0d);
			if (this.tracker.showExtended) {
				if (CellTracker.gpsWriteEnabled && this.tracker.gpsStream != null) {
					this.tracker.writeGpsRow("GPS LL " + this.tracker.lastGpsMillis + " " + CellTracker.refLatitude + " "
							+ CellTracker.refLongitude + " " + this.tracker.phoneAltitude + " " + this.tracker.phoneAccuracy
							+ " " + this.tracker.phoneSpeed + " " + this.tracker.phoneBearing + "\n");
				}
				// Zero coordinates mean there is no earlier GPS point, as after a provider is
				// disabled, so no distance is computed.
				if (this.tracker.lastGpsLatitude != 0.0d && this.tracker.lastGpsLongitude != 0.0d) {
					this.tracker.distanceMoved = CellTracker.distanceMeters(this.tracker.lastGpsLatitude, this.tracker.lastGpsLongitude, CellTracker.refLatitude, CellTracker.refLongitude);
					// Ignore up to 8 consecutive GPS fixes that moved less than the reported accuracy
					if (this.tracker.distanceMoved < this.tracker.phoneAccuracy) {
						// The post-increment runs on every close fix, so the first eight (values 0
						// to 7) are dropped and the ninth is accepted. Dropping also requires that
						// the last accepted fix was GPS and that base coordinates are still
						// missing. The GPS row above has already been written for a dropped fix.
						if (this.tracker.closeFixCount++ < 8 && this.tracker.lastWasGps && !this.tracker.hasBaseCoords) {
							return;
						}
					}
				}
				this.tracker.lastGpsLatitude = CellTracker.refLatitude;
				this.tracker.lastGpsLongitude = CellTracker.refLongitude;
				this.tracker.closeFixCount = 0;
			} else {
				if (CellTracker.debugLog) {
					String locationType;
					if (this.tracker.connectionOverride == null) {
						locationType = "NETWORK";
					} else {
						locationType = this.tracker.connectionOverride.toUpperCase(Locale.US);
					}
					Log.i("onLocationChanged", locationType + " " + CellTracker.refLatitude + " " + CellTracker.refLongitude + " R "
							+ this.tracker.phoneAccuracy + " dT " + (this.tracker.lastGpsMillis - this.tracker.nowMillis));
				}
			}
			// This is set only for accepted fixes, and it gates the close-fix drop for the next
			// GPS fix.
			this.tracker.lastWasGps = this.tracker.showExtended;
			if (CellTracker.traceEnabled) {
				Log.d("onLocationChanged", "mTime " + this.tracker.nowMillis + " gTime " + this.tracker.lastGpsMillis + " for "
						+ provider + " (" + (this.tracker.lastGpsMillis - this.tracker.nowMillis) + ")");
			}
			this.tracker.updateLine4();
			this.tracker.updateLine5(true);
			this.tracker.updateLine1(false);
			// Runs only until hasBaseCoords is set. It needs rawLatitude to be neither 0 nor
			// Integer.MAX_VALUE, and both reference coordinates to be non-zero.
			if (!this.tracker.hasBaseCoords && this.tracker.rawLatitude != 0 && this.tracker.rawLatitude != Integer.MAX_VALUE && CellTracker.refLatitude != 0.0d && CellTracker.refLongitude != 0.0d) {
				Pair<Integer, Integer> baseStationLocation = CellTracker.correctBaseLocation(this.tracker.rawLatitude, CellTracker.refLatitude, CellTracker.refLongitude);
				int bsLat = baseStationLocation.first;
				int bsLon = baseStationLocation.second;
				if (CellTracker.debugLog) {
					Log.w("onLocationChanged", " bsLat " + bsLat + " bs Lon " + bsLon);
				}
				this.tracker.baseLatitude = CellTracker.ticksToDegrees(bsLat);
				this.tracker.baseLongitude = CellTracker.ticksToDegrees(bsLon);
				this.tracker.hasBaseCoords = true;
			}
			if (this.tracker.hasBaseCoords) {
				this.tracker.updateStatusLine(2);
			}
			this.tracker.showBaseOverlay(this.tracker.hasBaseCoords);
			if (CellTracker.cellWriteEnabled && this.tracker.cellStream != null) {
				int source;
				// Source code 4 marks a GPS fix, 5 a Wi-Fi network fix, and 10 any other accepted
				// fix.
				if (this.tracker.showExtended) {
					source = 4;
				} else if (this.tracker.wifiLocation) {
					source = 5;
				} else {
					source = 10;
				}
				this.tracker.writeCellRow(source);
			}
			if (this.tracker.centerOnLocation) {
				this.tracker.centerMap(false);
			}
		} else if (CellTracker.debugLog) {
			Log.w("onLocationChanged", "Got fallback update soon after preferred update, ignoring");
		}
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		if (CellTracker.debugLog) {
			Log.w("onStatusChanged", provider + " status: " + CellTracker.providerStatusName(status) + " " + status);
		}
	}

	@Override
	public final void onProviderEnabled(String provider) {
		if (CellTracker.debugLog) {
			Log.w("onProviderEnabled", provider + " enabled");
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {
		if (CellTracker.debugLog) {
			Log.w("onProviderDisabled", provider + " disabled");
		}
		// Any provider being disabled clears the shown position and motion, and the zeroed last
		// GPS coordinates make the next GPS fix skip the distance check.
		this.tracker.connectionState = "none";
		CellTracker.refLatitude = 0.0d;
		CellTracker.refLongitude = 0.0d;
		this.tracker.phoneAltitude = 0.0d;
		this.tracker.lastGpsLatitude = 0.0d;
		this.tracker.lastGpsLongitude = 0.0d;
		this.tracker.phoneSpeed = 0.0f;
		this.tracker.phoneAccuracy = 0.0f;
		this.tracker.phoneBearing = 0.0f;
		this.tracker.lastGpsMillis = 0;
		this.tracker.resetSpinLine4();
	}
}
