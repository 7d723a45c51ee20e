/*
 * Checks one at a time the rules that CellTracker's jobs rest on. These cover parsing of the
 * base-station file, signal text, operator code and cell text; widening of packed 16-bit base
 * coordinates; LTE cell index decoding; MMAP status lines; battery thresholds; collapsing of touch
 * rows; and which location fixes get logged. Static helpers are called directly. The other tests
 * launch the tracker on a simulated phone from PhoneTestBase and read back fields, screen lines,
 * toasts and cell rows by reason code.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The rules, branches and error paths that CellTracker's jobs rest on. */
public class RulesTest extends PhoneTestBase {

    /**
     * Only level, scale, temperature in tenths of a degree and health vary; voltage stays 4000 mV,
     * the phone unplugged, the chemistry Li-ion.
     */
    private void battery(int level, int scale, int tenthsCelsius, int health) {
        phone.battery(level, scale, 4000, tenthsCelsius, health, 0, "Li-ion");
    }

    /** Logging starts again in new files after a shutdown closed them. */
    private void reopenLogs() throws InterruptedException {
        // The new second keeps reopened logs from reusing a file name. The pause and resume reopen
        // the logs after a battery shutdown has closed them.
        nextSecond();
        phone.controller.pause();
        phone.controller.resume();
        phone.settle();
    }

    @Test
    public void baseStationFileExpandsSectorStepsAndSkipsBadLines() throws Exception {
        gsmPhone();
        // The step column expands one line into several BIDs: 4368 with step 256 answers for 4368,
        // 4624 and 4880 but not 5136, and spaces around fields are ignored. Lines with too few
        // fields or a bad number are skipped. A line with no step or a step of none gives one
        // entry, so 3 + 1 + 1 makes the count of 5.
        Files.write(new File(phone.appDir(), "base_station_coordinates.csv").toPath(), Arrays.asList(
                "sid,nid,bid,latitude,longitude,step",
                "7, 42, 4368, 40.7306, -73.9352, 256",
                "3,1,1,3.0,4.0",
                "x",
                "7,42",
                "7,42,abc,1.0,2.0",
                "7,41,100,1.5,2.5,none"));
        Pair<Double, Double> sector = Pair.create(40.7306, -73.9352);
        assertEquals(sector, tracker.lookupBaseStation(7, 42, 4624));
        assertEquals(sector, tracker.lookupBaseStation(7, 42, 4368));
        assertEquals(sector, tracker.lookupBaseStation(7, 42, 4880));
        // A key that is not in the file gives 0.0, 0.0.
        assertEquals(Pair.create(0.0, 0.0), tracker.lookupBaseStation(7, 42, 5136));
        assertEquals(Pair.create(3.0, 4.0), tracker.lookupBaseStation(3, 1, 1));
        assertEquals(Pair.create(1.5, 2.5), tracker.lookupBaseStation(7, 41, 100));
        assertEquals(5, tracker.baseStationCount);
    }

    @Test
    public void correctBaseLocationPicksTheNearest16BitBlock() {
        // The packed value holds longitude's lower 16 bits above latitude's, in 1/14400 degree.
        // Each part widens to the value with those bits nearest the estimate: 65530 near 65540
        // stays 65530, 16 near 70000 becomes 65536 + 16 = 65552, and 10 near 131060 becomes 131072
        // + 10 = 131082. Bits 7872 near -1761696 give -1761600, and 37792 give -1404000.
        int lonHigh = 7872 << 16;
        double lon = -1761696 / 14400.0;
        assertEquals(Pair.create(65530, -1761600),
                CellTracker.correctBaseLocation(lonHigh | 65530, 65540 / 14400.0, lon));
        assertEquals(Pair.create(65552, -1761600),
                CellTracker.correctBaseLocation(lonHigh | 16, 70000 / 14400.0, lon));
        assertEquals(Pair.create(131082, -1761600),
                CellTracker.correctBaseLocation(lonHigh | 10, 131060 / 14400.0, lon));
        assertEquals(Pair.create(65530, -1404000),
                CellTracker.correctBaseLocation(37792 << 16 | 65530, 65540 / 14400.0, -1404000 / 14400.0));
        // A packed value of 0, or an estimate of 0, 0, gives 0, 0.
        assertEquals(Pair.create(0, 0), CellTracker.correctBaseLocation(0, 47.0, -122.0));
        assertEquals(Pair.create(0, 0), CellTracker.correctBaseLocation(5, 0.0, 0.0));
    }

    @Test
    public void lteCellIndexReordersDigitsOrGivesMinusOne() {
        // Adding 1000 << 8 to 74500 leaves the result at 5155; 0x1A2B3C and 0x12314 cannot be
        // decoded and give -1.
        assertEquals(5155, CellTracker.decodeLteCellIndex(74500));
        assertEquals(5155, CellTracker.decodeLteCellIndex((1000 << 8) + 74500));
        assertEquals(-1, CellTracker.decodeLteCellIndex(0x1A2B3C));
        assertEquals(-1, CellTracker.decodeLteCellIndex(0x12314));
    }

    @Test
    public void operatorTextSplitsIntoMccAndMnc() throws Exception {
        gsmPhone();
        // MCC is the first three characters and MNC the rest, both as numbers. A part that cannot
        // be read becomes -1, and line six falls back to NetworkOperator with the raw text, as for
        // 310, 3102A and the empty string.
        String[][] cases = {{"31026", "310:26", "MCC:MNC 310:26 T-Mobile"},
                {"310", "310:-1", "NetworkOperator 310 T-Mobile"},
                {"3102A", "310:-1", "NetworkOperator 3102A T-Mobile"}, {"", "-1:-1", "NetworkOperator  T-Mobile"}};
        for (String[] c : cases) {
            shadowOf(phone.telephony).setNetworkOperator(c[0]);
            tracker.readRegisteredInfo();
            assertEquals(c[1], tracker.mobileCountryCode + ":" + tracker.mobileNetworkCode);
            assertEquals(c[2], text(6));
        }
        shadowOf(phone.telephony).setNetworkOperator("31026");
        // An operator name of Searching for Service is also shown as a toast.
        shadowOf(phone.telephony).setNetworkOperatorName("Searching for Service");
        tracker.readRegisteredInfo();
        assertEquals("Searching for Service", phone.latestToast());
    }

    @Test
    public void signalTextIsReadByPosition() throws Exception {
        gsmPhone();
        // Fields are read by position after the label. Six numbers are too few, leaving gsmAsu at
        // 0. An unreadable fourth field ends the reading, so the first three are taken while Ec/Io
        // and EvDo dBm come out 0.
        phone.signal("SignalStrength: 1 2 3 4 5 6");
        assertEquals(0, tracker.gsmAsu);
        phone.signal("SignalStrength: 9 1 -70 x -80 -90 4");
        assertEquals(Arrays.asList(9, 1, -70, 0, 0), Arrays.asList(tracker.gsmAsu, tracker.gsmBer,
                tracker.cdmaDbm, tracker.cdmaEcIo, tracker.evdoDbm));
        // 2147483647 in the LTE SS place becomes -1. The last word is the voice status: cdma sets
        // cdmaSignalPresent and clears isGsmOrLte. A later text without the timing-advance field
        // leaves 123456789 in place.
        phone.signal("SignalStrength: 9 1 -70 -80 -85 -90 4 2147483647 -100 -11 5 7 123456789 cdma");
        assertEquals(Arrays.asList(-80, -85, -90, 4, -1, -100, -11, 5, 7, 123456789),
                Arrays.asList(tracker.cdmaEcIo, tracker.evdoDbm, tracker.evdoEcIo, tracker.evdoSnr, tracker.lteSs,
                        tracker.lteRsrp, tracker.lteRsrq, tracker.lteRssnr, tracker.lteCqi, tracker.lteTimingAdvance));
        assertEquals("cdma", tracker.voiceStatus);
        assertTrue(tracker.cdmaSignalPresent);
        assertFalse(tracker.isGsmOrLte);
        phone.signal("SignalStrength: 9 1 -70 -80 -85 -90 4 20 -100 -11 5 7 gsm|lte");
        assertEquals("gsm|lte", tracker.voiceStatus);
        assertTrue(tracker.isGsmOrLte);
        assertEquals(123456789, tracker.lteTimingAdvance);
    }

    @Test
    public void gsmCellTextKeepsTheCellWhenItCannotBeRead() throws Exception {
        gsmPhone();
        // A CID of -2 keeps its lower 16 bits as 65534, and the bits above give RNC -1 by sign.
        // Cell text with too few fields or a non-number leaves LAC and CID as they were.
        phone.gsmCell(1234, -2, 7);
        assertEquals(Arrays.asList(1234, 65534, -1, 7),
                Arrays.asList(tracker.gsmLac, tracker.gsmCid, tracker.gsmRnc, tracker.gsmPsc));
        for (String unreadable : new String[] {"[5,6]", "[x,6,7]"}) {
            shadowOf(phone.telephony).setCellLocation(new GsmCellLocation() {
                @Override
                public String toString() {
                    return unreadable;
                }
            });
            phone.settle();
            assertEquals(1234, tracker.gsmLac);
            assertEquals(65534, tracker.gsmCid);
        }
    }

    @Test
    public void cdmaBaseComesFromFixAndBidDigitGivesSectorAndTurn() throws Exception {
        verizonPhone();
        phone.cdmaCell(0x1234, Integer.MAX_VALUE, Integer.MAX_VALUE, 7, 42);
        assertFalse(tracker.hasBaseCoords);
        assertEquals(0, tracker.baseStationCount);
        // The third hex digit of BID picks the sector: 1 gives SW, 2 gives NW, 0 gives none.
        // Between like BIDs the test expects L for 2 to 1, and R for 1 to 2 and for 2 to 0. A
        // change of the top digit or of NID shows neither.
        phone.cdmaCell(0x1134, Integer.MAX_VALUE, Integer.MAX_VALUE, 7, 42);
        assertTrue(text(1).contains(" SW L "));
        phone.cdmaCell(0x1234, Integer.MAX_VALUE, Integer.MAX_VALUE, 7, 42);
        assertTrue(text(1).contains(" NW R "));
        phone.cdmaCell(0x1034, Integer.MAX_VALUE, Integer.MAX_VALUE, 7, 42);
        assertTrue(text(1).contains("    R "));
        phone.cdmaCell(0x2134, Integer.MAX_VALUE, Integer.MAX_VALUE, 7, 42);
        assertTrue(text(1).contains(" SW   ("));
        phone.cdmaCell(0x2234, Integer.MAX_VALUE, Integer.MAX_VALUE, 7, 43);
        assertTrue(text(1).contains(" NW   ("));
        // 515929832 is 7872 << 16 | 30440, so there is no base position until a fix arrives. The
        // fix at 47.62, -122.34 widens 30440 to 685800, or 47.625 degrees, and 7872 to -1761600,
        // or -122.33333 degrees. The line then adds distance 747 and bearing NE from the fix.
        phone.cdmaCell(4880, 515929832, 515929832, 7, 42);
        assertFalse(tracker.hasBaseCoords);
        phone.fix(LocationManager.GPS_PROVIDER, 47.62, -122.34, 12, 0, 0, 0, null);
        assertEquals("BASE 47.62500 -122.33333 d 747 NE", text(6));
        // With this cell text and LTE data, line ten shows the T4661 field in hex as 1235 and the
        // 74500 field as index 5155.
        shadowOf(phone.telephony).setCellLocation(new CdmaCellLocation() {
            @Override
            public String toString() {
                return "[4660,0,0,7,42,,,T4661,74500]";
            }
        });
        phone.dataState(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G LTE 1235:12304:0 (5155)", text(10));
    }

    @Test
    public void touchRowsAfterATouchRowCollapse() throws Exception {
        // A touch right after a touch row writes nothing new, even two seconds later. Once a cell
        // row comes between, the next touch writes a second one.
        gsmPhone();
        phone.touch(1, 1);
        phone.advance(2);
        phone.touch(1, 1);
        assertEquals(1, cellRows(22).size());
        phone.gsmCell(1234, 5678, 99);
        phone.advance(2);
        phone.touch(1, 1);
        assertEquals(2, cellRows(22).size());
    }

    @Test
    public void mmapLineNamesEachStatusAndFailedRequests() throws Exception {
        gsmPhone();
        // An unparsable URL gives MALFORMED and a refused port gives I/O EXP. Codes -4 and -2 are
        // named PROTOCOL and TIMEOUT, and 7 is shown as the number.
        tracker.mmapUrl = "not a url";
        phone.gsmCell(1234, 5678, 99);
        assertEquals("MMAP MALFORMED for 1234:0:5678", text(7));
        tracker.mmapUrl = "http://127.0.0.1:1/";
        phone.gsmCell(1234, 5679, 99);
        assertEquals("MMAP I/O EXP for 1234:0:5679", text(7));
        int[] codes = {-4, -2, 7};
        String[] names = {"PROTOCOL", "TIMEOUT", "7"};
        for (int i = 0; i < codes.length; i++) {
            tracker.updateMmapLine(codes[i], true);
            assertEquals("MMAP " + names[i] + " for 1234:0:5679", text(7));
        }
        // With false as the second argument, the cell key shows as 0:0:0.
        tracker.updateMmapLine(1, false);
        assertEquals("MMAP NOT FOUND for 0:0:0", text(7));
    }

    @Test
    public void batteryThresholdsShutDownWithTheirCodes() throws Exception {
        gsmPhone();
        Phone.trapExits();
        // At 10% on scale 100 nothing shuts down. On scale 0 the test expects 150 to read as 50
        // and 90 as 90, and 45 of 200 is 22 after integer division. 549 tenths stay under the heat
        // limit, while 550, or 55.0 C, shuts down.
        battery(10, 100, 300, BatteryManager.BATTERY_HEALTH_GOOD);
        battery(150, 0, 300, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals(50, tracker.batteryLevel);
        battery(90, 0, 300, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals(90, tracker.batteryLevel);
        battery(45, 200, 549, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals(22, tracker.batteryLevel);
        assertNotNull(tracker.cellStream);
        battery(45, 100, 550, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("Exiting: Battery too hot (55.0 C)", phone.latestToast());
        reopenLogs();
        // Overheat health shuts down even at 30.0 C, with the same reason 9 as too hot, so there
        // are two such rows.
        battery(45, 100, 300, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        assertEquals("Exiting: Battery overheat (30.0 C)", phone.latestToast());
        assertEquals(2, cellRows(9).size());
        reopenLogs();
        // The low-battery broadcast writes a reason-6 row and removes the GPS status listener, and
        // the okay broadcast adds it back. No exit status is seen in this test.
        phone.broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals("Exiting: Battery low", phone.latestToast());
        assertEquals(1, cellRows(6).size());
        assertFalse(phone.gpsEngine.hasGpsStatusListeners());
        phone.broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertEquals("Battery OKAY", phone.latestToast());
        assertTrue(phone.gpsEngine.hasGpsStatusListeners());
        assertNull(Phone.exitStatus);
    }

    @Test
    public void closeGpsFixesAndNetworkFixesAfterGpsAreSkipped() throws Exception {
        gsmPhone();
        // A wifi network fix shows on line four as WIFI. After it and a cell fix two seconds later
        // and 0.0003 degrees away, there is one row each of reasons 5 and 10.
        phone.fix(LocationManager.NETWORK_PROVIDER, 47.61, -122.34, 40, 0, 0, 0, "wifi");
        assertTrue(text(4).startsWith("WIFI 47.61000"));
        phone.advance(2);
        phone.fix(LocationManager.NETWORK_PROVIDER, 47.6103, -122.34, 40, 0, 0, 0, "cell");
        assertEquals(1, cellRows(5).size());
        assertEquals(1, cellRows(10).size());
        // GPS fixes with 100 m accuracy come two seconds apart, alternating 0.0003 degrees. The
        // first writes a reason-4 row, the next eight do not, and the ninth, 18 seconds after the
        // first, writes the second.
        phone.fix(LocationManager.GPS_PROVIDER, 47.62, -122.34, 100, 0, 0, 0, null);
        for (int i = 1; i <= 9; i++) {
            assertEquals(1, cellRows(4).size());
            phone.advance(2);
            phone.fix(LocationManager.GPS_PROVIDER, i % 2 == 1 ? 47.6203 : 47.62, -122.34, 100, 0, 0, 0, null);
        }
        assertEquals(2, cellRows(4).size());
        phone.advance(2);
        // A network fix after the GPS fixes is not taken: refLatitude keeps the last GPS latitude
        // and no reason-10 row is added. Disabling GPS resets refLatitude to 0 and connectionState
        // to none.
        phone.fix(LocationManager.NETWORK_PROVIDER, 47.7, -122.4, 40, 0, 0, 0, "cell");
        assertEquals(47.6203, CellTracker.refLatitude, 0);
        assertEquals(1, cellRows(10).size());
        phone.disableProvider(LocationManager.GPS_PROVIDER);
        assertEquals(0, CellTracker.refLatitude, 0);
        assertEquals("none", tracker.connectionState);
    }
}
