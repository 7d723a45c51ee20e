// Stand-in for the phone around CellTracker: in Robolectric it starts the MMAP and IP stand-ins,
// launches the activity pointed at them, and delivers the radio, GPS, battery, network and touch
// events as a phone would, through Robolectric's shadows and the GPS engine stand-in.
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowToast;

public final class Phone {
    /** The status of the last exit the app asked for, or null; set by {@link #trapExits()}. */
    public static volatile Integer exitStatus;

    public final Context context = RuntimeEnvironment.getApplication();
    public final TelephonyManager telephony =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    public final LocationManager locationManager =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    public final ShadowGpsLocationManager gpsEngine = Shadow.extract(locationManager);
    public final MmapServer mmap;
    public final ExternalIpServer ipService;
    public final ActivityController<CellTracker> controller;
    public final CellTracker tracker;

    /**
     * A phone of phoneType with GPS and network location on, registered on operator (MCC and MNC,
     * e.g. "310260") named operatorName.
     */
    public Phone(int phoneType, String operator, String operatorName) throws IOException {
        shadowOf(telephony).setPhoneType(phoneType);
        shadowOf(telephony).setSimOperator(operator);
        shadowOf(telephony).setNetworkOperator(operator);
        shadowOf(telephony).setNetworkOperatorName(operatorName);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mmap = new MmapServer();
        ipService = new ExternalIpServer();
        controller = Robolectric.buildActivity(CellTracker.class);
        tracker = controller.get();
        tracker.mmapUrl = mmap.url();
        tracker.externalIpUrl = ipService.url();
    }

    /** Creates, starts, resumes and shows the activity, then lets it settle. */
    public Phone launch() {
        controller.setup();
        settle();
        return this;
    }

    public void stop() {
        mmap.stop();
        ipService.stop();
    }

    /** Runs the main looper until the app's background fetches have finished and posted back. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean joined;
        do {
            joined = joinFetches();
            shadowOf(Looper.getMainLooper()).idle();
        } while (joined);
    }

    /** The app starts each fetch as new Thread(task), which the JVM names "Thread-N". */
    private static boolean joinFetches() {
        boolean joined = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unlike a phone, where fetches run beside the UI, each event here waits for every
            // thread named so, up to 20 seconds each.
            if (thread.getName().matches("Thread-\\d+") && thread != Thread.currentThread()) {
                try {
                    thread.join(20000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                joined = true;
            }
        }
        return joined;
    }

    public void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    public void gsmCell(int lac, int cid, int psc) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        location.setPsc(psc);
        shadowOf(telephony).setCellLocation(location);
        settle();
    }

    /**
     * Base station coordinates are in quarter arc seconds. The text is "[bid,lat,lon,sid,nid]" as
     * the phones that the app was written for give it; Android 15 hides the coordinates in it.
     */
    public void cdmaCell(int bid, int latitude, int longitude, int sid, int nid) {
        CdmaCellLocation location = new CdmaCellLocation() {
            @Override
            public String toString() {
                return "[" + bid + "," + latitude + "," + longitude + "," + sid + "," + nid + "]";
            }
        };
        location.setCellLocationData(bid, latitude, longitude, sid, nid);
        shadowOf(telephony).setCellLocation(location);
        settle();
    }

    /** A signal report whose text is the one that a phone's SignalStrength gives. */
    public void signal(final String text) {
        shadowOf(telephony).setSignalStrength(new SignalStrength() {
            @Override
            public String toString() {
                return text;
            }
        });
        settle();
    }

    public void lteCell(int tac, int ci, int pci, String mcc, String mnc,
            int rsrp, int rsrq, int rssnr, int cqi, int timingAdvance) {
        CellInfo info = CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(tac).setCi(ci).setPci(pci)
                        .setMcc(mcc).setMnc(mnc).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp)
                        .setRsrq(rsrq).setRssnr(rssnr).setCqi(cqi).setTimingAdvance(timingAdvance).build())
                .build();
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(info));
        settle();
    }

    public void dataState(int state, int networkType) {
        shadowOf(telephony).setDataState(state);
        shadowOf(telephony).setDataNetworkType(networkType);
        shadowOf(telephony).getListener().onDataConnectionStateChanged(state, networkType);
        settle();
    }

    public void dataActivity(int activity) {
        shadowOf(telephony).setDataActivity(activity);
        shadowOf(telephony).getListener().onDataActivity(activity);
        settle();
    }

    /** A fix from provider; networkLocationType ("wifi", "cell") goes in the extras when given. */
    public void fix(String provider, double latitude, double longitude, float accuracy, float speed,
            float bearing, double altitude, String networkLocationType) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (networkLocationType != null) {
            Bundle extras = new Bundle();
            extras.putString("networkLocationType", networkLocationType);
            location.setExtras(extras);
        }
        shadowOf(locationManager).simulateLocation(location);
        settle();
    }

    public void disableProvider(String provider) {
        shadowOf(locationManager).setProviderEnabled(provider, false);
        settle();
    }

    /** Satellites as "prn:snr:azimuth:elevation:used" with used Y or N. */
    public void satellites(String... satellites) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (String satellite : satellites) {
            String[] f = satellite.split(":");
            // Each satellite is given as GPS with almanac and ephemeris, whereas a phone reports
            // these per satellite.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, Integer.parseInt(f[0]), Float.parseFloat(f[1]),
                    Float.parseFloat(f[3]), Float.parseFloat(f[2]), true, true, f[4].equals("Y"),
                    false, 0, false, 0);
        }
        gpsEngine.deliverSatellites(status.build());
        settle();
    }

    public void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        settle();
    }

    /** Voltage in millivolts, temperature in tenths of a degree C. */
    public void battery(int level, int scale, int millivolts, int tenthsCelsius, int health,
            int plugged, String technology) {
        // The status is always discharging here, even with plugged set; a phone reports charging
        // or full from the charger.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology));
    }

    /** Picks the options menu item with that id name, as a press on it would. */
    public void menu(String idName) {
        tracker.optionsMenu.performIdentifierAction(
                context.getResources().getIdentifier(idName, "id", context.getPackageName()), 0);
        settle();
    }

    public void longPress(int line) {
        lineView(line).performLongClick();
        settle();
    }

    public void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is dispatched; a real touch also ends with an up.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        tracker.dispatchTouchEvent(down);
        down.recycle();
        settle();
    }

    /** A tap on the map at a point: offered to the overlays from the top down, as a map does. */
    public void tap(double latitude, double longitude) {
        GeoPoint point = CellTracker.toGeoPoint(latitude, longitude);
        List<Overlay> overlays = new ArrayList<>(tracker.mapView.getOverlays());
        Collections.reverse(overlays);
        for (Overlay overlay : overlays) {
            if (overlay.onTap(point, tracker.mapView)) {
                break;
            }
        }
        settle();
    }

    /** An exception that no code of the app catches, thrown in a thread of its own. */
    public void crash(Throwable cause) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("session crash", cause);
        });
        thread.start();
        thread.join();
        settle();
    }

    public File appDir() {
        return new File(Environment.getExternalStorageDirectory(), "CellTracker");
    }

    public void copyToAppDir(File source, String name) throws IOException {
        appDir().mkdirs();
        Files.copy(source.toPath(), new File(appDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public TextView lineView(int line) {
        return tracker.findViewById(context.getResources().getIdentifier(
                "txt_message_" + line, "id", context.getPackageName()));
    }

    public String line(int line) {
        return lineView(line).getText().toString();
    }

    public String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The log files the app has written under subDir ("cell", "gps", "crash"), oldest first. */
    public List<File> logs(String subDir) {
        File[] files = new File(appDir(), subDir).listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            Collections.addAll(list, files);
        }
        Collections.sort(list);
        return list;
    }

    /** Keeps the JVM alive when the app ends the process: the status is kept in exitStatus. */
    @SuppressWarnings("removal")
    public static void trapExits() {
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // On a phone the process ends here; this records the status and throws, so the run
                // goes on.
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @SuppressWarnings("removal")
    public static void releaseExits() {
        System.setSecurityManager(null);
    }
}
