package com.example.myandroid;

import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CellTracker on a phone in Robolectric; the tracker's process-wide state is reset around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    Phone phone;
    CellTracker tracker;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void resetProcessState() throws Exception {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // These are static and would carry over from the last test; cosRefLatitude is private, so
        // it is reset through reflection.
        CellTracker.refLatitude = 0;
        CellTracker.refLongitude = 0;
        Field cosine = CellTracker.class.getDeclaredField("cosRefLatitude");
        cosine.setAccessible(true);
        cosine.setDouble(null, 0);
    }

    @After
    public void restoreProcessState() {
        // The app installs its own default handler; put the previous one back so it does not leak
        // into later tests.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        Phone.releaseExits();
        if (phone != null) {
            phone.stop();
        }
    }

    Phone launch(int phoneType, String operator, String name) throws IOException {
        phone = new Phone(phoneType, operator, name).launch();
        tracker = phone.tracker;
        return phone;
    }

    Phone gsmPhone() throws IOException {
        return launch(TelephonyManager.PHONE_TYPE_GSM, "310260", "T-Mobile");
    }

    Phone verizonPhone() throws IOException {
        return launch(TelephonyManager.PHONE_TYPE_CDMA, "310004", "Verizon Wireless");
    }

    /** A screen line without its trailing spinner. */
    String text(int line) {
        String shown = phone.line(line);
        // Drop the last two characters, the spinner.
        return shown.substring(0, shown.length() - 2);
    }

    /** Every row of the app's logs in subDir, oldest file first. */
    List<String> rows(String subDir) throws IOException {
        List<String> rows = new ArrayList<>();
        for (File file : phone.logs(subDir)) {
            rows.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        }
        return rows;
    }

    /** The cell log rows written for one reason code. */
    List<String> cellRows(int reason) throws IOException {
        List<String> found = new ArrayList<>();
        for (String row : rows("cell")) {
            String[] fields = row.split(",");
            // Rows with fewer than three fields are never matched, whatever their second field.
            if (fields.length > 2 && fields[1].equals(String.valueOf(reason))) {
                found.add(row);
            }
        }
        return found;
    }

    String lastCellRow() throws IOException {
        List<String> rows = rows("cell");
        return rows.get(rows.size() - 1);
    }

    /** The log files are named by the wall clock's second: lets it move on before a new one opens. */
    static void nextSecond() throws InterruptedException {
        // Sleeps up to the next whole second: at 12.300 s it sleeps 700 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
    }
}
