// Stand-in for the phone's GPS engine: its GpsStatus and NMEA events.
// Robolectric on SDK 35 refuses addGpsStatusListener and getGpsStatus, and Android 15's
// addNmeaListener(GpsStatus.NmeaListener) registers nothing, though a phone honours them for an app
// that targets an older SDK. This shadow of LocationManager (registered in robolectric.properties)
// keeps those listeners and lets a run or a test deliver the engine's events to them.
package com.example.myandroid;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> statusListeners = new LinkedHashSet<>();
    private final Set<GpsStatus.NmeaListener> nmeaListeners = new LinkedHashSet<>();
    private GnssStatus satellites = new GnssStatus.Builder().build();
    private int timeToFirstFix;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.remove(listener);
    }

    /** The satellites last reported and the time to first fix. */
    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The status argument is ignored and a new GpsStatus is made each call; the real method
        // fills in and returns the one passed when it is not null.
        return GpsStatus.create(satellites, timeToFirstFix);
    }

    public boolean hasGpsStatusListeners() {
        return !statusListeners.isEmpty();
    }

    public void deliverStarted() {
        deliverEvent(GpsStatus.GPS_EVENT_STARTED);
    }

    public void deliverStopped() {
        deliverEvent(GpsStatus.GPS_EVENT_STOPPED);
    }

    public void deliverFirstFix(int timeToFirstFixMillis) {
        timeToFirstFix = timeToFirstFixMillis;
        deliverEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
    }

    public void deliverSatellites(GnssStatus status) {
        satellites = status;
        deliverEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    /** The engine sends each sentence with its CR LF ending. */
    public void deliverNmea(long timestamp, String sentence) {
        for (GpsStatus.NmeaListener listener : new ArrayList<>(nmeaListeners)) {
            listener.onNmeaReceived(timestamp, sentence + "\r\n");
        }
    }

    private void deliverEvent(int event) {
        for (GpsStatus.Listener listener : new ArrayList<>(statusListeners)) {
            listener.onGpsStatusChanged(event);
        }
    }
}
