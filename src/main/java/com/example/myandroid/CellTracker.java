/*
 * Runs a map screen that tracks the phone's serving cell, signal strength, data connection, GPS
 * fix, battery and IP addresses, shows them as eleven status text lines over a map, and logs them
 * to CSV files on external storage. onCreate looks up the system services and builds the map and
 * its overlays. onResume restores preferences, opens the log files, starts the telephony,
 * location, GPS-status and NMEA listeners and registers the broadcast receiver. onPause and
 * onDestroy undo these steps in reverse and save preferences. The listener objects hold a
 * reference to this activity, write into its shared fields and call the updateLineN, writeCellRow
 * and writeGpsRow methods. Base station coordinates come from a local CSV file (lookupBaseStation)
 * or from a binary HTTP exchange built by writeMmapRequest and parsed by readMmapData.
 */
package com.example.myandroid;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Almost all state is kept in package-visible fields so that the separate listener, task and
 * receiver objects created below can read and update it directly; most methods here only format
 * those fields or move them to files.
 */
public class CellTracker extends MapActivity {

    /**
     * Each status line appends one of these frames, chosen by its own counter masked with 0x03, so
     * the frame rotates on every refresh and shows that a line was rewritten even when its text is
     * unchanged; the mask also keeps the index in 0..3 after the counter overflows.
     */
    static final String[] spinnerFrames = {"|", "/", "-", "\\"};

    /**
     * These flags are static, so they are shared by every instance of the activity in the process
     * and keep their values across activity re-creation; onCreate forces debugLog to false at its
     * start, which overrides the true initializer for every later log check.
     */
    static boolean debugLog = true;
    static boolean traceEnabled = false;
    /**
     * The three write flags and soundEnabled are reloaded from SharedPreferences in every onResume
     * and stored back by savePreferences, so the initial values here only matter before the first
     * resume.
     */
    static boolean cellWriteEnabled = true;
    static boolean gpsWriteEnabled = true;
    static boolean nmeaWriteEnabled = true;
    static boolean soundEnabled = false;

    /**
     * Reference position in degrees, read by updateLine4, updateStatusLine, writeCellRow and
     * distanceFromRef; no method of this class assigns it, so it stays 0,0 until other code sets
     * it.
     */
    static double refLatitude = 0;
    static double refLongitude = 0;
    /**
     * Zero means not yet computed. The first call to distanceMeters, or the base-bearing branch of
     * updateStatusLine, stores the cosine of the mean latitude of its two points here, and every
     * later distance reuses that value to scale longitude differences.
     */
    private static double cosRefLatitude = 0;

    /**
     * These ids are used only by the menu built in code (fillMenu and onOptionsItemSelected) on
     * API levels below 17; being final with constant initializers, they count as constant
     * variables and can serve as case labels in the switch.
     */
    public final int menuSave = Menu.FIRST;
    public final int menuExit = Menu.FIRST + 1;
    public final int menuMapView = Menu.FIRST + 2;
    public final int menuSatellite = Menu.FIRST + 3;
    public final int menuAutoCenter = Menu.FIRST + 4;
    public final int menuDontCenter = Menu.FIRST + 5;
    public final int menuSmallStep = Menu.FIRST + 6;
    public final int menuLargeStep = Menu.FIRST + 7;
    public final int menuShortTime = Menu.FIRST + 8;
    public final int menuLongTime = Menu.FIRST + 9;
    public final int menuAirplane = Menu.FIRST + 10;
    public final int menuVersion = Menu.FIRST + 11;

    /**
     * Minimum time and distance passed to requestLocationUpdates. They are always derived from
     * longTime (10000 ms or 2000 ms) and largeStep (100 m or 20 m), and restartGps recomputes them
     * before registering again.
     */
    private int gpsMinTimeMs = 2000;
    private float gpsMinDistance = 20;
    boolean centerOnLocation = true;

    TextView line1View = null;
    TextView line2View = null;
    TextView line3View = null;
    TextView line4View = null;
    TextView line5View = null;
    private TextView line6View = null;
    private TextView line7View = null;
    private TextView line8View = null;
    TextView line9View = null;
    TextView line10View = null;
    TextView line11View = null;

    private SharedPreferences prefs = null;

    private TelephonyManager telephonyManager = null;
    private boolean phoneListening = false;
    private String androidRelease;
    private int sdkVersion;
    private int screenWidth;
    private int screenHeight;
    private float xDpi;
    private float yDpi;
    private float screenWidthInches;
    private float screenHeightInches;
    private float screenDiagonalInches;

    /**
     * Battery values are filled in by the broadcast receiver; updateLine9 formats batteryPlugged,
     * batteryLevel, batteryVoltage, batteryTemp and batteryTechnology from them.
     */
    int batteryRawLevel;
    int batteryPlugged;
    int batteryHealth;
    int batteryScale;
    int batteryChargeStatus;
    int batteryLevel;
    float batteryVoltage;
    float batteryTemp;
    String batteryTechnology;

    /**
     * phoneType holds a TelephonyManager PHONE_TYPE value and selects the header layout in
     * setupCellFile, the column layout in writeCellRow and the text of updateLine1.
     */
    int phoneType = 0;
    private String networkOperator = "";
    String networkOperatorName = "";
    private String simOperator = "";
    private String simOperatorName = "";
    /**
     * -1 means the operator string could not be parsed; parseOperator resets both codes to -1
     * before every parse, so a short or non-numeric operator never leaves an older value behind.
     */
    int mobileCountryCode = -1;
    int mobileNetworkCode = -1;
    /**
     * SIM network code copied right after parsing the SIM operator, because readRegisteredInfo
     * parses the network operator next and overwrites mobileNetworkCode.
     */
    int simNetworkCode = -1;
    boolean decodeLteIndex = false;
    boolean isGsm = false;
    boolean isGsmOrLte = false;
    boolean wasLteSignalPresent = false;
    boolean lteSignalPresent = false;
    boolean cdmaSignalPresent = false;
    int cdmaSid = 0;
    int cdmaNid = 0;
    int cdmaBid = 0;
    int lastCdmaSid = 0;
    int lastCdmaNid = 0;
    int lastCdmaBid = 0;
    int turnDirection = 0;
    int cellInfoSource;
    int lastCellInfoSource;
    /**
     * Integer.MAX_VALUE marks raw base coordinates as not yet received; writeCellRow checks for
     * this value and writes -1,-1 instead of the coordinates when it is still present.
     */
    int rawLatitude = Integer.MAX_VALUE;
    int rawLongitude = Integer.MAX_VALUE;
    double baseLatitude;
    double baseLongitude;
    boolean hasBaseCoords;
    int cdmaDbm = 0;
    int cdmaEcIo = 0;
    /**
     * GSM cell identity and signal values; writeCellRow puts gsmCellKey, not gsmCid, in the CID
     * column of the cell CSV, while the display lines and the MMAP line show gsmCid.
     */
    int gsmPsc = 0;
    int gsmLac = 0;
    int gsmCid = 0;
    int gsmRnc = 0;
    int gsmCellKey = 0;
    int lastGsmLac = 0;
    int lastGsmCid = 0;
    int gsmAsu = 0;
    int gsmBer = 0;
    int evdoDbm = 0;
    int evdoEcIo = 0;
    int evdoSnr = 0;
    boolean showExtended = false;
    boolean lastWasGps = false;
    boolean wifiLocation = false;

    private String phoneNumber;
    private String localIp = null;
    String externalIp = null;
    String voiceStatus = "";
    /**
     * Reason code of the last row written successfully; writeCellRow uses it to skip a touch row
     * (22) directly after another touch row, so repeated touches add only one line.
     */
    private int lastWriteCode = -1;

    boolean airplaneMode = false;
    private boolean useActionBar = true;
    /**
     * resetScreenDimmer restores brightness only when this is zero or less, or at least one second
     * has passed since this time.
     */
    long screenDimTime = 0;
    /**
     * Event time of the previous touch, updated on every touch; a touch counts as new only when
     * more than 1000 ms have passed since that previous touch, so a steady stream of touches less
     * than a second apart triggers the row write and dimmer reset just once.
     */
    private long lastTouchTime = 0;

    ConnectivityManager connectivityManager = null;
    int dataMcc = 0;
    int dataMnc = 0;
    int lteTac = 0;
    int lteCi = 0;
    int ltePci = 0;
    int lteDbm = 0;
    int lteAsu = 0;
    int lteLevel = 0;
    int lteTimingAdvance = 0;
    /**
     * -1 marks an LTE value as absent; blankLteLines restores -1 whenever the network type is not
     * LTE, and writeCellRow writes five -1 columns when lteSignalPresent is false.
     */
    int lteSs = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    int lteRssnr = -1;
    int lteCqi = -1;
    int lteRssi = -1;
    int networkType = 0;
    int dataState = 0;
    String connectionOverride = null;
    String networkLocationSource = null;
    String travelState = null;

    LocationManager locationManager = null;
    private boolean locationListening = false;
    double phoneAltitude = 0;
    float phoneAccuracy = 0;
    float phoneSpeed = 0;
    float phoneBearing = 0;
    String connectionState = "none";
    double lastGpsLatitude = 0;
    double lastGpsLongitude = 0;
    double distanceMoved = 0;
    int currentZoom = 0;
    int mapZoom = 0;
    int closeFixCount = 0;
    boolean satelliteView = true;
    private boolean largeStep = false;
    private boolean longTime = false;

    /**
     * Timestamp written to each cell row; the four age columns are nowMillis minus the matching
     * last*Millis field, or 0 when that field is still 0.
     */
    long nowMillis = 0;
    long lastTowerMillis = 0;
    long lastSignalMillis = 0;
    long lastEvdoMillis = 0;
    long lastGpsMillis = 0;
    private boolean gpsStatusListening = false;
    private boolean nmeaListening = false;

    private File externalDir = null;
    private File appDir = null;
    private File cellDir = null;
    private File gpsDir = null;
    File crashDir = null;

    private String cellFileName;
    private String gpsFileName;
    String crashFileName;

    FileOutputStream cellStream = null;
    FileOutputStream gpsStream = null;
    FileOutputStream crashStream = null;

    /**
     * cellRowSeq keeps counting across file rotation and becomes the id column, while cellRowCount
     * is reset to 0 by setupCellFile and triggers rotation after 3333 rows.
     */
    private int cellRowSeq = 0;
    int cellRowCount = 0;
    private int gpsRowSeq = 0;
    private int gpsRowCount = 0;

    int spinLine1 = 0;
    int spinLine2 = 0;
    int spinLine3 = 0;
    int spinLine4 = 0;
    int spinLine9 = 0;
    private int spinLine6 = 0;
    int spinLine5 = 0;
    private int spinLine7 = 0;
    int spinLine10 = 0;
    int spinLine11 = 0;
    private int spinLine8 = 0;

    /**
     * -1 until a first fix time is recorded.
     */
    int timeToFirstFix = -1;
    int usedSats = 0;
    int trackedSats = 0;
    int lastTrackedSats = 0;
    int lastUsedSats = 0;
    int gpsStatusEvents = 0;
    int nmeaEvents = 0;
    /**
     * Re-entry guards for writeCellRow and writeGpsRow; a nested call logs an error and writes
     * nothing instead of interleaving two rows.
     */
    private boolean cellWriting = false;
    private boolean gpsWriting = false;

    MapView mapView = null;
    MapController mapController = null;
    MyLocationOverlay myLocationOverlay = null;
    private boolean overlayEnabled = false;
    /**
     * Point the map should follow; centerMap does nothing while it is null.
     */
    GeoPoint mapTarget = null;

    String line1Text = "";
    String line2Text = "";
    String line5Text = "";
    String windText = "";
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("###0.00000");
    DecimalFormat decimalFormat2 = new DecimalFormat("#0.00");

    Handler handler = null;
    private ToneGenerator toneGenerator = null;

    /**
     * Holds CellInfo.getTimeStampType when the reflective lookup in onCreate succeeds, otherwise
     * stays null.
     */
    Method timeStampTypeMethod = null;

    ActionBar actionBar;
    MarkerOverlay markerOverlay;
    Drawable baseIcon;
    Drawable catIcon;
    /**
     * The current marker items on markerOverlay; showBaseOverlay and showMmapOverlay remove the
     * old item before adding a new one, so each kind has at most one marker on the map.
     */
    OverlayItem baseOverlayItem = null;
    OverlayItem mmapOverlayItem = null;
    Menu optionsMenu;

    /**
     * Result of the last MMAP reply parsed by readMmapData; the coordinates and age are only
     * updated when the reply status is 0.
     */
    double mmapLatitude;
    double mmapLongitude;
    int mmapStatus;
    int mmapAgeSeconds;

    int sigDebugA = 0;
    int sigDebugB = 0;
    int sigDebugC = 0;
    int sigDebugD = 0;
    int sigDebugE = 0;
    int sigDebugF = 0;
    int sigDebugG = 0;
    int sigDebugH = 0;

    /**
     * Each helper receives this activity so it can update the shared fields; the listeners are
     * attached in startListeners and onResume and detached in stopListeners and onPause.
     */
    Runnable screenDimTask = new ScreenDimTask(this);
    private View.OnLongClickListener line1LongClickListener = new DialogLongClickListener(this);
    private View.OnLongClickListener otherLineLongClickListener = new DimLongClickListener(this);
    private BroadcastReceiver batteryReceiver = new EventReceiver(this);
    private PhoneStateListener signalListener = new PhoneStateHandler(this);
    private LocationListener locationListener = new LocationUpdateListener(this);
    private GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);
    private GpsStatus.NmeaListener nmeaListener = new NmeaReceiver(this);
    private Runnable exitTask = new ExitTask(this);

    /**
     * Version values written at the start of each MMAP request and compared against the first
     * three bytes of each reply.
     */
    int protocolVersionShort = 21;
    int protocolVersionByte = 27;
    /**
     * Overwritten on every request by writeMmapRequest: 3 for GSM, 4 otherwise, 5 when gsmCid
     * exceeds 65535.
     */
    int mmapClientType = 4;
    String mmapUrl = "http://www.google.com/glm/mmap";
    String externalIpUrl = "http://www.icanhazip.com";

    /**
     * A count of -1 means the base station file has not been read yet; lookupBaseStation loads it
     * once on first use and leaves the count at 0 or more afterwards.
     */
    BaseStation[] baseStations = null;
    int baseStationCount = -1;
    EntryIndex baseStationIndex = null;
    /**
     * Base station CSV read from the CellTracker directory on external storage.
     */
    String gsmFileName = "base_station_coordinates.csv";

// =============================  M E T H O D S  ===============================

    void resetSpinLine4() {
        spinLine4 = 0;
    }

    void resetGpsStatusEvents() {
        gpsStatusEvents = 0;
    }

    void resetNmeaEvents() {
        nmeaEvents = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before anything else, so every debug branch during this run is skipped regardless of
        // the static initializer.
        debugLog = false;
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being re-created; onResume runs after onCreate
        // and reassigns each of these fields from SharedPreferences, so the bundle values only
        // hold until then.
        if (savedInstanceState != null) {
            mapZoom = savedInstanceState.getInt("Zoom", 14);
            satelliteView = savedInstanceState.getBoolean("Satellite", true);
            centerOnLocation = savedInstanceState.getBoolean("Centering", true);
            longTime = savedInstanceState.getBoolean("LongTime", true);
            largeStep = savedInstanceState.getBoolean("LargeStep", true);
            cellWriteEnabled = savedInstanceState.getBoolean("CellWrite", true);
            gpsWriteEnabled = savedInstanceState.getBoolean("GpsWrite", true);
            nmeaWriteEnabled = savedInstanceState.getBoolean("NmeaWrite", true);
            soundEnabled = savedInstanceState.getBoolean("Sound", false);
            gpsMinTimeMs    = longTime  ? 10000 :  2000;
            gpsMinDistance  = largeStep ?   100 :    20;
            if (debugLog) {
                Log.e("recoverInstanceState", formatPrefs("recoverInstanceState"));
            }
        }
        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(R.layout.main);
        prefs = getPreferences(MODE_PRIVATE);
        handler = new Handler();

        if (debugLog) Log.d("initialize", "in [initialize()]...");
        line1View = (TextView) findViewById(R.id.txt_message_1);
        line2View = (TextView) findViewById(R.id.txt_message_2);
        line3View = (TextView) findViewById(R.id.txt_message_3);
        line4View = (TextView) findViewById(R.id.txt_message_4);
        line5View = (TextView) findViewById(R.id.txt_message_5);
        line6View = (TextView) findViewById(R.id.txt_message_6);
        line7View = (TextView) findViewById(R.id.txt_message_7);
        line8View = (TextView) findViewById(R.id.txt_message_8);
        line9View = (TextView) findViewById(R.id.txt_message_9);
        line10View = (TextView) findViewById(R.id.txt_message_10);
        line11View = (TextView) findViewById(R.id.txt_message_11);
        // Services are fetched only when not already present, so repeated initialization keeps the
        // same manager objects.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        // readPhoneInfo runs first because it sets phoneType and parses the SIM operator;
        // readRegisteredInfo then uses telephonyManager without a null check and overwrites the
        // MCC and MNC with the network operator's values.
        readPhoneInfo();
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo == null) {
                Log.e("getNetworkingInfo", "netInfo is null");
            } else if (debugLog) {
                Log.i("getNetworkingInfo", "netInfo " + describeNetwork(netInfo));
            }
        }
        readRegisteredInfo();
        // Finds the local IP now and starts a background thread for the external one.
        startNetworking();

        if (debugLog) Log.d("setupMapView", "in [setupMapView()]...");
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        // The map starts at zoom 14 here; the saved mapZoom is read but not applied in this
        // method.
        mapController.setZoom(14);
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(myLocationOverlay);

        if (Build.VERSION.SDK_INT >= 11) {
            if (useActionBar) {
                actionBar = getActionBar();
                actionBar.setDisplayShowTitleEnabled(false);
            }
            findViewById(R.id.txt_message_1).setOnLongClickListener(line1LongClickListener);
            findViewById(R.id.txt_message_9).setOnLongClickListener(otherLineLongClickListener);
            findViewById(R.id.txt_message_10).setOnLongClickListener(otherLineLongClickListener);
            findViewById(R.id.txt_message_11).setOnLongClickListener(otherLineLongClickListener);
        }
        // Keeps the screen on while this window is shown; resetScreenDimmer adds the same flag
        // again whenever it restores brightness.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();

        // CellInfo.getTimeStampType only exists on some devices
        try {
            timeStampTypeMethod = Class.forName("android.telephony.CellInfo")
                    .getMethod("getTimeStampType", (Class<?>[]) null);
            if (debugLog) {
                Log.i("onCreate", "getMethod success " + timeStampTypeMethod);
            }
        } catch (NoSuchMethodException exNSME) {
            Log.e("onCreate", "NoSuchMethodException getTimeStampType " + exNSME);
        } catch (ClassNotFoundException exCNF) {
            Log.e("onCreate", "ClassNotFoundException CellInfo " + exCNF);
        }

        // The marker overlay that shows base station and MMAP positions is added after the
        // my-location overlay.
        List overlays = mapView.getOverlays();
        baseIcon = getResources().getDrawable(R.drawable.circlered_small);
        catIcon = getResources().getDrawable(R.drawable.cat_favicon_transparent);
        markerOverlay = new MarkerOverlay(baseIcon, this);
        overlays.add(markerOverlay);

        // Replaces the default handler for uncaught exceptions on every thread of the process, not
        // only on the UI thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }  // end onCreate()

    /**
     * Converts degrees to the integer microdegrees GeoPoint expects, rounding to the nearest unit;
     * for example 37.4220004 becomes 37422000.
     */
    static GeoPoint toGeoPoint(double latitude, double longitude) {
        int latE6  = (int) Math.round(latitude*1E6);
        int longE6 = (int) Math.round(longitude*1E6);
        return new GeoPoint(latE6, longE6);
    }

    // Inverse of toTicks
    static double ticksToDegrees(int ticks) {
        return ticks * 625 / 9 / 1E06;
    }

    /**
     * One degree is 4*60*60 = 14400 ticks, a quarter of an arc second each; for example 0.5
     * degrees rounds to 7200 ticks.
     */
    private static int toTicks(double x) {
        return (int) Math.round(4*60*60*x);
    }

    /**
     * Restores system brightness and schedules screenDimTask again 60 seconds later; removing the
     * pending callback first keeps only one dim task queued. The one-second check keeps rapid
     * calls from rescheduling on every event.
     */
    private void resetScreenDimmer() {
        long nowTime = System.currentTimeMillis();
        if (screenDimTime <= 0 || nowTime >= screenDimTime + 1000) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            // -1 means no brightness override, so the window uses the system brightness again.
            params.screenBrightness = -1.0f;
            getWindow().setAttributes(params);
            handler.removeCallbacks(screenDimTask);
            handler.postDelayed(screenDimTask, 60*1000);
            Log.i("setupScreenBright", "Screen Dimmer Timer set");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent touchEvent) {
        if (Build.VERSION.SDK_INT >= 11) {
            float x = touchEvent.getX();
            float y = touchEvent.getY();
            long eventTime = touchEvent.getEventTime();
            if (lastTouchTime == 0 || eventTime > lastTouchTime + 1000) {
                if (debugLog) {
                    Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + eventTime);
                }
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(22);
                }
                resetScreenDimmer();
            }
            lastTouchTime = eventTime;
        }
        return super.dispatchTouchEvent(touchEvent);
    }

    /**
     * Required by MapActivity; no route is drawn on this map.
     */
    public boolean isRouteDisplayed() {
        return false;
    }

    public boolean isLocationDisplayed() {
        return true;
    }

    /**
     * Timestamp without spaces or colons, used in every log file name. Two files of the same type
     * opened within the same second get the same name, and FileOutputStream then overwrites the
     * earlier file.
     */
    static String timestampNow() {
         return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
    }

    /**
     * Caches the external storage root in externalDir, which getSubDir relies on. mkdirs returns
     * false both when the directory already exists and when it cannot be created, so the File is
     * returned either way and callers find out about a failure only when they open a file in it.
     */
    private File getAppDir() {
        if (externalDir == null) {
            externalDir = Environment.getExternalStorageDirectory();
        }
        String dirName = externalDir.getAbsolutePath() + "/CellTracker";
        File dir = new File(dirName);
        boolean dirMade = dir.mkdirs();
        if (dirMade) {
            Log.i("makeAppDir", "Made new directory " + dirName);
        }
        return dir;
    }

    /**
     * Calling getAppDir first guarantees that externalDir is set before it is used to build the
     * path below.
     */
    private File getSubDir(String dirSuffix) {
        if (appDir == null) {
            appDir = getAppDir();
        }
        String dirName = externalDir.getAbsolutePath() + "/CellTracker/" + dirSuffix;
        File dir = new File(dirName);
        boolean dirMade = dir.mkdirs();
        if (dirMade) {
            Log.i("makeSubDir", "Made new directory " + dirName);
        }
        return dir;
    }

    /**
     * Opens a crash log only when none is open. The directory is chosen from typeString on the
     * first call and cached in crashDir, so later calls with another typeString still write into
     * that first directory. On an open failure crashStream stays null and writeCrashString does
     * nothing.
     */
    void setupCrashFile(String typeString) {
        if (crashStream == null) {
            crashFileName = typeString + "_" + timestampNow() + ".txt";
            if (debugLog) {
                Log.w("setupCrashFile", "Will write to " + crashFileName);
            }
            if (crashDir == null) {
                crashDir = getSubDir(typeString);
            }
            File crashFile = new File(crashDir, crashFileName);
            try {
                crashStream = new FileOutputStream(crashFile);
            } catch (IOException exIO) {
                Log.e("setupCrashFile", "Unable to open " + crashFileName + exIO);
                crashStream = null;
            }
        }
    }  // end setupCrashFile

    /**
     * Opens a new cell CSV only when none is open and writes a header whose identity and signal
     * columns depend on phoneType at that moment. cellDir is cached on the first call, like
     * crashDir. The row counter is reset even when the open fails.
     */
    private void setupCellFile(String typeString) {
        if (cellStream == null) {
            if (debugLog) Log.d("setupCellFile", "in [setupCellFile()]...");
            cellFileName = typeString + "_" + timestampNow() + ".csv";
            if (cellDir == null) {
                cellDir = getSubDir(typeString);
            }
            File logFile = new File(cellDir, cellFileName);
            try {
                cellStream = new FileOutputStream(logFile);
                if (debugLog) {
                    Log.d("setupCellFile", "Opened: " + cellDir + "/" + cellFileName);
                }
            } catch (IOException exIO) {
                cellStream = null;
                Log.e("setupCellFile", "File open failed: e " + exIO);
            }
            cellRowCount = 0;

            // If the header cannot be written the file is closed, and writeCellRow skips all rows
            // until a later setupCellFile succeeds.
            if (cellWriteEnabled && cellStream != null) {
                StringBuilder header = new StringBuilder(256);
                header.append("id,source,mUTC");
                // The header column count matches the rows of writeCellRow for every phone type:
                // identity and coordinate columns, then signal columns, then EvDo, LTE, network,
                // GPS and LTE cell columns.
                switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    header.append(",c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon");
                    header.append(",s_dt,gsmSignalStrength,gsmBitErrorRate");
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    header.append(",c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon");
                    header.append(",s_dt,CDMA_dBm,CDMA_ECIO");
                    break;
                default:
                    header.append(",c_dt,???,???,???,???,???");
                    header.append(",s_dt,???,???");
                    break;
                }  // end switch
                header.append(",EvDo_dBm,EvDo_SNR,EvDo_ECIO");
                header.append(",mSS,mRSRP,mRSRQ,mRSSNR,mCQI");
                header.append(",n_dt,NetworkType");
                header.append(",g_dt");
                header.append(",Provider,Phone_Lat,Phone_Lon,Phone_Alt");
                header.append(",Accuracy,Speed,Bearing");
                header.append(",UsedSats,TrackedSats");
                header.append(",TAC,CI,PCI");
                header.append("\n");
                if (!writeCellString(header.toString())) {
                    closeCellFile();
                }
            }  // end if cell file opened for writing
        }  // end if
    }  // end setupCellFile

    /**
     * Opens the file shared by GPS and NMEA output; unlike the cell file it gets no header, so
     * writeGpsRow callers supply the whole text of each line.
     */
    private void setupGpsFile(String typeString) {
        if (gpsStream == null) {
            if (debugLog) Log.d("setupGpsNmeaFile", "in [setupGpsNmeaFile()]...");
            gpsFileName = typeString + "_" + timestampNow() + ".csv";
            if (gpsDir == null) {
                gpsDir = getSubDir(typeString);
            }
            File logFile = new File(gpsDir, gpsFileName);
            try {
                gpsStream = new FileOutputStream(logFile);
                if (debugLog) {
                    Log.d("setupGpsNmeaFile", "Opened: " + gpsDir + "/" + gpsFileName);
                }
            } catch (IOException exIO) {
                gpsStream = null;
                Log.e("setupGpsNmeaFile", "File open failed: e " + exIO);
            }
            gpsRowCount = 0;
        }  // end if
    }  // end setupGpsNmeaFile

    /**
     * The stream is set to null even when close throws, so no later write reaches a stream that
     * may be unusable, and setupCellFile can open a fresh one.
     */
    private void closeCellFile() {
        if (cellStream != null) {
            try {
                cellStream.close();
                if (debugLog) {
                    Log.d("closeCellFile", "Closed: " + cellDir + "/" +
                        cellFileName + " with " + cellRowCount + " rows");
                }
            } catch (IOException exIO) {
                Log.e("closeCellFile", "Cell data file close failed: e " + exIO);
            }
            cellStream = null;
        }
    }

    private void closeGpsFile() {
        if (gpsStream != null) {
            try {
                gpsStream.close();
                if (debugLog) {
                    Log.d("closeGpsNmeaFile", "Closed: " + gpsDir + "/" +
                        gpsFileName + " with " + gpsRowCount + " rows");
                }
            } catch (IOException exIO) {
                Log.e("closeGpsNmeaFile", "GPS file close failed: e " + exIO);
            }
            gpsStream = null;
        }
    }

    /**
     * Same pattern as closeCellFile: the stream is cleared whether or not close succeeds.
     */
    void closeCrashFile() {
        if (crashStream != null) {
            try {
                crashStream.close();
                if (debugLog) {
                    Log.d("closeCrashFile", "Closed: " + crashDir + "/" + crashFileName);
                }
            } catch (IOException exIO) {
                Log.e("closeCrashFile", "Unable to close " + exIO);
            }
            crashStream = null;
        }
    }

    /**
     * Degrees to radians; for example 180 gives pi.
     */
    private static final double toRadians(double x) {
        return Math.PI*x/180;
    }

    /**
     * Flat-earth approximation: the latitude difference and the longitude difference scaled by the
     * cached cosine form a right triangle whose hypotenuse in degrees is converted to metres on a
     * sphere of radius 6371007 m. For example a pure latitude difference of 0.001 degrees gives
     * 0.001 * pi / 180 * 6371007, about 111.2 m.
     */
    public static double distanceMeters(
            double centerLatitude, double centerLongitude,
            double southLatitude,  double westLongitude) {
        // The cosine is computed from the first pair of points ever passed in and then reused for
        // every later call, including calls with far away points.
        if (cosRefLatitude == 0) {
            cosRefLatitude = Math.cos(toRadians(centerLatitude + southLatitude)/2);
        }
        double latComp = (southLatitude - centerLatitude);
        double lonComp = (westLongitude - centerLongitude)*cosRefLatitude;
        double meters = toRadians(Math.sqrt(latComp*latComp + lonComp*lonComp)) * 6371007;
        return meters;
    }

    /**
     * Distance in metres from the given point to the reference position refLatitude, refLongitude.
     */
    public static double distanceFromRef(double latitude, double longitude)
    {
        double meters = distanceMeters(latitude, longitude, refLatitude, refLongitude);
        return meters;
    }

    /**
     * Shows the base station marker at baseLatitude, baseLongitude labelled with LAC:CID on GSM or
     * SID:NID:BID otherwise; passing false removes it. The label uses the current cell identity
     * fields, so it should be called after they are updated.
     */
    void showBaseOverlay(boolean show) {
        if (show) {
            CharSequence text;
            if (isGsm) {
                text = gsmLac + ":" + gsmCid;
            } else {
                text = cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
            }
            double latitude = baseLatitude;
            double longitude = baseLongitude;
            GeoPoint geoPoint = toGeoPoint(latitude, longitude);
            if (baseOverlayItem != null) {
                markerOverlay.removeItem(baseOverlayItem);
            }
            baseOverlayItem = new OverlayItem(geoPoint, "BASE " + text, latitude + " " + longitude);
            markerOverlay.addItem(baseOverlayItem, baseIcon);
            if (debugLog) {
                Log.e("showOverlay1", text + " " + latitude + " " + longitude);
            }
        } else {
            if (baseOverlayItem != null) {
                markerOverlay.removeItem(baseOverlayItem);
            }
            baseOverlayItem = null;
        }
    }  // end showBaseOverlay

    /**
     * Same as showBaseOverlay but for the MMAP position, drawn with catIcon; the snippet holds the
     * raw latitude and longitude text.
     */
    void showMmapOverlay(boolean show) {
        String name;
        if (show) {
            CharSequence text;
            if (isGsm) {
                text = gsmLac + ":" + gsmCid;
            } else {
                text = cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
            }
            double latitude = mmapLatitude;
            double longitude = mmapLongitude;
            GeoPoint geoPoint = toGeoPoint(latitude, longitude);

            name = "MMAP " + text;
            CharSequence text2 = latitude + " " + longitude;
            if (mmapOverlayItem != null) {
                markerOverlay.removeItem(mmapOverlayItem);
            }
            mmapOverlayItem = new OverlayItem(geoPoint, name, text2.toString());
            markerOverlay.addItem(mmapOverlayItem, catIcon);
            if (debugLog) {
                Log.e("showOverlay2", text + " " + latitude + " " + longitude);
            }
        } else {
            if (mmapOverlayItem != null) {
                markerOverlay.removeItem(mmapOverlayItem);
            }
            mmapOverlayItem = null;
        }
    }  // end showMmapOverlay

    /**
     * Fills phone type, SIM operator, SIM MNC, build information, phone number and screen size;
     * does nothing when telephonyManager is null.
     */
    final void readPhoneInfo() {
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            isGsm = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
            simOperator = telephonyManager.getSimOperator();
            simOperatorName = telephonyManager.getSimOperatorName();
            if (debugLog) {
                Log.d("getPhoneInfo", "SimOperator: " + simOperator +
                       " SimOperatorName: " + simOperatorName);
            }
            // parseOperator writes the shared mobileCountryCode and mobileNetworkCode fields; the
            // MNC is copied to simNetworkCode right away because the next parse overwrites it.
            parseOperator(simOperator);
            simNetworkCode = mobileNetworkCode;
            if (debugLog) {
                Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) +
                       " MCC+MNC " + mobileCountryCode + ":" + mobileNetworkCode);
            }

            sdkVersion = Build.VERSION.SDK_INT;
            androidRelease = Build.VERSION.RELEASE;
            if (debugLog) {
                Log.i("getPhoneInfo", "API: " + sdkVersion + " Android: " + androidRelease);
            }
            if (debugLog) {
                Log.i("getPhoneInfo", "Model: " + Build.MODEL +
                                      " device: " + Build.DEVICE +
                                      " product:" + Build.PRODUCT +
                                      " board: " + Build.BOARD);
            }
            if (debugLog) {
                Log.i("getPhoneInfo", "Brand: " + Build.BRAND +
                                      " display: " + Build.DISPLAY +
                                      " fingerprint: " + Build.FINGERPRINT +
                                      " host: " + Build.HOST);
            }

            phoneNumber = telephonyManager.getLine1Number();
            if (debugLog) {
                Log.i("getPhoneInfo", "Phone Number: " + phoneNumber);
            }

            // Physical screen size is pixels divided by dots per inch on each axis, combined by
            // Pythagoras; for example 1080 x 1920 pixels at 480 dpi gives 2.25 by 4.0 inches and a
            // diagonal of about 4.59 inches.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            xDpi = displayMetrics.xdpi;
            yDpi = displayMetrics.ydpi;
            screenWidthInches  = screenWidth/xDpi;
            screenHeightInches = screenHeight/yDpi;
            screenDiagonalInches = (float) Math.sqrt(screenWidthInches*screenWidthInches +
                                          screenHeightInches*screenHeightInches);
            if (debugLog) {
                Log.i("getPhoneInfo", "Screen  " +
                      screenWidth + " x " + screenHeight +
                      " (" + xDpi + " x " + yDpi + " dpi)" +
                      " (" + screenWidthInches + "\" x " + screenHeightInches + "\" -> " +
                      screenDiagonalInches + "\")");
            }
        }
    }  // end readPhoneInfo()

    final void readRegisteredInfo() {
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();
        // A toast with tone code 2 is raised when the operator name is the literal text "Searching
        // for Service".
        if (networkOperatorName.equals("Searching for Service")) {
            showToast(networkOperatorName, 2);
        }
        if (debugLog) {
            Log.d("getRegisteredInfo", "NetworkOperator: " + networkOperator +
                   " NetworkOperatorName: " + networkOperatorName);
        }
        parseOperator(networkOperator);
        if (debugLog) {
            Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType) +
                   " MCC+MNC " + mobileCountryCode + ":" + mobileNetworkCode);
        }

        networkType = telephonyManager.getNetworkType();
        if (debugLog) {
            Log.i("getRegisteredInfo", "DATA: " + networkTypeName(networkType));
        }
        // On any network but LTE the LTE signal fields are reset to -1 so stale values are not
        // shown or logged.
        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) { blankLteLines(); }

        updateStatusLine(1);
    }  // end readRegisteredInfo()

    // LTE signal values are only meaningful on an LTE network
    private void blankLteLines() {
        lteCqi = -1;
        lteRssnr = -1;
        lteRsrq = -1;
        lteRsrp = -1;
        lteSs = -1;
    }

    /**
     * Splits an operator string into MCC (first three digits) and MNC (the rest). For example
     * "310260" gives 310 and 260, "31026" gives 310 and 26, and "31" leaves both at -1. When only
     * the MNC part fails to parse, as in "310ab", the MCC keeps 310 and the MNC stays -1.
     */
    private void parseOperator(String operator) {
        int operatorLength = operator.length();
        mobileNetworkCode = -1;
        mobileCountryCode = -1;
        try {
            if (operatorLength >= 3) {
                mobileCountryCode = Integer.parseInt(operator.substring(0, 3));
            }
            if (operatorLength >= 4) {
                mobileNetworkCode = Integer.parseInt(operator.substring(3));
            }
        }
        catch (NumberFormatException exNF) {
            Log.e("parseOperator", "NumberFormatException " + exNF);
        }
        catch (StringIndexOutOfBoundsException exSIOOB) {
            Log.e("parseOperator", "SubString " + exSIOOB);
        }
    }

    /**
     * The local address is found on this thread; the external one is fetched by ExternalIpTask on
     * a new thread, and externalIp is cleared first so that a value from an earlier run is not
     * shown while the request is pending.
     */
    final void startNetworking() {
        localIp = findLocalIp();
        if (localIp != null) {
            Log.i("getIpInfo", "Local IP " + localIp);
        }
        if (localIp != null) { updateIpLine(); }

        externalIp = null;
        ExternalIpTask runner = new ExternalIpTask(this);
        Thread ipThread = new Thread(runner);
        ipThread.start() ;
    }

    /**
     * Builds a one-line description of type, subtype, availability and connection state; a null
     * NetworkInfo gives "no connection".
     */
    static String describeNetwork(NetworkInfo netInfo) {
        String desc;
        if (netInfo == null) {
            desc = "no connection";
        } else {
            int netType = netInfo.getType();
            String typeName = netInfo.getTypeName();
            int subtype = netInfo.getSubtype();
            desc =      "NetType: " + typeName  + " (" + netType + ")" +
                "  " + netInfo.getSubtypeName() + " (" + subtype + ")"
                + " avail: " + netInfo.isAvailable() +
                " connect: " + netInfo.isConnected();
            Log.i("extractNetType", desc);
        }
        return desc;
    }

    @Override
    public void onStart() {
        if (debugLog) {
            Log.d("onStart", "in [onStart()]...");
        }
        super.onStart();
    }  // end onStart()

    /**
     * Startup order: read preferences, derive GPS intervals, create the tone generator if sound is
     * on, open the log files, write a resume row (reason 19), wake the screen, start listeners,
     * then register the receiver. The files are opened before the row write so that the resume row
     * lands in a new file when none was open.
     */
    @Override
    public void onResume() {
        if (debugLog) {
            Log.d("onResume", "in [onResume()]...");
        }
        super.onResume();
        if (prefs == null) {
            prefs = getPreferences(MODE_PRIVATE);
        }
        mapZoom = prefs.getInt("Zoom", 14);
        satelliteView = prefs.getBoolean("Satellite", true);
        centerOnLocation = prefs.getBoolean("Centering", true);
        longTime = prefs.getBoolean("LongTime", false);
        largeStep = prefs.getBoolean("LargeStep", false);
        cellWriteEnabled = prefs.getBoolean("CellWrite", true);
        gpsWriteEnabled = prefs.getBoolean("GpsWrite", true);
        nmeaWriteEnabled = prefs.getBoolean("NmeaWrite", false);
        soundEnabled = prefs.getBoolean("Sound", false);
        gpsMinTimeMs    = longTime  ? 10000 :  2000;
        gpsMinDistance  = largeStep ?   100 :    20;
        if (debugLog) {
            Log.w("restoreState", formatPrefs("restoreState"));
        }
        if (soundEnabled && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }
        if (cellWriteEnabled && cellStream == null) {
            setupCellFile("cell");
        }
        // One file serves both GPS and NMEA output, so it is opened when either is enabled.
        if ((gpsWriteEnabled || nmeaWriteEnabled) && gpsStream == null) {
            setupGpsFile("gps");
        }
        if (cellWriteEnabled && cellStream != null) {
            writeCellRow(19);
        }
        resetScreenDimmer();

        startListeners();

        // The same receiver object is registered for seven actions; the single unregisterReceiver
        // call in onPause removes all of these registrations.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        registerReceiver(batteryReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }  // end onResume()

    /**
     * Each registration is guarded by its own flag, so calling this twice does not add duplicate
     * listeners. LISTEN_DATA_ACTIVITY is added only in debug mode and LISTEN_CELL_INFO only on API
     * 17 and above. GPS and network providers both report to the same locationListener with the
     * same time and distance limits.
     */
    final void startListeners() {
         int eventMask = PhoneStateListener.LISTEN_CELL_LOCATION
                       | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                       | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                        ;  // end eventMask
        if (debugLog) {
            eventMask |= PhoneStateListener.LISTEN_DATA_ACTIVITY;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            eventMask |= PhoneStateListener.LISTEN_CELL_INFO;
        }
        if (telephonyManager != null && !phoneListening) {
            telephonyManager.listen(signalListener, eventMask);
            phoneListening = true;
        }

        if (locationManager != null && !locationListening) {
            gpsMinTimeMs    = longTime  ? 10000 :  2000;
            gpsMinDistance  = largeStep ?   100 :    20;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                               gpsMinTimeMs, gpsMinDistance, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                               gpsMinTimeMs, gpsMinDistance, locationListener);
            locationListening = true;
        }
        if (locationManager != null) {
            if (gpsWriteEnabled && !gpsStatusListening) {
                locationManager.addGpsStatusListener(gpsStatusListener);
                gpsStatusListening = true;
            }
            if (nmeaWriteEnabled && !nmeaListening) {
                locationManager.addNmeaListener(nmeaListener);
                nmeaListening = true;
            }
        }
        // The my-location overlay is started only when it is not already enabled; stopListeners
        // clears the flag when it disables it.
        if (myLocationOverlay != null && !overlayEnabled) {
            startupOverlay();
        }
    }  // end startListeners

    /**
     * One-line dump of all persisted settings, used only in debug logging.
     */
    private String formatPrefs(String source) {
        StringBuilder text = new StringBuilder();
        text.append(source + ":  Zoom " + mapZoom
                + " Satellite " + satelliteView
                + " Center " + centerOnLocation
                + " LongTime " + longTime
                + " LargeStep " + largeStep
                + " CellWrite " + cellWriteEnabled
                + " GpsWrite " + gpsWriteEnabled
                + " NmeaWrite " + nmeaWriteEnabled
                + " Sound " + soundEnabled
                );
       return text.toString();
    }  // end formatPrefs

    /**
     * Zoom and satellite mode are read back from the map first, so changes made with the map's own
     * controls are saved too. commit writes synchronously before this method returns.
     */
    private void savePreferences() {
        if (prefs == null) {
            prefs = getPreferences(MODE_PRIVATE);
        }
        SharedPreferences.Editor ed = prefs.edit();
        mapZoom = mapView.getZoomLevel();
        ed.putInt("Zoom", mapZoom);
        satelliteView = mapView.isSatellite();
        ed.putBoolean("Satellite", satelliteView);
        ed.putBoolean("Centering", centerOnLocation);
        ed.putBoolean("LongTime", longTime);
        ed.putBoolean("LargeStep", largeStep);
        ed.putBoolean("CellWrite", cellWriteEnabled);
        ed.putBoolean("GpsWrite", gpsWriteEnabled);
        ed.putBoolean("NmeaWrite", nmeaWriteEnabled);
        ed.putBoolean("Sound", soundEnabled);
        ed.commit();
        if (debugLog) {
            Log.w("saveState", formatPrefs("saveState"));
        }
    }  // end savePreferences

    /**
     * Simple wrapper that only logs and calls initOverlay.
     */
    private void startupOverlay() {
        if (debugLog) Log.d("startupOverlay", "in [startupOverlay()]...");
        initOverlay();
    }

    /**
     * Enables location tracking on the overlay once and queues FirstFixTask to run on the
     * overlay's first fix. The second enable block finds overlayEnabled already true and does
     * nothing.
     */
    private void initOverlay() {
        if (debugLog) Log.d("initOverlay", "in [initOverlay()]...");
        if (!overlayEnabled) {
            myLocationOverlay.enableMyLocation();
            overlayEnabled = true;
        }
        myLocationOverlay.runOnFirstFix(new FirstFixTask(this));
        mapView.setEnabled(true);
        mapView.setClickable(true);

        if (!overlayEnabled) {
            myLocationOverlay.enableMyLocation();
            overlayEnabled = true;
        }
        mapView.setEnabled(true);
        mapView.setClickable(true);
    }

    /**
     * Saves the same settings as savePreferences into the bundle, reading zoom and satellite mode
     * from the map first.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapZoom = mapView.getZoomLevel();
        outState.putInt("Zoom", mapZoom);

        satelliteView = mapView.isSatellite();
        outState.putBoolean("Satellite", satelliteView);

        outState.putBoolean("Centering", centerOnLocation);

        outState.putBoolean("LongTime", longTime);

        outState.putBoolean("LargeStep", largeStep);

        outState.putBoolean("CellWrite", cellWriteEnabled);

        outState.putBoolean("GpsWrite", gpsWriteEnabled);

        outState.putBoolean("NmeaWrite", nmeaWriteEnabled);

        outState.putBoolean("Sound", soundEnabled);

        if (debugLog) {
            Log.w("onSaveInstanceState", "in [onSaveInstanceState()]...");
        }
        super.onSaveInstanceState(outState);
    }  // end onSaveInstanceState()

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (debugLog) {
            Log.e("onRestoreInstanceState", "in [onRestoreInstanceState()]...");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }  // end onRestoreInstanceState()

    @Override
    public void onBackPressed() {
        if (debugLog) {
            Log.w("onBackPressed", "in [onBackPressed()]...");
        }
        super.onBackPressed();
    }  // end onBackPressed()

    @Override
    public void onRestart() {
        if (debugLog) {
            Log.w("onRestart", "in [onRestart()]...");
        }
        super.onRestart();
    }  // end onRestart()

    @Override
    public void onPause() {
        if (debugLog) {
            Log.d("onPause", "in [onPause()]...");
        }
        super.onPause();
        if (cellWriteEnabled && cellStream != null) {
            writeCellRow(20);
        }
        stopListeners();
        unregisterReceiver(batteryReceiver);
        savePreferences();
    }  // end onPause()

    @Override
    public void onStop() {
        if (debugLog) {
            Log.i("onStop", "in [onStop()]...");
        }
        super.onStop();
    }  // end onStop()

    @Override
    public void onDestroy() {
        if (debugLog) {
            Log.d("onDestroy", "in [onDestroy()]...");
        }
        super.onDestroy();
        if (cellWriteEnabled && cellStream != null) {
            writeCellRow(21);
        }
        if (cellStream != null) {
            closeCellFile();
        }
        if (gpsStream != null) {
            closeGpsFile();
        }
        stopListeners();
        savePreferences();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        if (debugLog) {
            Log.i("onDestroy", "******************************************** onDestroy");
        }
    }  // end onDestroy()

    @Override
    public void onLowMemory() {
        Log.e("onLowMemory", "in onLowMemory");
        super.onLowMemory();
    }

    /**
     * Each listener is removed only when its flag says it is attached, and the flag is cleared, so
     * this can be called more than once, as onDestroy and leaveActivity do after onPause.
     */
    final void stopListeners() {
        if (telephonyManager != null && phoneListening) {
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
            phoneListening = false;
        }
        if (locationManager != null && locationListening) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeUpdates(locationListener);
            locationListening = false;
        }
        if (locationManager != null) {
            if (gpsStatusListening) {
                locationManager.removeGpsStatusListener(gpsStatusListener);
                gpsStatusListening = false;
            }
            if (nmeaListening) {
                locationManager.removeNmeaListener(nmeaListener);
                nmeaListening = false;
            }
        }
        // The flag is cleared before disabling so startListeners will enable the overlay again on
        // the next resume.
        if (myLocationOverlay != null && overlayEnabled) {
            overlayEnabled = false;
            myLocationOverlay.disableMyLocation();
            mapView.setEnabled(false);
            mapView.setClickable(false);
        }
    }  // end stopListeners

    /**
     * Moves the map to mapTarget when jumpTo is true or the target is more than one hundredth of
     * the visible span away from the center in either axis. For example with a latitude span of
     * 20000 microdegrees the threshold is 200 microdegrees, so smaller offsets leave the map still
     * and avoid constant animation.
     */
    void centerMap(boolean jumpTo) {
        if ((mapController != null) && (mapTarget != null)) {
            final GeoPoint mapCenter = mapView.getMapCenter();
            int latSpan        = mapView.getLatitudeSpan();
            int longSpan       = mapView.getLongitudeSpan();
            int latDifference  = mapCenter.getLatitudeE6()
                               - mapTarget.getLatitudeE6();
            int longDifference = mapCenter.getLongitudeE6()
                               - mapTarget.getLongitudeE6();
            if (jumpTo || Math.abs(latDifference) > latSpan/100
                       || Math.abs(longDifference) > longSpan/100) {
                String centerInfo = mapTarget + " NOT "
                                  + mapView.getMapCenter();
                mapController.animateTo(mapTarget);
            } else {
                String centerInfo = mapTarget + " == "
                                  + mapView.getMapCenter();
            }
        }
    }  // end centerMap

    // Restores the high bits of the 16-bit base station coordinates from the phone's own fix
    static Pair correctBaseLocation(int rawCoordinates, double latitude, double longitude) {
        Pair result;
        if (rawCoordinates != 0 && (latitude != 0.0 || longitude != 0.0)) {
            int latTicks = toTicks(latitude);
            int lonTicks = toTicks(longitude);
            // The low 16 bits carry latitude and the high 16 bits carry longitude. >>> shifts in
            // zeros, so the high half is taken without the sign bit of rawCoordinates.
            int baseLat = nearestWrap16(latTicks, 0xffff & rawCoordinates);
            int baseLon = nearestWrap16(lonTicks, rawCoordinates >>> 16);
            if (debugLog) {
                Log.w("sgxLocationFix", "Corrected bsLat " + baseLat + "  corrected bsLon " + baseLon);
            }
            result = Pair.create(baseLat, baseLon);
        } else {
            result = Pair.create(0, 0);
        }
        return result;
    }  // end correctBaseLocation

    /**
     * Width of the window a 16-bit tick value wraps in.
     */
    private static final int RAW_WRAP = 1 << 16;  // 64K, the limit for 16-bit wraparound

    /**
     * Puts the 16-bit value ticks16 into the 64K block of base16 and also tries the block above or
     * below, returning whichever lies closest to base16. Example: base16 600000 has low part 10176
     * and block start 589824; ticks16 65000 gives 654824, off by 54824, while 654824 - 65536 =
     * 589288 is off by only 10712, so 589288 is returned. The masking also works for negative
     * longitudes, because the block start is the two's-complement floor to a multiple of 65536.
     */
    private static int nearestWrap16(int base16, int ticks16) {
     // Find the ticks value nearest the base16 value
        int base16M    = base16 & (RAW_WRAP - 1);
        int base16High = base16 - base16M;
        // The low 16 bits of base16High are zero and ticks16 is below 65536, so the OR acts as an
        // addition.
        int base16B    = base16High | ticks16;
        int error      = Math.abs(base16B - base16);
        int base16BPlus = 0;
        if (base16B < base16) {
            base16BPlus = base16B + RAW_WRAP;
            int errorPlus = Math.abs(base16BPlus - base16);
            if (errorPlus < error) { return base16BPlus; }
        } else {
            base16BPlus = base16B - RAW_WRAP;
            int errorPlus = Math.abs(base16BPlus - base16);
            if (errorPlus < error) { return base16BPlus; }
        }
        return base16B;  // lowest error
    }  // end nearestWrap16

    static String yesNo(boolean flag) {
        return flag ? "Y" : "N";
    }

    /**
     * With refresh false, only the row count and spinner are redrawn from the cached line1Text.
     * With refresh true the text is rebuilt from the phone type, the cell code in hex, a suffix
     * for cellInfoSource 0 to 3 (" ER" for any other) and the turn direction.
     */
    void updateLine1(boolean refresh) {
        int cellCode = 0;
        if (refresh) {
            String text;
            switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                text = "NONE no radio!";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                text = "GSM " + gsmLac + ":" + gsmRnc + ":" + gsmCid;
                cellCode = gsmCid;
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                text = "CDMA " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid + (cdmaBid < 1000 ? " " : "");
                cellCode = cdmaBid;
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                text = "SIP";
                break;
            default:
                text = "PhoneType " + phoneType;
                break;
            }  // end switch
            String hexCode;
            // -1 is shown as FFFF; other codes shorter than four hex digits get one leading zero,
            // so 419 (hex 1A3) becomes 01A3.
            if (cellCode == -1) {
                hexCode = "FFFF";
            } else {
                hexCode = Integer.toHexString(cellCode).toUpperCase(Locale.US);
            }
            if (hexCode.length() < 4) {
                hexCode = "0" + hexCode;
            }
            text += " (" + hexCode + ")";
            switch (cellInfoSource) {
            case 0:
                text += "   ";
                break;
            case 1:
                text += " SW";
                break;
            case 2:
                text += " NW";
                break;
            case 3:
                text += " E ";
                break;
            default:
                text += " ER";
                break;
            }
            switch (turnDirection) {
            case -1:
                text += " L";
                break;
            case 0:
                text += "  ";
                break;
            case 1:
                text += " R";
                break;
            default:
                text += " E";
                break;
            }
            line1Text = text;
        }
        String status = line1Text + " (" + cellRowCount + ")";
        status += " " + spinnerFrames[(spinLine1++) & 0x03];
        line1View.setText(status);
        if (refresh && debugLog) {
            Log.d("Line 1", status);
        }
    }  // end updateLine1

    /**
     * GSM shows ASU and bit error rate; otherwise CDMA dBm and Ec/Io, which is stored in tenths of
     * a dB. For example -75 shows as -7.5 and -80 as -8 without a decimal. The text is kept in
     * line2Text for updateLine3.
     */
    void updateLine2() {
        String status;
        if (isGsm) {
            status = "GSM ASU " + gsmAsu + " BER " + gsmBer;
        } else {
            status = "CDMA dBm " + cdmaDbm + (cdmaDbm > -100 ? " " : "");
            if (isWhole(cdmaEcIo / 10.0)) {
                status += " EcIo " + (int) (cdmaEcIo / 10.0);
            } else {
                status += " EcIo " + cdmaEcIo / 10.0;
            }
        }
        status += " " + spinnerFrames[(spinLine2++) & 0x03];
        line2View.setText(status);
        line2Text = status;
    }  // end updateLine2

    void updateLine3() {
        if (!line2Text.equals("")) {
            String status = "EvDo dBm " + evdoDbm + (evdoDbm > -100 ? " " : "");
            status += " SNR ";
            if (evdoSnr < 0) {
                status += "-";
            } else {
                status += evdoSnr;
            }
            status += " " + networkTypeName(networkType);
            if (debugLog) {
                status += " " + sigDebugE + sigDebugA + " " + sigDebugF + sigDebugB
                        + " " + sigDebugG + sigDebugC + " " + sigDebugH + sigDebugD;
            }
            status += " " + spinnerFrames[(spinLine3++) & 0x03];
            line3View.setText(status);
            if (debugLog) {
                Log.d("Line 3", line2Text + " " + status);
            }
            line2Text = "";
        }
    }  // end updateLine3

    void updateLine4() {
        String status;
        if (connectionOverride == null) {
            status = connectionState.toUpperCase(Locale.US);
        } else {
            status = connectionOverride.toUpperCase(Locale.US);
        }
        if (showExtended) {
            status += " ";
        }
        status += " " + latFormat.format(refLatitude) + " " + lonFormat.format(refLongitude);
        if (showExtended) {
            status += " h " + Math.round(phoneAltitude);
        }
        status += " " + spinnerFrames[(spinLine4++) & 0x03];
        line4View.setText(status);
        if (debugLog) {
            line5Text = status;
        }
    }  // end updateLine4

    void updateLine5(boolean refresh) {
        String status;
        if (refresh) {
            int radius = (int) phoneAccuracy;
            // Pads the radius with spaces so it takes three characters; for example 7 becomes "7
            // " and 42 becomes "42 ".
            status = "R " + radius + (radius < 100 ? " " : "") + (radius < 10 ? " " : "");
            if (showExtended) {
                status += " vel " + decimalFormat2.format(phoneSpeed);
                int azimuth = (int) phoneBearing;
                status += " azi " + azimuth + (azimuth < 100 ? " " : "") + (azimuth < 10 ? " " : "");
            }
            windText = status;
        } else {
            status = windText;
        }
        if (trackedSats > 0 || usedSats > 0) {
            status += " Sat " + usedSats + "/" + trackedSats;
            status += " " + spinnerFrames[(spinLine5++) & 0x03];
        }
        line5View.setText(status);
        // dR is distanceMoved truncated to whole meters.
        String logText = status + " (dR " + (int) distanceMoved + ")";
        if (refresh && debugLog) {
            Log.i("Line 5", line5Text + " " + logText);
        }
        line5Text = "";
    }  // end updateLine5

     /**
      * Puts a colon after the first three characters, so "310260" becomes "310:260"; strings of
      * three characters or fewer are returned unchanged.
      */
     private static String insertColon(String codes) {
        String result = codes;
        try {
             if (codes.length() > 3) {
                 result = codes.substring(0, 3) + ":" + codes.substring(3);
             }
        }
        catch (StringIndexOutOfBoundsException e) {
            Log.e("insertColon", "StringIndexOutOfBounds " + e);
        }
        return result;
    }

    /**
     * Style 1 shows operator codes and name; styles 2 and 3 show the base station position, or the
     * raw values in hex when no corrected coordinates exist. Style 2 also appends the raw values
     * to the logged text, but not to the displayed text.
     */
    void updateStatusLine(int style) {
        String status;
        switch (style) {
        case 1:
            if (mobileCountryCode >= 0 && mobileNetworkCode >= 0) {
                if (networkOperator.length() > 3) {
                    status = "MCC:MNC " + insertColon(networkOperator);
                } else {
                    status = "NetworkOperator " + networkOperator;
                }
            } else {
                status = "NetworkOperator " + networkOperator;
            }
            status += " " + networkOperatorName;
            break;
        case 2:
        case 3:
            if (hasBaseCoords) {
                status = "BASE "
                       + latFormat.format(baseLatitude) + " "
                       + lonFormat.format(baseLongitude);
                // Distance and compass direction to the base are added only when the reference
                // position is set and showExtended is on.
                if (refLatitude != 0 && refLongitude != 0 &&
                        showExtended) {
                    int meters = (int) distanceMeters(refLatitude, refLongitude,
                                                baseLatitude, baseLongitude);
                    String bearing;
                    double deltaY, deltaX;
                    if (cosRefLatitude == 0) {
                        cosRefLatitude = Math.cos(toRadians(
                                refLatitude + baseLatitude)/2);
                    }
                    deltaY = baseLatitude - refLatitude;
                    deltaX = (baseLongitude - refLongitude)*cosRefLatitude;
                    // tan(22.5 degrees) splits the circle into eight sectors: when the east offset
                    // is below 0.4142 times the north offset the bearing is N, when it is above
                    // north / 0.4142 it is E, and the diagonals fall in between. For example
                    // deltaY 1 and deltaX 1 give NE.
                    double tanFactor = 0.4142135;  // tan(22.5 degrees)
                    if (deltaY >= 0) {
                        if (Math.abs(deltaX) < tanFactor*deltaY) {
                            bearing = "N ";
                        } else if (deltaX > deltaY/tanFactor) {
                            bearing = "E ";
                        } else if (deltaX < -deltaY/tanFactor) {
                            bearing = "W ";
                        } else if (deltaX > 0) {
                            bearing = "NE";
                        } else {
                            bearing = "NW";
                        }
                    } else {
                        if (Math.abs(deltaX) < tanFactor*-deltaY) {
                            bearing = "S ";
                        } else if (deltaX > -deltaY/tanFactor) {
                            bearing = "E ";
                        } else if (deltaX < deltaY/tanFactor) {
                            bearing = "W ";
                        } else if (deltaX > 0) {
                            bearing = "SE";
                        } else {
                            bearing = "SW";
                        }
                    }
                    status += " d " + meters + " " + bearing;
                }
            } else if (rawLatitude != 0 || rawLongitude != 0) {
                status = "BAD (LAT "
                       + Integer.toHexString(rawLatitude).toUpperCase(Locale.US)
                       + " LONG "
                       + Integer.toHexString(rawLongitude).toUpperCase(Locale.US)
                       + ")";
            } else {
                status = "";
            }  // end if have good base station coordinates
            break;
         default:  // should never get here
            status = "";
        } // end switch
        status += " " + spinnerFrames[(spinLine6++) & 0x03];
        line6View.setText(status);
        if (style == 2) {
            status += " (LatRaw " + rawLatitude + ", LonRaw " +
                      rawLongitude + ")";
        }
        if (debugLog) { Log.d("Line 6", status); }
    }  // end updateStatusLine

    /**
     * Status 0 shows the MMAP position and its age; any other status shows a word for the known
     * codes -5 to 1, or the raw number, followed by the cell identity the request was for. For
     * status 0 the identity is added only to the logged text, after the view is set.
     */
    void updateMmapLine(int newStatus, boolean isGsm) {
        String status = "MMAP ";
        if (newStatus == 0) {
            status += latFormat.format(mmapLatitude) + " " +
                    lonFormat.format(mmapLongitude);
                    status += " s " + mmapAgeSeconds;
        } else {
            switch (newStatus) {
            case -5:
                status += "I/O EXP";
                break;
            case -4:
                status += "PROTOCOL";
                break;
            case -3:
                status += "MALFORMED";
                break;
            case -2:
                status += "TIMEOUT";
                break;
            case -1:  // pre-fetch in progress
                status += "SEARCHING";
                break;
            case 0:
                status += "OK";
                break;
            case 1:
                status += "NOT FOUND";
                break;
            default:
                status += newStatus;  // for unknown status
                break;
            }  // end status switch
            if (isGsm) {
                status += " for " + gsmLac + ":" + gsmRnc + ":" + gsmCid;
            } else {
                status += " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
            }
      }  // end MMAP OK?
      status += " " + spinnerFrames[(spinLine7++) & 0x03];
      line7View.setText(status);
      if (newStatus == 0) {
          if (isGsm) {
              status += " for " + gsmLac + ":" + gsmRnc + ":" + gsmCid;
          } else {
              status += " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
          }
      }
      if (debugLog) { Log.d("Line 7", status); }
    }  // end updateMmapLine

    /**
     * The external IP is shown only when it is shorter than 12 characters, and the last character
     * of the combined line, which is the last character of externalIp, is then removed.
     */
    final void updateIpLine() {
        String ipLine = "IP ";
        if (localIp != null) { ipLine += localIp; }
        if (externalIp  != null && externalIp.length() < 12) {
            ipLine += " " + externalIp;
            int ipLineLength = ipLine.length();
            if (ipLineLength > 0) {
                ipLine = ipLine.substring(0, ipLineLength - 1);
            }
        }
        ipLine += " " + spinnerFrames[(spinLine8++) & 0x03];
        line8View.setText(ipLine);
    }

    /**
     * batteryPlugged 0, 1 and 2 show BAT, PWR and USB; temperature and voltage are printed as
     * stored, and a whole temperature drops its decimal part.
     */
    void updateLine9() {
        String status;
        switch (batteryPlugged) {
        case 0:
            status = "BAT ";
            break;
        case 1:
            status = "PWR ";
            break;
        case 2:
            status = "USB ";
            break;
        default:
            status = "??? ";
            break;
        }
        status += batteryLevel + "% " + batteryVoltage + " V ";
        if (isWhole(batteryTemp)) {
            status += (int) batteryTemp + " C ";
        } else {
            status += batteryTemp + " C ";
        }
        status += batteryTechnology + " " + spinnerFrames[(spinLine9++) & 0x03];
        line9View.setText(status);
        if (debugLog) { Log.d("Line 9", status); }
    }  // end updateLine9

    /**
     * With data connected and both LTE codes positive, shows TAC and CI in hex plus PCI; otherwise
     * the data MCC and MNC with a 2G or 3G label. A TAC below 256 gets one leading zero, so 0xA5
     * shows as 0A5. Without a data connection the line shows "0G".
     */
    void updateLine10() {
        String status;
        if (dataState == TelephonyManager.DATA_CONNECTED) {
            if (lteCi > 0 && lteTac > 0) {
                String prefix = lteTac < 256 ? "4G LTE " + '0' : "4G LTE ";
                status = prefix + Integer.toHexString(lteTac).toUpperCase(Locale.US) + ":"
                       + Integer.toHexString(lteCi).toUpperCase(Locale.US) + ":" + ltePci;
                // The decoded index is shown only when decodeLteIndex is set and the decode gives
                // a positive value.
                if (decodeLteIndex) {
                    int cellKey = decodeLteCellIndex(lteCi);
                    if (cellKey > 0) {
                        status += " (" + cellKey + ")";
                    }
                }
            } else {
                status = (isLegacyNetwork(networkType) ? "2G " : "3G ")
                       + "MCC:MNC " + dataMcc + ":" + dataMnc;
            }
        } else {
            status = "0G ";
        }
        status += " " + spinnerFrames[(spinLine10++) & 0x03];
        line10View.setText(status);
    }  // end updateLine10

    /**
     * Shows the LTE signal values when an LTE signal is present, adding timing advance when it is
     * not negative; otherwise the network type name with a 2G or 3G label.
     */
    void updateLine11() {
        String status;
        if (dataState == TelephonyManager.DATA_CONNECTED) {
            if (lteSignalPresent) {
                status = "4G LTE SS " + lteSs + " dBm " + lteRsrp + " " + lteRsrq + " "
                       + lteRssnr + " CQI " + lteCqi;
                if (lteTimingAdvance >= 0) {
                    status += " TA " + lteTimingAdvance;
                }
            } else {
                status = (isLegacyNetwork(networkType) ? "2G " : "3G ")
                       + networkTypeName(networkType);
            }
        } else {
            status = "0G ";
        }
        status += " " + spinnerFrames[(spinLine11++) & 0x03];
        line11View.setText(status);
    }  // end updateLine11

    /**
     * True when x has no fractional part, used to print values such as 25.0 as 25.
     */
    static boolean isWhole(double x) {
        boolean whole = (x == (int) x);
        return whole;
    }  // end isWhole

    /**
     * Builds one CSV row whose columns follow the header written by setupCellFile and appends it
     * to the cell file. synchronized and the cellWriting flag keep rows from different threads and
     * nested calls from mixing. The reason code records why the row was written: 15 save, 16 exit,
     * 19 resume, 20 pause, 21 destroy, 22 touch. Returns true when the row was written or
     * deliberately skipped.
     */
    synchronized boolean writeCellRow(int reason) {
        boolean rowClean = false;
        if (cellStream != null) {
            if (reason == 22 && lastWriteCode == 22) {
                rowClean = true;  // no need to write multiple lines for touch
            } else if (cellWriting) {
                Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            } else {
                cellWriting = true;
                // Each age is nowMillis minus the stored time, cast to int, and 0 when that time
                // was never set.
                int towerAgeSeconds = 0;
                if (lastTowerMillis != 0) {
                    towerAgeSeconds = (int) (nowMillis - lastTowerMillis);
                }
                int callAgeSeconds = 0;
                if (lastSignalMillis != 0) {
                    callAgeSeconds = (int) (nowMillis - lastSignalMillis);
                }
                int evdoAgeSeconds = 0;
                if (lastEvdoMillis != 0) {
                    evdoAgeSeconds = (int) (nowMillis - lastEvdoMillis);
                }
                int gpsAgeSeconds = 0;
                if (lastGpsMillis != 0) {
                    gpsAgeSeconds = (int) (nowMillis - lastGpsMillis);
                }
                StringBuilder row = new StringBuilder(256);
                row.append(cellRowSeq + ","
                           + reason
                           + "," + nowMillis);
                switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    row.append("," + towerAgeSeconds + "," + gsmPsc + "," +
                          gsmLac + "," + gsmCellKey);
                    row.append(",-1,-1");
                    row.append("," + callAgeSeconds + "," + gsmAsu + "," + gsmBer);
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    row.append("," + towerAgeSeconds + "," + cdmaSid + "," +
                          cdmaNid + "," + cdmaBid);
                    // With corrected coordinates the CDMA row holds baseLatitude and
                    // baseLongitude, or -1,-1 while the raw values are still at their MAX_VALUE
                    // start; without them it writes the raw values as they are.
                    if (hasBaseCoords) {
                        if (rawLatitude != Integer.MAX_VALUE &&
                                rawLongitude != Integer.MAX_VALUE) {
                            row.append("," + baseLatitude + "," +
                                                           baseLongitude);
                        } else {
                            row.append(",-1,-1");  // no coordinates available
                        }
                    } else {
                        row.append("," + rawLatitude + "," +
                                                       rawLongitude);
                    }
                    row.append("," + callAgeSeconds + "," + cdmaDbm + "," + cdmaEcIo);
                    break;
                default:
                    row.append("," + towerAgeSeconds + ",0,0,0");
                    row.append(",0,0");
                    row.append("," + callAgeSeconds + ",0,0");
                    break;
                }  // end switch phone type
                row.append("," + evdoDbm + "," + evdoSnr + "," + evdoEcIo);
                if (lteSignalPresent) {
                    row.append("," + lteSs + "," + lteRsrp + "," + lteRsrq + "," + lteRssnr + "," + lteCqi);
                } else {
                    row.append(",-1,-1,-1,-1,-1");
                }
                row.append("," + evdoAgeSeconds + "," + networkTypeName(networkType));
                if (connectionOverride == null) {
                    row.append("," + gpsAgeSeconds + "," + connectionState);
                } else {
                    row.append("," + gpsAgeSeconds + "," + connectionOverride);
                }
                row.append("," + refLatitude + "," +
                                      refLongitude);
                if (isWhole(phoneAltitude)) {
                    row.append("," + (int) phoneAltitude);
                } else {
                    row.append("," + phoneAltitude);
                }
                if (isWhole(phoneAccuracy)) {
                    row.append("," + (int) (phoneAccuracy));
                } else {
                    row.append("," + phoneAccuracy);
                }
                row.append("," + phoneSpeed +
                           "," + phoneBearing);
                row.append("," + usedSats +
                           "," + trackedSats);
                row.append("," + lteTac + "," + lteCi + "," + ltePci);
                row.append("\n");
                // When the write fails, writeCellString leaves the file open and it is closed here.
                if (!writeCellString(row.toString())) {
                    closeCellFile();
                } else {
                    // Rows are counted only after a successful write; after 3333 rows the file is
                    // closed and a new one with a fresh header is opened, so no single file grows
                    // without limit.
                    cellRowSeq++;
                    cellRowCount++;
                    if (cellRowCount > 3333) {
                        closeCellFile();
                        setupCellFile("cell");
                    }
                    lastWriteCode = reason;
                    rowClean = true;
                }  // end if line cell file open for writing
                cellWriting = false;
            }
        }
        return rowClean;
    }  // end writeCellRow

    /**
     * Writes the text with the platform default charset. On failure the file is left open for the
     * caller to close.
     */
    boolean writeCellString(String cellString) {
        boolean success = false;
        if (cellStream != null) {
            byte[] outBytes = cellString.getBytes();
            try {
                cellStream.write(outBytes, 0, outBytes.length);
                success = true;
            }
            catch (IOException exIO) {
                Log.e("writeCellString", "File write failed " + exIO);
            }
        }
        return success;
    }  // end writeCellString

    /**
     * The text is also sent to the system log. Unlike the cell and GPS writers, this method closes
     * its own file on failure.
     */
    boolean writeCrashString(String requestString) {
        boolean success = false;
        if (crashStream != null) {
            byte[] outBytes = requestString.getBytes();
            Log.w("writeCrashString", requestString);
            try {
                crashStream.write(outBytes, 0, outBytes.length);
                success = true;
            }
            catch (IOException exIO) {
                Log.e("writeCrashString", "File write failed " + exIO);
                closeCrashFile();
            }
        }
        return success;
    }  // end writeCrashString

    /**
     * Same guard and rotation scheme as writeCellRow, but the caller supplies the finished text,
     * and a new file after rotation gets no header.
     */
    synchronized boolean writeGpsRow(String gpsString) {
        boolean rowClean = false;
        if (gpsStream != null) {
            if (gpsWriting) {
                Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            } else {
                gpsWriting = true;
                if (!writeGpsString(gpsString)) {
                    closeGpsFile();
                } else {
                    gpsRowSeq++;
                    gpsRowCount++;
                    if (gpsRowCount > 3333) {
                        closeGpsFile();
                        setupGpsFile("gps");
                    }
                    rowClean = true;
                }
                gpsWriting = false;
            }  // end if gps file open for writing
        }
        return rowClean;
    }

    /**
     * Returns false when no stream is open or the write fails; writeGpsRow then closes the file.
     */
    private boolean writeGpsString(String gpsString) {
        boolean success = false;
        if (gpsStream != null) {
            byte[] outBytes = gpsString.getBytes();
            try {
                gpsStream.write(outBytes, 0, outBytes.length);
                success = true;
            }
            catch (IOException exIO) {
                Log.e("writeGpsString", "File write failed " + exIO);
            }
        }
        return success;
    }  // end writeGpsString

    /**
     * Any toast also wakes the screen. A positive soundCode is passed as the ToneGenerator tone
     * type and played for 500 ms when sound is on; callers pass -1 for a silent toast.
     */
    void showToast(CharSequence text, int soundCode) {
        resetScreenDimmer();
        if (soundEnabled && soundCode > 0 && soundEnabled && toneGenerator != null) {
            toneGenerator.startTone(soundCode, 500);  // 500 ms
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * API 17 and above inflate the XML menu, whose items are handled by the public onMenu methods
     * below; older versions build the menu in code with fillMenu and route clicks through
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (debugLog) {
            Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]..." + menu);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            optionsMenu = menu;
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.mainmenu, menu);
        } else {
            super.onCreateOptionsMenu(menu);
            fillMenu(menu);
        }
        return true;
    }  // end onCreateOptionsMenu

    /**
     * Runs before each display. On API 17 and above it copies the current settings into the
     * checkmarks; below that it rebuilds the menu so the star markers in fillMenu reflect the
     * current settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (debugLog) {
            Log.e("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]..." + menu);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            MenuItem optSat = menu.findItem(R.id.menuSatellite);
            optSat.setChecked(satelliteView);
            optSat = menu.findItem(R.id.menuCenter);
            optSat.setChecked(centerOnLocation);
            optSat = menu.findItem(R.id.menuLargeStep);
            optSat.setChecked(largeStep);
            optSat = menu.findItem(R.id.menuLongTime);
            optSat.setChecked(longTime);
            optSat = menu.findItem(R.id.menuCell);
            optSat.setChecked(cellWriteEnabled);
            optSat = menu.findItem(R.id.menuGps);
            optSat.setChecked(gpsWriteEnabled);
            optSat = menu.findItem(R.id.menuNmea);
            optSat.setChecked(nmeaWriteEnabled);
            optSat = menu.findItem(R.id.menuSound);
            optSat.setChecked(soundEnabled);
        } else {
            menu.clear();
            fillMenu(menu);
        }
        return true;  // Must return true for the menu to be displayed
    }

    /**
     * Writes a save row (reason 15), then closes each open file, reports its path and row count
     * and opens a new one, so the saved files are complete while logging goes on in new files.
     */
    private void saveFiles() {
        if (cellWriteEnabled && cellStream != null) {
            writeCellRow(15);
        }
        if (cellStream != null) {
            closeCellFile();
            showToast("Saved: " + cellDir + "/" + cellFileName +
                    " with " + cellRowCount + " lines", 7);
            setupCellFile("cell");
        }
        if (gpsStream != null) {
            closeGpsFile();
            showToast("Saved: " + gpsDir + "/" + gpsFileName +
                    " with " + gpsRowCount + " lines", 7);
            setupGpsFile("gps");
        }
    }

    /**
     * Writes an exit row (reason 16), stops listeners and ends the process through shutdown with a
     * null info, which exits without a delay.
     */
    private void leaveActivity() {
        if (cellWriteEnabled && cellStream != null) {
            writeCellRow(16);
        }
        if (debugLog) {
            Log.d("doExit", "leaving activity...");
        }
        stopListeners();
        shutdown(null, 16);
    }

    public void onMenuSave(MenuItem item) {
        Log.e("onMenuSave", "Save " + item);
        saveFiles();
    }

    public void onMenuExit(MenuItem item) {
        Log.e("onMenuExit", "Exit " + item);
        leaveActivity();
    }

    public void onMenuFlush(MenuItem item) {
        Log.e("onMenuFlush", "" + item);
        if (Build.VERSION.SDK_INT >= 11) {
            actionBar.hide();
        }
    }

    public void onMenuVersion(MenuItem item) {
        Log.e("onMenuVersion", "Version " + item);
        showToast(versionInfo(), -1);
    }

    /**
     * Toggles the item's checkmark and applies the new satellite mode to the map straight away.
     */
    public void onMenuSatellite(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            satelliteView = false;
        } else {
            item.setChecked(true);
            satelliteView = true;
        }
        mapView.setSatellite(satelliteView);
    }

    /**
     * Turning centering on also jumps the map to the current target at once.
     */
    public void onMenuCenter(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            centerOnLocation = false;
        } else {
            item.setChecked(true);
            centerOnLocation = true;
            centerMap(true);
        }
    }

    /**
     * restartGps recomputes gpsMinDistance from largeStep before registering again, so the
     * distance set in these branches is replaced right away.
     */
    public void onMenuLargeStep(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            largeStep = false;
            gpsMinDistance = 100;
        } else {
            item.setChecked(true);
            largeStep = true;
            gpsMinDistance = 20;
        }
        restartGps();
    }

    /**
     * As with the step item, restartGps derives gpsMinTimeMs from longTime again, replacing the
     * values set here.
     */
    public void onMenuLongTime(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            longTime = false;
            gpsMinTimeMs = 2000;
        } else {
            item.setChecked(true);
            longTime= true;
            gpsMinTimeMs = 10000;
        }
        restartGps();
    }

    /**
     * Turning cell logging off closes the current file; turning it on opens a new file only if
     * none is open.
     */
    public boolean onMenuCell(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (cellStream != null) {
                closeCellFile();
            }
            cellWriteEnabled = false;
        } else {
            item.setChecked(true);
            cellWriteEnabled = true;
            if (cellStream == null) {
                setupCellFile("cell");
            }
        }
        return true;
    }

    /**
     * The GPS file is shared with NMEA output, so it is closed only when NMEA logging is also off.
     * Turning GPS logging on opens the file when none is open but does not attach the GPS status
     * listener; startListeners does that on the next resume.
     */
    public boolean onMenuGps(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (gpsStream != null && !nmeaWriteEnabled) {
                closeGpsFile();
            }
            gpsWriteEnabled = false;
        } else {
            item.setChecked(true);
            if (gpsStream == null) {
                setupGpsFile("gps");
            }
            gpsWriteEnabled = true;
        }
        return true;
    }

    /**
     * Mirror of onMenuGps: the shared file stays open while GPS logging still uses it.
     */
    public boolean onMenuNmea(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (gpsStream != null && !gpsWriteEnabled) {
                closeGpsFile();
            }
            nmeaWriteEnabled = false;
        } else {
            item.setChecked(true);
            if (gpsStream == null) {
                setupGpsFile("gps");
            }
            nmeaWriteEnabled = true;
        }
        return true;
    }

    /**
     * The tone generator is created on first use and kept when sound is turned off.
     */
    public boolean onMenuSound(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            soundEnabled = false;
        } else {
            item.setChecked(true);
            soundEnabled = true;
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
            }
        }
        return true;
    }

    /**
     * Only flips the checkmark; no other state changes.
     */
    public boolean onMenuCrash(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
        }
        return true;
    }

    /**
     * Items are grouped in pairs of alternatives, and a trailing star marks the active one; the
     * third add argument sets the display order.
     */
    private void fillMenu(Menu menu) {
        Log.e("fillMenu", "in [FillMenu()]..." + menu);
// add(int groupId, int itemId, int order, CharSequence title)
        menu.add(Menu.FIRST, menuExit, 3, "Exit");
        menu.add(Menu.FIRST, menuSave, 6, "Save");
        menu.add(Menu.FIRST, menuVersion, 7, "Version Info");
        menu.add(Menu.FIRST, menuAirplane, 8, "Toggle Airplane Mode");

        menu.add(Menu.FIRST + 1, menuMapView, 1, "Map View " +
                    (satelliteView ? "" : "*"));
        menu.add(Menu.FIRST + 1, menuSatellite, 4, "Satellite " +
                    (satelliteView ? "*" : ""));

        menu.add(Menu.FIRST + 2, menuAutoCenter, 2, "Auto Center " +
                    (centerOnLocation ? "*" : ""));
        menu.add(Menu.FIRST + 2, menuDontCenter, 5, "Don't Center " +
                    (centerOnLocation ? "" : "*"));

        menu.add(Menu.FIRST + 3, menuSmallStep, 9, "Small Step 20 m " +
                (gpsMinDistance == 20.0f ? "*" : ""));
        menu.add(Menu.FIRST + 3, menuLargeStep, 10, "Large Step 100 m " +
                (gpsMinDistance == 100.0f ? "*" : ""));

        menu.add(Menu.FIRST + 4, menuShortTime, 11, "Short Time 2 sec " +
                (gpsMinTimeMs == 2000 ? "*" : ""));
        menu.add(Menu.FIRST + 4, menuLongTime, 12, "Long Time 10 sec " +
                (gpsMinTimeMs == 10000 ? "*" : ""));
    }  // end fillMenu

    /**
     * Handles the code-built menu from fillMenu. Step and time changes restart location updates so
     * the new limits take effect. The airplane item has no action, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        int selection = item.getItemId();
        if (debugLog) {
            Log.e("onOptionsItemSelected",  "Menu Item: ID [" + selection + "] selected");
        }
        switch (selection) {
        case menuSave:
            saveFiles();
            break;
        case menuExit:
            leaveActivity();
            break;
        case menuMapView:
            satelliteView = false;
            mapView.setSatellite(satelliteView);
            break;
        case menuSatellite:
            satelliteView = true;
            mapView.setSatellite(satelliteView);
            break;
        case menuAutoCenter:
            centerOnLocation = true;
            centerMap(true);
            break;
        case menuDontCenter:
            centerOnLocation = false;
            break;
        case menuSmallStep:
            largeStep = false;
            restartGps();
            break;
        case menuLargeStep:
            largeStep = true;
            restartGps();
            break;
        case menuShortTime:
            longTime = false;
            restartGps();
            break;
        case menuLongTime:
            longTime = true;
            restartGps();
            break;
        case menuAirplane:
            break;
        case menuVersion:
            showToast(versionInfo(), -1);
            break;
        default:
            if (debugLog) {
                Log.e("onOptionsItemSelected", "Menu: UNKNOWN ID selected: " + selection);
            }
            success = super.onOptionsItemSelected(item);
            break;
        }
        return success;
    }  // end onOptionsItemSelected

    /**
     * Reads the version name and code of this package; if the package cannot be found a fixed
     * message is returned.
     */
    final String versionInfo() {
        PackageInfo pInfo;
        PackageManager pManager = getPackageManager();
        String packageName = this.getPackageName();
        String version;
        try {
            pInfo = pManager.getPackageInfo(packageName, 0);
            version = "Version " + pInfo.versionName + "  (" + pInfo.versionCode + ")";
            version += " release";
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("showVersionInfo",  "Version info not found for " + packageName);
            version = "Unable to obtain version info";
        }
        return version;
    }

    /**
     * Writes a final row with the given reason, closes both files and saves settings. With info
     * null the process exits at once; otherwise a toast with tone 11 is shown and exitTask runs
     * ten seconds later so the message can be read.
     */
    void shutdown(String info, int reason) {
        if (cellWriteEnabled && cellStream != null) {
            writeCellRow(reason);
        }
        if (cellStream != null) {
            closeCellFile();
        }
        if (gpsStream  != null) {
            closeGpsFile();
        }
        savePreferences();
        if (debugLog) {
            Log.i("exitApp", "******************************************** exitApp");
        }
        if (info != null) {
            showToast("Exiting: " + info, 11);
// Wait for the user to see stuff happening:
            handler.postDelayed(exitTask, 10000L);
        } else {
            System.runFinalization();
            Runtime.getRuntime().exit(0);
        }
    }  // end shutdown

    /**
     * The same listener serves both providers; it is removed and then registered again for GPS and
     * network with limits derived from longTime and largeStep. Does nothing when there is no
     * location manager.
     */
    private void restartGps() {
        Log.d("setGPSParams", "in [setGPSParams()]...");
        if (locationManager == null) {
            return;
        }
        if (locationListening) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeUpdates(locationListener);
            locationListening = false;
        }
        gpsMinTimeMs = longTime ? 10*1000 : 2*1000;
        gpsMinDistance = largeStep ? 100.0f : 20.0f;
        Log.d("setGPSParams", "GPS minDistance " + gpsMinDistance +
                              " minTime " + gpsMinTimeMs);
        if (!locationListening) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    gpsMinTimeMs, gpsMinDistance, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    gpsMinTimeMs, gpsMinDistance, locationListener);
            locationListening = true;
        }
    }  // end restartGps

     /**
      * Text name of a TelephonyManager PHONE_TYPE value, used in logs.
      */
     private static String phoneTypeName(int code) {
         String description;
         switch (code) {
         case TelephonyManager.PHONE_TYPE_NONE:
             description = "NONE";
             break;
         case TelephonyManager.PHONE_TYPE_GSM:
             description = "GSM";
             break;
         case TelephonyManager.PHONE_TYPE_CDMA:
             description = "CDMA";
             break;
         case TelephonyManager.PHONE_TYPE_SIP:
             description = "SIP";
             break;
         default:
             description = "Unknown PhoneType " + code;
             break;
         }
         return description;
     }  // end phoneTypeName

    /**
     * Long names for the same plugged codes that updateLine9 shows as BAT, PWR and USB.
     */
    static String pluggedName(int code) {
        String description;
        switch (code) {
        case 0:
            description = "on BAT";
            break;
        case 1:
            description = "on PWR";
            break;
        case 2:
            description = "on USB";
            break;
        default:
            description = "unknown " + code;
            break;
        }
        return description;
    }  // end pluggedName

    /**
     * Names for the BatteryManager status values 1 to 5; other values print as "unknown" with the
     * number.
     */
    static String chargeStatusName(int code) {
        String description;
        switch (code) {
        case 1:
            description = "unknown";
            break;
        case 2:
            description = "charging";
            break;
        case 3:
            description = "discharging";
            break;
        case 4:
            description = "not_charging";
            break;
        case 5:
            description = "full";
            break;
        default:
            description = "unknown " + code;
            break;
        }
        return description;
    }  // end chargeStatusName

    /**
     * Names for the BatteryManager health values 1 to 7.
     */
    static String healthName(int code) {
        String description;
        switch (code) {
        case 1:
            description = "unknown";
            break;
        case 2:
            description = "good";
            break;
        case 3:
            description = "overheat";
            break;
        case 4:
            description = "dead";
            break;
        case 5:
            description = "over voltage";
            break;
        case 6:
            description = "failure";
            break;
        case 7:
            description = "cold";
            break;
        default:
            description = "unknown " + code;
            break;
        }
        return description;
    }  // end healthName

     /**
      * Returns the text after the last dot, so "android.intent.action.BATTERY_LOW" becomes
      * "BATTERY_LOW"; a string without a dot, or ending in one, is returned unchanged.
      */
     static String decodeAction(String classPath) {
         String result = classPath;
         int length = classPath.length();
         int lastDot = classPath.lastIndexOf('.');
         if (lastDot >= 0 && (lastDot + 1) < length) {
             try {
                 result = classPath.substring(lastDot + 1);
             }
             catch (StringIndexOutOfBoundsException exSIOOB) {
                 Log.e("decodeAction", "StringIndexOutOfBounds " + exSIOOB);
             }
         }
         return result;
     }  // end decodeAction

    /**
     * Names for the LocationProvider status values 0 to 2.
     */
    static String providerStatusName(int code) {
        String description;
        switch (code) {
        case 0:
            description = "Out of service";
            break;
        case 1:
            description = "Temporarily unavailable";
            break;
        case 2:
            description = "Available";
            break;
        default:
            description = "unknown " + code;
            break;
        }
        return description;
    }  // end providerStatusName

     /**
      * Names for the TelephonyManager NETWORK_TYPE values 0 to 15.
      */
     static String networkTypeName(int code) {
         String description;
         switch (code) {
         case 0:
             description = "UNKNOWN";
             break;
         case 1:
             description = "GPRS";
             break;
         case 2:
             description = "EDGE";
             break;
         case 3:
             description = "UMTS";
             break;
         case 4:
             description = "CDMA";
             break;
         case 5:
             description = "EvDo 0";
             break;
         case 6:
             description = "EvDo A";
             break;
         case 7:
             description = "1xRTT";
             break;
         case 8:
             description = "HSDPA";
             break;
         case 9:
             description = "HSUPA";
             break;
         case 10:
             description = "HSPA";
             break;
         case 11:
             description = "iDEN";
             break;
         case 12:
             description = "EvDo B";
             break;
         case 13:
             description = "LTE";
             break;
         case 14:
             description = "eHRPD";
             break;
         case 15:
             description = "HSPA+";
             break;
         default:
             description = "unknown " + code;
             break;
         }  // end switch
         return description;
     }  // end networkTypeName

     /**
      * An UNKNOWN type is replaced by the current type from the telephony manager before the test.
      * Only GPRS, EDGE, EVDO_0 and 1xRTT count as 2G here; every other type, CDMA and iDEN
      * included, is labelled 3G by the callers.
      */
     private boolean isLegacyNetwork(int networkTypeFound) {
         int networkType = networkTypeFound;
         if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
             networkType = telephonyManager.getNetworkType();
         }
         boolean isLegacy =
             networkType == TelephonyManager.NETWORK_TYPE_GPRS  ||
             networkType == TelephonyManager.NETWORK_TYPE_EDGE  ||
             networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
             networkType == TelephonyManager.NETWORK_TYPE_1xRTT;
         return isLegacy;
     }  // end isLegacyNetwork

    /**
     * Names for the TelephonyManager DATA_ state values 0 to 3, followed by the number in
     * parentheses.
     */
    static String dataStateName(int state) {
        String description;
        switch (state) {
        case 0:
            description = "disconnected";
            break;
        case 1:
            description = "connecting";
            break;
        case 2:
            description = "connected";
            break;
        case 3:
            description = "suspended";
            break;
        default:
            description = "unknown";
            break;
        }
        return description + " (" + state + ")";
    }  // end dataStateName

    void requestMmapLocation(int mcc, int mnc, int lac, int cid, boolean gsm) {
        if (lac != -1 && cid != -1) {
            MmapRequestTask requestTask = new MmapRequestTask(this, mcc, mnc, lac, cid, gsm);
            if (debugLog) {
                if (gsm) {
                    Log.e("mmapRequestLocation", "MCC " + mcc + " MNC " + mnc + " LAC " + lac
                            + " CID " + cid + " " + (gsm ? "gsm" : "cdma"));
                } else {
                    Log.e("mmapRequestLocation", "MCC " + mcc + " SID " + mnc + " NID " + lac
                            + " BID " + cid + " " + (gsm ? "gsm" : "cdma"));
                }
            }
            new Thread(requestTask).start();
        } else {
            mmapStatus = -1;
            updateMmapLine(mmapStatus, gsm);
            showMmapOverlay(false);
            if (mmapOverlayItem != null) {
                markerOverlay.removeItem(mmapOverlayItem);
            }
            mmapOverlayItem = null;
        }
    }  // end requestMmapLocation

    /**
     * The reply starts with a short and a byte that are compared with the request's protocol
     * values (a mismatch is only logged), then an int status. Only status 0 is followed by
     * latitude and longitude in microdegrees and an age in seconds. A short reply ends with
     * EOFException, which the caller receives as IOException.
     */
    int readMmapData(InputStream inputStream) throws IOException {
        DataInputStream dataInput = new DataInputStream(inputStream);
        short versionShort = dataInput.readShort();
        byte versionByte = dataInput.readByte();
        if (versionShort != protocolVersionShort || versionByte != protocolVersionByte) {
            Log.e("ReadMmapData", "MMAP n1r n2r " + (int) versionShort + " " + (int) versionByte
                    + " versus " + protocolVersionShort + " " + protocolVersionByte);
        }
        mmapStatus = dataInput.readInt();
        if (mmapStatus == 0) {
            int latitudeE6 = dataInput.readInt();
            int longitudeE6 = dataInput.readInt();
            mmapLatitude = latitudeE6 / 1E06;
            mmapLongitude = longitudeE6 / 1E06;
            mmapAgeSeconds = dataInput.readInt();
        }
        return mmapStatus;
    }  // end readMmapData

    /**
     * Writes the request in DataOutputStream big-endian form; writeUTF writes a two-byte length
     * and then the string. The order is fixed: version short, a long, four strings, version byte,
     * two ints, client type, an empty string, then CID, LAC, MNC (negative values sent as 0), MCC
     * and two trailing ints. The client type is chosen from the gsmCid field, not the cid
     * argument.
     */
    void writeMmapRequest(OutputStream outputStream, int mcc, int mnc, int lac, int cid,
            boolean gsm) throws IOException {
        mmapClientType = gsm ? 3 : 4;
        if (gsmCid > 65535) {
            mmapClientType = 5;
        }
        DataOutputStream body = new DataOutputStream(outputStream);
        body.writeShort(protocolVersionShort);
        body.writeLong(0L);
        body.writeUTF("en");
        body.writeUTF("Galaxy Note 3");
        body.writeUTF("1.0");
        body.writeUTF("Web");
        body.writeByte(protocolVersionByte);
        body.writeInt(0);
        body.writeInt(0);
        body.writeInt(mmapClientType);
        body.writeUTF("");
        body.writeInt(cid);
        body.writeInt(lac);
        body.writeInt(mnc < 0 ? 0 : mnc);
        body.writeInt(mcc);
        body.writeInt(-1);
        body.writeInt(0);
        body.flush();
    }  // end writeMmapRequest

     /**
      * Walks all interfaces and returns the first non-loopback address whose text contains a dot,
      * that is an IPv4 address. Each non-loopback address examined is also stored in the localIp
      * field, even one that is skipped; null is returned when none qualifies or the interface list
      * cannot be read.
      */
     private String findLocalIp() {
         try {
             for (Enumeration<NetworkInterface> nifs =
                       NetworkInterface.getNetworkInterfaces();
                  nifs.hasMoreElements();)
             {
                 NetworkInterface inet = nifs.nextElement();
                 for (Enumeration<InetAddress> adrs =
                                              inet.getInetAddresses();
                      adrs.hasMoreElements();)
                 {
                     InetAddress ip = adrs.nextElement();
                     if (!ip.isLoopbackAddress()) {
                         localIp = ip.getHostAddress().toString();
                         if (localIp.indexOf('.') >= 0) {
                             return localIp;
                         }
                     }
                 }  // end for getInetAddresses
             }  // end for getNetworkInterfaces
         }
         catch (SocketException exSock) {
             Log.e("getAndroidIP", "SockedException in getting local IP " + exSock);
         }
         return null;
     }  // end findLocalIp

    // Reorders the hex digits of an LTE cell identity; -1 if it cannot be decoded
    static int decodeLteCellIndex(int cellId) {
        int[] digits = new int[6];
        int remainder = cellId - ((cellId >> 8) / 1000 * 1000 << 8);
        for (int j = 0; j < 6; j++) {
            digits[j] = remainder & 0x0F;
            remainder = remainder >> 4;
        }
        return digits[5] == 0 && digits[1] == 0
                ? digits[4] << 12 | digits[0] << 8 | digits[3] << 4 | digits[2]
                : -1;
    }  // end decodeLteCellIndex

    /**
     * Loads the base station file lazily on the first call: one pass counts the data lines, a
     * second stores the stations, then the index is sorted. Afterwards baseStationCount is 0 or
     * more and the file is never read again, even if it was missing. Returns a Pair of Double
     * coordinates, or (0.0, 0.0) when nothing matches.
     */
    final Pair lookupBaseStation(int mcc, int lac, int cid) {
        if (baseStationCount < 0) {
            int stationsFound = 0;
            Log.v("readBaseStations", "Trying to read base stations in file " + gsmFileName);
            int linesFound = countBaseStations(false);
            if (linesFound != 0) {
                Log.v("readBaseStations",
                     "Allocation for " + linesFound * 3 + " base stations");
                // Three slots per line because a line with a sector step expands into three
                // stations in scanBaseStationLine.
                baseStations = new BaseStation[linesFound * 3];
                stationsFound = countBaseStations(true);
            }
            baseStationCount = stationsFound;
            if (baseStationCount > 0) {
                baseStationIndex = new EntryIndex(this, baseStations);
                baseStationIndex.sort(baseStationCount);
                if (debugLog) {
                    Log.i("findCoordinates",
                        "Read " + baseStationIndex.size + " known base stations");
                }
            }
        }

        Pair result;
        if (baseStationCount == 0) {
            result = Pair.create(0.0, 0.0);
        } else {
            BaseStation probeStation = new BaseStation(this, mcc, lac, cid, 0.0, 0.0);
            int foundIndex = baseStationIndex.indexOf(probeStation);
            if (foundIndex < 0) {
                result = Pair.create(0.0, 0.0);
            } else {
                result = baseStationIndex.getPair(foundIndex);
            }
        }
        return result;
    }  // end lookupBaseStation

     // Counts the data lines of the base station file, or stores them when build is true
     private int countBaseStations(boolean build) {
            int gsmCount = 0;
            if (build && baseStations == null) { return gsmCount; }
            if (appDir == null) { appDir = getAppDir(); }
            File gsmFile = new File(appDir, gsmFileName);
            FileInputStream gsmIn;
            try {
                gsmIn = new FileInputStream(gsmFile);
            } catch (FileNotFoundException exFNF) {
                Log.e("readBaseStationFile", "File " + gsmFileName + " not found");
                return gsmCount;
            }
            InputStreamReader gsmReader = new InputStreamReader(gsmIn);
            BufferedReader gsmBuffer = new BufferedReader(gsmReader);
            try {
                String line = gsmBuffer.readLine();  // header line
                while (line != null) {
                    line = gsmBuffer.readLine();
                    if (line == null) { break; }
                    int newLength = line.length();
                    if (newLength >= 2) {
                        if (build) {
                            gsmCount += scanBaseStationLine(line, gsmCount);
                        } else {
                            gsmCount++;
                        }  // end if saving base stations
                    }  // end if nonblank
                }  // end while not EOF
                gsmBuffer.close();
                return gsmCount;
            }
            catch (IOException exIO) {
                Log.e("readBaseStationFile", "I/O exception " + exIO);
                try { gsmBuffer.close(); }
                catch (IOException exClose) { Log.e("readBaseStationFile", "Close failed " + exClose); }
            }
        return gsmCount;
    }  // end countBaseStations

     /**
      * Fields are split on commas with any surrounding whitespace. The first five fields are
      * required: code, area code, cell code, latitude and longitude; an unparsable or missing
      * sixth field counts as step 0. Returns the number of stations stored, and 0 for a bad line.
      */
     private int scanBaseStationLine(String line, int index) {
        String[] fields = line.split("\\s*,\\s*");
        if (fields.length < 5) {
            Log.e("scanBaseStationLine", "Too few parameters (" +
                                           fields.length + ") in " + line);
            return 0;
        }  // end if we can't get what we want from this record
        try {
            int firstCode       = Integer.parseInt(fields[0]);
            int areaCode        = Integer.parseInt(fields[1]);
            int cellCode        = Integer.parseInt(fields[2]);
            double latitude     = Double.parseDouble(fields[3]);
            double longitude    = Double.parseDouble(fields[4]);
            int step;
            if (fields.length > 5) {
                try {
                    step            = Integer.parseInt(fields[5]);
                } catch (NumberFormatException exNF) {
                    step =  0;
                }
            } else {
                step = 0;
            }  // end if sector step size defined

            // A positive step stores three stations with cell codes cellCode, cellCode + step and
            // cellCode + 2 * step at the same position; for example cell 17 with step 1 gives 17,
            // 18 and 19. The check only logs when cellCode / step modulo 16 is not 1, and the
            // stations are stored anyway.
            if (step > 0) {
                if ((cellCode/step)%16 != 1) {
                    Log.e("scanBaseStationLine", "Bad BID " +
                            cellCode + " for bstep " + step);
                }
                for (int i = 0; i < 3; i++) {
                    baseStations[index + i] = new BaseStation(this, firstCode, areaCode,
                           cellCode + i*step, latitude, longitude);
                }
                return 3;
            }

            baseStations[index] = new BaseStation(this, firstCode, areaCode, cellCode,
                    latitude, longitude);
            return 1;

         } catch (NumberFormatException exNF) {
             Log.e("scanBaseStationLine", "Unable to parse " + line + exNF);
         } catch (ArrayIndexOutOfBoundsException exAIOOB) {
             Log.e("scanBaseStationLine", "ArrayIndexOutOfBounds " + line + exAIOOB);
       }  // end try
       return 0;
    }  // end scanBaseStationLine()
}  // end CellTracker
