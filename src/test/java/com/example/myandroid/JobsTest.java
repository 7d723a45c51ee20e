/*
 * Drives CellTracker through Robolectric the way a phone would. Each test launches it on a
 * simulated Phone, then feeds it telephony, location, battery, broadcast, menu and touch events.
 * It then reads back screen lines, log files, toasts and fields. Screen text comes through
 * PhoneTestBase.text, which drops a two-character spinner. Cell rows are told apart by their
 * reason code in the second comma field, so most assertions count or pick rows by that code rather
 * than by position in the file.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

/** One test for each of CellTracker's jobs, driven as the phone drives the app. */
public class JobsTest extends PhoneTestBase {
    /**
     * Both strings share the first seven numbers, read by position as GSM ASU and BER, CDMA dBm
     * and Ec/Io, then EvDo dBm, Ec/Io and SNR. GSM_SIGNAL puts -1 in the five LTE places that
     * LTE_SIGNAL fills with 20 -95 -10 15 12, which later land in cell-row fields 15 to 19.
     */
    static final String GSM_SIGNAL = "SignalStrength: 15 2 -75 -90 -80 -100 5 -1 -1 -1 -1 -1 gsm|lte";
    static final String LTE_SIGNAL = "SignalStrength: 15 2 -75 -90 -80 -100 5 20 -95 -10 15 12 gsm|lte";

    /**
     * True when any legacy GPS request has exactly this interval and minimum distance, so a toggle
     * that rebuilds the request can be seen by its new values.
     */
    private boolean gpsRequestedEvery(long millis, float meters) {
        return shadowOf(phone.locationManager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(r -> r.getIntervalMillis() == millis && r.getMinUpdateDistanceMeters() == meters);
    }

    /**
     * Reads the window's brightness override. The tests expect 0 once the screen is dimmed, and
     * -1, Android's value for no override, after a touch restores it.
     */
    private float brightness() {
        return tracker.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void startShowsOperatorAndBothAddresses() throws Exception {
        // The phone is built by hand rather than with gsmPhone so the line-one number can be set
        // before launch.
        phone = new Phone(TelephonyManager.PHONE_TYPE_GSM, "310260", "T-Mobile");
        shadowOf(phone.telephony).setLine1Number("2065550123");
        tracker = phone.launch().tracker;
        assertTrue(ShadowLog.getLogs().stream().noneMatch(entry -> entry.msg.contains("2065550123")));
        assertEquals("MCC:MNC 310:260 T-Mobile", text(6));
        assertEquals("127.0.0.1\n", tracker.externalIp);
        assertTrue(text(8).endsWith(" 127.0.0.1"));
        assertEquals(260, tracker.simNetworkCode);
    }

    @Test
    public void resumeOpensLogsAndListensPauseAndDestroyCloseThem() throws Exception {
        // Resume opens a cell log whose header starts with these columns and whose first row has
        // reason 19. Pause writes reason 20 and destroy reason 21, so the three lifecycle steps
        // can be told apart in the file.
        gsmPhone();
        List<String> cell = rows("cell");
        assertTrue(cell.get(0).startsWith("id,source,mUTC,c_dt,PSC,LAC,CID,"));
        assertTrue(cell.get(1).startsWith("0,19,"));
        assertNotNull(tracker.gpsStream);
        assertTrue(phone.gpsEngine.hasGpsStatusListeners());
        // Satellite view is toggled off before the pause, so the saved Satellite preference reads
        // false even with true as the lookup default.
        phone.menu("menuSatellite");
        phone.menu("menuGps");
        phone.controller.pause();
        assertTrue(lastCellRow().startsWith("1,20,"));
        assertFalse(phone.gpsEngine.hasGpsStatusListeners());
        assertFalse(tracker.getPreferences(Context.MODE_PRIVATE).getBoolean("Satellite", true));
        phone.controller.stop().destroy();
        assertTrue(lastCellRow().startsWith("2,21,"));
        // After destroy both streams are released as null, not merely left closed.
        assertNull(tracker.cellStream);
        assertNull(tracker.gpsStream);
    }

    @Test
    public void savedInstanceStateRestoresSettings() throws Exception {
        gsmPhone();
        phone.menu("menuGps");
        phone.menu("menuSound");
        Bundle state = new Bundle();
        phone.controller.saveInstanceState(state);
        // Flipping the static flags after the save proves that create(state) sets them back to GPS
        // writing off and sound on. Without this, the values could simply have survived in the
        // process.
        CellTracker.gpsWriteEnabled = true;
        CellTracker.soundEnabled = false;
        ActivityController<CellTracker> restored = Robolectric.buildActivity(CellTracker.class);
        // The URLs are set before create so the restored activity's lookups go to the phone's
        // local servers.
        restored.get().mmapUrl = phone.mmap.url();
        restored.get().externalIpUrl = phone.ipService.url();
        restored.create(state);
        phone.settle();
        assertFalse(CellTracker.gpsWriteEnabled);
        assertTrue(CellTracker.soundEnabled);
    }

    @Test
    public void gsmCellChangeShowsCellLooksItUpAndLogsIt() throws Exception {
        gsmPhone();
        // (2 << 16) | 5678 carries 2 above the lower 16 bits and 5678 in them. The screen shows
        // 1234:2:5678 and the lower part again in hex as 162E. The reason-1 row keeps PSC 99, LAC
        // 1234 and the whole packed value in fields 4 to 6.
        phone.gsmCell(1234, (2 << 16) | 5678, 99);
        assertTrue(text(1).startsWith("GSM 1234:2:5678 (162E)"));
        assertTrue(text(7).startsWith("MMAP 47.62050 -122.34930 s "));
        assertEquals("MMAP 1234:5678", tracker.mmapOverlayItem.getTitle());
        assertEquals(Arrays.asList("99", "1234", String.valueOf((2 << 16) | 5678)),
                Arrays.asList(lastCellRow().split(",")).subList(4, 7));
        assertTrue(lastCellRow().split(",")[1].equals("1"));
        // A new operator name is only shown after the LAC changes. A new CID under LAC 1234 keeps
        // the old name, while LAC 1235 reads it again.
        shadowOf(phone.telephony).setNetworkOperatorName("T-Mobile US");
        phone.gsmCell(1234, 5679, 99);
        assertEquals("MCC:MNC 310:260 T-Mobile", text(6));
        phone.gsmCell(1235, 5679, 99);
        assertEquals("MCC:MNC 310:260 T-Mobile US", text(6));
    }

    @Test
    public void cdmaCellChangeShowsIdentityAndBaseFromRawCoordinates() throws Exception {
        verizonPhone();
        // Raw CDMA coordinates are in units of 1/14400 degree: 586264 / 14400 = 40.712777 and
        // -1065686 / 14400 = -74.005972. These are the six-decimal values in cell-row fields 7 and
        // 8. BID 4660 also shows in hex as 1234, after SID 7 and NID 42.
        phone.cdmaCell(4660, 586264, -1065686, 7, 42);
        assertEquals("CDMA 7:42:4660 (1234) NW   (1)", text(1));
        assertEquals("BASE 40.71278 -74.00597", text(6));
        assertEquals("BASE 7:42:4660", tracker.baseOverlayItem.getTitle());
        String[] row = lastCellRow().split(",");
        assertEquals(Arrays.asList("1", "7", "42", "4660", "40.712777", "-74.005972"),
                Arrays.asList(row[1], row[4], row[5], row[6], row[7], row[8]));
        // With raw coordinates of 0, the base position comes from base_station_coordinates.csv.
        // The file is written after launch and still found, so it is read after start.
        Files.write(new File(phone.appDir(), "base_station_coordinates.csv").toPath(),
                Arrays.asList("sid,nid,bid,latitude,longitude", "7,42,4661,40.7306,-73.9352"));
        phone.cdmaCell(4661, 0, 0, 7, 42);
        assertEquals("BASE 40.73060 -73.93520", text(6));
    }

    @Test
    public void signalStrengthsShowOnLinesTwoAndThreeAndLteStateOnLineSix() throws Exception {
        gsmPhone();
        // One signal update writes exactly one reason-2 row.
        phone.signal(GSM_SIGNAL);
        assertEquals("GSM ASU 15 BER 2", text(2));
        assertEquals("EvDo dBm -80  SNR 5 UNKNOWN", text(3));
        assertEquals(1, cellRows(2).size());
        // With LTE data, line six switches from operator text to the BAD report, and the five LTE
        // numbers go into cell-row fields 15 to 19. Going back to UMTS with a GSM signal restores
        // the operator text.
        phone.dataState(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        phone.signal(LTE_SIGNAL);
        assertEquals("BAD (LAT 7FFFFFFF LONG 7FFFFFFF)", text(6));
        assertEquals(Arrays.asList("20", "-95", "-10", "15", "12"),
                Arrays.asList(lastCellRow().split(",")).subList(15, 20));
        phone.dataState(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
        phone.signal(GSM_SIGNAL);
        assertEquals("MCC:MNC 310:260 T-Mobile", text(6));
    }

    @Test
    public void lteCellInfoShowsOnLinesTenAndEleven() throws Exception {
        gsmPhone();
        phone.dataState(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        phone.signal(LTE_SIGNAL);
        // TAC 0x1234 and cell identity 0x1A2B3C show in hex on line ten. They are stored in
        // decimal, 4660 and 1715004, with PCI 77, in fields 32 to 34 of a reason-18 row. Line
        // eleven joins the signal's SS 20 with the cell's RSRP, RSRQ, RSSNR, CQI and TA.
        phone.lteCell(0x1234, 0x1A2B3C, 77, "310", "260", -96, -11, 14, 12, 3);
        assertEquals("4G LTE 1234:1A2B3C:77", text(10));
        assertEquals("4G LTE SS 20 dBm -96 -11 14 CQI 12 TA 3", text(11));
        String[] row = lastCellRow().split(",");
        assertEquals(Arrays.asList("18", "4660", "1715004", "77"),
                Arrays.asList(row[1], row[32], row[33], row[34]));
    }

    @Test
    public void dataConnectionStateToastsChimesAndBlanksLteOffLte() throws Exception {
        gsmPhone();
        // Sound is switched on first so the data-state change also plays a tone. The (2) in the
        // toast is TelephonyManager.DATA_CONNECTED.
        phone.menu("menuSound");
        phone.dataState(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("DATA connected (2) LTE", phone.latestToast());
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(91, tones.get(tones.size() - 1).type());
        phone.signal(LTE_SIGNAL);
        // Leaving LTE resets the LTE values to -1 and the timing advance to 0, and line ten shows
        // 3G with MCC:MNC 0:0. Each of the two data-state changes wrote a reason-3 row.
        phone.dataState(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(-1, tracker.lteRsrp);
        assertEquals(2, cellRows(3).size());
        assertEquals("3G MCC:MNC 0:0", text(10));
        assertEquals("4G LTE SS -1 dBm -1 -1 -1 CQI -1 TA 0", text(11));
    }

    @Test
    public void gpsFixShowsPositionAccuracySpeedAndLogsIt() throws Exception {
        gsmPhone();
        // The arguments are accuracy 12 m, speed 3.5, bearing 90 and altitude 50. The gps log row
        // ends with latitude, longitude, altitude, accuracy, speed and bearing. The reason-4 cell
        // row has the provider in field 23, and accuracy and speed in 27 and 28.
        phone.fix(LocationManager.GPS_PROVIDER, 47.62, -122.34, 12, 3.5f, 90, 50, null);
        assertEquals("GPS  47.62000 -122.34000 h 50", text(4));
        assertEquals("R 12  vel 3.50 azi 90 ", phone.line(5));
        assertTrue(rows("gps").get(0).endsWith(" 47.62 -122.34 50.0 12.0 3.5 90.0"));
        String[] row = lastCellRow().split(",");
        assertEquals(Arrays.asList("4", "gps", "12", "3.5"), Arrays.asList(row[1], row[23], row[27], row[28]));
        // The map centres on the fix with latitude in millionths of a degree: 47.62 becomes
        // 47620000.
        assertEquals(47620000, tracker.mapView.getMapCenter().getLatitudeE6());
    }

    @Test
    public void gpsStatusEventsReachTheGpsLogAndLineFive() throws Exception {
        gsmPhone();
        phone.gpsEngine.deliverStarted();
        // Satellite specs read PRN:SNR:azimuth:elevation:used. One used of two gives Sat 1/2 on
        // line five and in the list header. The first-fix time of 12345 ms is logged as 12.345
        // sec.
        phone.satellites("5:30:120:45:Y", "12:22.5:200:10:N");
        assertTrue(phone.line(5).endsWith(" Sat 1/2 |"));
        phone.gpsEngine.deliverFirstFix(12345);
        phone.gpsEngine.deliverStopped();
        assertEquals(Arrays.asList("GPS Status Listener STARTED", "GPS SL List of 2 satellites (1 used in fix):",
                "GPS PRN  5 A=Y E=Y U=Y SNR 30 azi 120.0 ele 45.0",
                "GPS PRN 12 A=Y E=Y U=N SNR 22.5 azi 200.0 ele 10.0",
                "GPS SL TimetoFirstFix 12.345 sec", "GPS SL STOPPED"), rows("gps"));
    }

    @Test
    public void nmeaSentencesAreLoggedOnlyWhileNmeaLoggingIsOn() throws Exception {
        gsmPhone();
        // NMEA logging is switched on, and the activity paused and resumed, before any sentence
        // arrives. Only the sentence delivered while the setting is on reaches the gps log, with a
        // trailing space.
        phone.menu("menuNmea");
        phone.controller.pause();
        phone.controller.resume();
        phone.gpsEngine.deliverNmea(1000, "$GPGGA,1*47");
        phone.menu("menuNmea");
        phone.gpsEngine.deliverNmea(2000, "$GPGGA,2*47");
        assertEquals(Arrays.asList("NMEA 1000 $GPGGA,1*47 "), rows("gps"));
    }

    @Test
    public void batteryShowsOnLineNineAndALowLevelShutsDown() throws Exception {
        gsmPhone();
        // Voltage comes in millivolts and temperature in tenths of a degree, so 4123 shows as
        // 4.123 V and 312 as 31.2 C.
        phone.battery(45, 100, 4123, 312, BatteryManager.BATTERY_HEALTH_GOOD,
                BatteryManager.BATTERY_PLUGGED_USB, "Li-ion");
        assertEquals("USB 45% 4.123 V 31.2 C Li-ion", text(9));
        // After trapExits, the app's process exit shows up as Phone.exitStatus and a
        // SecurityException, as the catch below expects.
        Phone.trapExits();
        // At 5% the app toasts the exit, writes a reason-7 row and closes the cell log. The
        // process itself ends later, after more than 9 and at most 11 seconds of clock.
        phone.battery(5, 100, 3600, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0, "Li-ion");
        assertEquals("Exiting: Battery low (5% 3.6 V)", phone.latestToast());
        assertEquals(1, cellRows(7).size());
        assertNull(tracker.cellStream);
        phone.advance(9);
        assertNull(Phone.exitStatus);
        try {
            phone.advance(2);
        } catch (SecurityException exited) {
            // the app ended the process
        }
        assertEquals(Integer.valueOf(0), Phone.exitStatus);
    }

    @Test
    public void connectivityChangeFetchesAddressesAndLooksTheCellUpAgain() throws Exception {
        gsmPhone();
        phone.gsmCell(1234, 5678, 99);
        // Stale values are planted so that the refreshed address and an mmapStatus of 0 can only
        // come from work done on the connectivity broadcast.
        tracker.externalIp = "stale";
        tracker.mmapStatus = -9;
        phone.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("127.0.0.1\n", tracker.externalIp);
        assertEquals(0, tracker.mmapStatus);
    }

    @Test
    public void airplaneModeToastsAndReadsThePhoneAgain() throws Exception {
        gsmPhone();
        // The phone type changes before the broadcast, so isGsm turning false shows that the
        // airplane-mode change reads the phone again.
        shadowOf(phone.telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertEquals("AIRPLANE_MODE ON", phone.latestToast());
        assertFalse(tracker.isGsm);
        phone.broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertEquals("AIRPLANE_MODE OFF", phone.latestToast());
    }

    @Test
    public void mmapLookupShowsNotFoundAndSearchingWithoutAMarker() throws Exception {
        gsmPhone();
        // A found cell adds one marker. A CID the lookup cannot find leaves none and shows NOT
        // FOUND. The cell -1, -1 shows its CID as 65535, the lower 16 bits, while the search is
        // pending.
        phone.gsmCell(1234, 5678, 99);
        assertEquals(1, tracker.markerOverlay.size());
        phone.gsmCell(1234, 5680, 99);
        assertEquals("MMAP NOT FOUND for 1234:0:5680", text(7));
        assertEquals(0, tracker.markerOverlay.size());
        phone.gsmCell(1234, 5678, 99);
        phone.gsmCell(-1, -1, -1);
        assertEquals("MMAP SEARCHING for -1:-1:65535", text(7));
        assertEquals(0, tracker.markerOverlay.size());
    }

    @Test
    public void menuTogglesChangeSettingsAndCheckMarksFollowThem() throws Exception {
        gsmPhone();
        // menuLargeStep asks for GPS every 2000 ms and 100 m; menuLongTime later stretches the
        // interval to 10000 ms at the same distance. The loop turns off satellite view, centring,
        // the cell log and GPS writing, and turns sound on.
        phone.menu("menuLargeStep");
        assertTrue(gpsRequestedEvery(2000, 100));
        for (String item : new String[] {"menuSatellite", "menuCenter", "menuLongTime", "menuCell", "menuGps",
                "menuSound"}) {
            phone.menu(item);
        }
        assertFalse(tracker.mapView.isSatellite());
        assertFalse(tracker.centerOnLocation);
        assertNull(tracker.cellStream);
        assertFalse(CellTracker.gpsWriteEnabled);
        assertTrue(CellTracker.soundEnabled);
        assertTrue(gpsRequestedEvery(10000, 100));
        Menu menu = tracker.optionsMenu;
        // Check marks are set wrong on purpose; onPrepareOptionsMenu must set each one again from
        // the current settings.
        menu.findItem(R.id.menuSound).setChecked(false);
        menu.findItem(R.id.menuLargeStep).setChecked(false);
        tracker.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuSound).isChecked());
        assertTrue(menu.findItem(R.id.menuLargeStep).isChecked());
        assertFalse(menu.findItem(R.id.menuSatellite).isChecked());
        assertFalse(menu.findItem(R.id.menuCell).isChecked());
        // Log files are named by the second, so waiting one lets the reopened cell log get its own
        // file, which starts with the header.
        nextSecond();
        phone.menu("menuCell");
        List<File> cellLogs = phone.logs("cell");
        assertTrue(Files.readString(cellLogs.get(cellLogs.size() - 1).toPath()).startsWith("id,source,mUTC,"));
    }

    @Test
    public void saveWritesItsRowAndStartsNewLogs() throws Exception {
        gsmPhone();
        // Waiting a second gives the new logs distinct names. Save writes a reason-15 row, opens a
        // second cell log and a second gps log, and toasts the saved file's name and line count.
        nextSecond();
        phone.menu("menuSave");
        assertEquals(1, cellRows(15).size());
        assertEquals(2, phone.logs("cell").size());
        assertEquals(2, phone.logs("gps").size());
        assertTrue(phone.latestToast().startsWith("Saved: "));
        assertTrue(phone.latestToast().endsWith(".csv with 0 lines"));
    }

    @Test
    public void exitWritesItsRowAndEndsTheProcess() throws Exception {
        gsmPhone();
        // With exits trapped, the exit item throws out of menu. Before that it has written a
        // reason-16 row and closed the cell log.
        Phone.trapExits();
        try {
            phone.menu("menuExit");
            fail("the process went on");
        } catch (RuntimeException exited) {
            assertEquals(Integer.valueOf(0), Phone.exitStatus);
        }
        assertTrue(lastCellRow().split(",")[1].equals("16"));
        assertNull(tracker.cellStream);
    }

    @Test
    public void versionToastAndLongPressesShowTheBarAndDimTheScreen() throws Exception {
        gsmPhone();
        phone.menu("menuVersion");
        assertEquals("Version 1.0  (1) release", phone.latestToast());
        // menuFlush hides the action bar. A long press on line one shows it again, and one on line
        // eleven dims the screen to 0 and records when.
        phone.menu("menuFlush");
        assertFalse(tracker.actionBar.isShowing());
        phone.longPress(1);
        assertTrue(tracker.actionBar.isShowing());
        phone.longPress(11);
        assertEquals(0f, brightness(), 0f);
        assertTrue(tracker.screenDimTime > 0);
    }

    @Test
    public void touchesLogOneRowRestoreBrightnessAndDimAgainLater() throws Exception {
        gsmPhone();
        // After 61 idle seconds the screen is dimmed. Two touches restore brightness -1 but write
        // only one reason-22 row, and another 61 seconds dims it again.
        phone.advance(61);
        assertEquals(0f, brightness(), 0f);
        phone.touch(10, 10);
        phone.touch(20, 20);
        assertEquals(1, cellRows(22).size());
        assertEquals(-1f, brightness(), 0f);
        phone.advance(61);
        assertEquals(0f, brightness(), 0f);
    }

    @Test
    public void firstFixCentresAndZoomsTheMapAndATapOnAMarkerToastsIt() throws Exception {
        phone = new Phone(TelephonyManager.PHONE_TYPE_GSM, "310260", "T-Mobile");
        // Saved preferences ask for zoom 16 and no centring, yet the first fix still centres the
        // map and applies zoom 16.
        RuntimeEnvironment.getApplication().getSharedPreferences("CellTracker", Context.MODE_PRIVATE).edit()
                .putInt("Zoom", 16).putBoolean("Centering", false).commit();
        tracker = phone.launch().tracker;
        phone.gsmCell(1234, 5678, 99);
        phone.fix(LocationManager.GPS_PROVIDER, 47.62, -122.34, 12, 0, 0, 0, null);
        assertEquals(16, tracker.mapView.getZoomLevel());
        assertEquals(47620000, tracker.mapView.getMapCenter().getLatitudeE6());
        // A tap on the marker's position toasts its title, its coordinates and its distance in
        // metres from the fix at 47.62, -122.34.
        phone.tap(47.6205, -122.3493);
        assertEquals("MMAP 1234:5678\n47.6205 -122.3493\n699 m", phone.latestToast());
    }

    @Test
    public void uncaughtExceptionWritesCrashFileNotesItAndShutsDown() throws Exception {
        gsmPhone();
        Phone.trapExits();
        // The crash file holds an IllegalStateException with the IOException as its cause. The
        // cell log gets a comment row naming the crash file, then a reason-16 row, and the process
        // exits with status 0.
        phone.crash(new IOException("disk full"));
        List<String> crash = rows("crash");
        assertTrue(crash.contains("Unhandled exception: java.lang.IllegalStateException: session crash"));
        assertTrue(crash.contains("Caused by: java.io.IOException: disk full"));
        assertTrue(rows("cell").stream().anyMatch(row -> row.startsWith(
                "// Uncaught Exception java.lang.IllegalStateException: session crash wrote to crash_")));
        assertTrue(lastCellRow().split(",")[1].equals("16"));
        assertEquals(Integer.valueOf(0), Phone.exitStatus);
    }

    @Test
    public void cellLogPast3333RowsIsClosedAndANewOneStarted() throws Exception {
        gsmPhone();
        nextSecond();
        // The header, the reason-19 row and 3333 signal rows take the first file to 3335 lines.
        // That file is then closed, and the new one holds only its header.
        for (int i = 0; i < 3333; i++) {
            phone.signal(GSM_SIGNAL);
        }
        List<File> logs = phone.logs("cell");
        assertEquals(2, logs.size());
        assertEquals(3335, Files.readAllLines(logs.get(0).toPath()).size());
        assertEquals(1, Files.readAllLines(logs.get(1).toPath()).size());
        // Once the streams are closed underneath it, the next cell write and the next gps write
        // fail, and the app drops both streams to null.
        tracker.cellStream.close();
        tracker.gpsStream.close();
        phone.signal(GSM_SIGNAL);
        phone.fix(LocationManager.GPS_PROVIDER, 47.62, -122.34, 12, 0, 0, 0, null);
        assertNull(tracker.cellStream);
        assertNull(tracker.gpsStream);
        nextSecond();
        // A new second plus a pause and resume reopen the logs. The fix after that writes a
        // reason-4 row, and the newest gps log has a single line.
        phone.controller.pause();
        phone.controller.resume();
        phone.advance(2);
        phone.fix(LocationManager.GPS_PROVIDER, 47.63, -122.34, 12, 0, 0, 0, null);
        assertTrue(lastCellRow().split(",")[1].equals("4"));
        List<File> gpsLogs = phone.logs("gps");
        assertEquals(1, Files.readAllLines(gpsLogs.get(gpsLogs.size() - 1).toPath()).size());
    }
}
