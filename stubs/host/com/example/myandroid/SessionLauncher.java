// The launcher: runs CellTracker in Robolectric, the phone here, with a session of phone events.
// Not part of the test suite (its name matches no test pattern); run it with
//   mvn -q test -Dtest=SessionLauncher -Dsession=stubs/session/example.txt
// Each line of the session is one event (# starts a comment):
//   start gsm|cdma OPERATOR NAME...      the phone, then create, start and resume CellTracker
//   operator gsm|cdma OPERATOR NAME...   the phone type and registered operator from now on
//   gsm LAC CID PSC                      a GSM cell location
//   cdma BID LAT LON SID NID             a CDMA cell location, coordinates in quarter seconds
//   signal TEXT...                       signal strengths, as the text of SignalStrength
//   lte TAC CI PCI MCC MNC RSRP RSRQ RSSNR CQI TA   LTE cell info
//   data STATE NETWORKTYPE               a data connection state
//   activity N                           data activity
//   fix PROVIDER LAT LON ACCURACY SPEED BEARING ALTITUDE [NETWORKLOCATIONTYPE]
//   disable PROVIDER                     a location provider turned off
//   gps started|stopped|firstfix MS      GPS engine events
//   sats PRN:SNR:AZIMUTH:ELEVATION:Y|N ...   the satellites the engine sees
//   nmea SENTENCE                        an NMEA sentence
//   battery LEVEL SCALE MILLIVOLTS TENTHS_C HEALTH PLUGGED TECHNOLOGY
//   broadcast ACTION [KEY=VALUE ...]     any other broadcast (true/false and numbers typed)
//   menu ITEM_ID                         an options menu item, e.g. menuSave
//   longpress LINE | touch X Y | tap LAT LON
//   wait SECONDS                         time passing; the wall clock moves to its next second
//   pause | resume
//   copy FILE NAME                       a file copied into CellTracker/ on storage
//   crash MESSAGE                        an exception that nothing in the app catches
//   repeat N EVENT...                    the event N times
//   screen                               print the eleven lines and the latest toast
// The app ends the process on Exit, after a crash and on a battery shutdown; the launcher notes
// each exit and goes on, and at the end prints the screen and the log files with their rows.
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionLauncher {
    private Phone phone;

    @Test
    public void run() throws Exception {
        String session = System.getProperty("session", "stubs/session/example.txt");
        Phone.trapExits();
        try {
            for (String line : Files.readAllLines(new File(session).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    deliver(line.split("\\s+"));
                } catch (RuntimeException e) {
                    if (Phone.exitStatus == null) {
                        throw e;
                    }
                }
                if (Phone.exitStatus != null) {
                    System.out.println("  (the app ended the process with status " + Phone.exitStatus + ")");
                    Phone.exitStatus = null;
                }
            }
            printScreen();
            printLogs(phone.appDir());
        } finally {
            Phone.releaseExits();
            if (phone != null) {
                phone.stop();
            }
        }
    }

    private void deliver(String[] w) throws Exception {
        switch (w[0]) {
        case "start":
            phone = new Phone(phoneType(w[1]), w[2], rest(w, 3));
            phone.launch();
            break;
        case "operator":
            shadowOf(phone.telephony).setPhoneType(phoneType(w[1]));
            shadowOf(phone.telephony).setNetworkOperator(w[2]);
            shadowOf(phone.telephony).setNetworkOperatorName(rest(w, 3));
            break;
        case "gsm":
            phone.gsmCell(i(w[1]), i(w[2]), i(w[3]));
            break;
        case "cdma":
            phone.cdmaCell(i(w[1]), i(w[2]), i(w[3]), i(w[4]), i(w[5]));
            break;
        case "signal":
            phone.signal(rest(w, 1));
            break;
        case "lte":
            phone.lteCell(i(w[1]), i(w[2]), i(w[3]), w[4], w[5], i(w[6]), i(w[7]), i(w[8]), i(w[9]), i(w[10]));
            break;
        case "data":
            phone.dataState(i(w[1]), i(w[2]));
            break;
        case "activity":
            phone.dataActivity(i(w[1]));
            break;
        case "fix":
            phone.fix(w[1], d(w[2]), d(w[3]), (float) d(w[4]), (float) d(w[5]), (float) d(w[6]), d(w[7]),
                    w.length > 8 ? w[8] : null);
            break;
        case "disable":
            phone.disableProvider(w[1]);
            break;
        case "gps":
            if (w[1].equals("started")) {
                phone.gpsEngine.deliverStarted();
            } else if (w[1].equals("stopped")) {
                phone.gpsEngine.deliverStopped();
            } else {
                phone.gpsEngine.deliverFirstFix(i(w[2]));
            }
            phone.settle();
            break;
        case "sats":
            phone.satellites(Arrays.copyOfRange(w, 1, w.length));
            break;
        case "nmea":
            phone.gpsEngine.deliverNmea(System.currentTimeMillis(), rest(w, 1));
            phone.settle();
            break;
        case "battery":
            phone.battery(i(w[1]), i(w[2]), i(w[3]), i(w[4]), i(w[5]), i(w[6]), w[7]);
            break;
        case "broadcast":
            Intent intent = new Intent(w[1]);
            for (int k = 2; k < w.length; k++) {
                String[] kv = w[k].split("=", 2);
                // Extras here are only boolean, int or String; a real sender may put any type,
                // such as a long or a float, and a Bundle getter of another type gives its default
                // instead.
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else if (kv[1].matches("-?\\d+")) {
                    intent.putExtra(kv[0], i(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
            phone.broadcast(intent);
            break;
        case "menu":
            phone.menu(w[1]);
            break;
        case "longpress":
            phone.longPress(i(w[1]));
            break;
        case "touch":
            phone.touch((float) d(w[1]), (float) d(w[2]));
            break;
        case "tap":
            phone.tap(d(w[1]), d(w[2]));
            break;
        case "wait":
            // The log files are named by the wall clock's second: it moves on to the next one.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000);
            phone.advance(i(w[1]));
            break;
        case "pause":
            phone.controller.pause();
            phone.settle();
            break;
        case "resume":
            phone.controller.resume();
            phone.settle();
            break;
        case "copy":
            phone.copyToAppDir(new File(w[1]), w[2]);
            break;
        case "crash":
            phone.crash(new RuntimeException(rest(w, 1)));
            break;
        case "repeat":
            for (int k = i(w[1]); k > 0; k--) {
                deliver(Arrays.copyOfRange(w, 2, w.length));
            }
            break;
        case "screen":
            printScreen();
            break;
        default:
            throw new IllegalArgumentException("unknown event " + w[0]);
        }
    }

    private void printScreen() {
        for (int line = 1; line <= 11; line++) {
            System.out.printf("  %2d | %s%n", line, phone.line(line));
        }
        System.out.println("  toast | " + String.valueOf(phone.latestToast()).replace("\n", " / "));
    }

    private static void printLogs(File dir) throws Exception {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                printLogs(file);
            } else {
                List<String> rows = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                System.out.println("== " + file.getParentFile().getName() + "/" + file.getName()
                        + " (" + rows.size() + " rows)");
                for (String row : rows) {
                    System.out.println(row);
                }
            }
        }
    }

    private static int phoneType(String name) {
        return name.equals("cdma") ? TelephonyManager.PHONE_TYPE_CDMA : TelephonyManager.PHONE_TYPE_GSM;
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", Arrays.copyOfRange(w, from, w.length));
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
