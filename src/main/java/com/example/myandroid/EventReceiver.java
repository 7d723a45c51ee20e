/*
 * Receives system broadcasts and copies their data into the shared CellTracker, which then updates
 * its display, stops or starts its listeners, shuts down, or starts network lookups. Battery
 * updates refresh the battery fields and can end the app when the charge is low or the cell is too
 * hot. A low-battery broadcast stops the app, and a battery-okay broadcast restarts the listeners.
 * Connectivity changes are logged, then networking is started and a location lookup is requested
 * for the current cell. Airplane-mode changes are announced and cause phone information to be read
 * again, while power plug events are accepted and ignored.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.Toast;

final class EventReceiver extends BroadcastReceiver {
        
    final CellTracker tracker;
    
    EventReceiver( CellTracker ct ) {
    	tracker = ct;
    }
        
    public final void onReceive(Context context,
            Intent intent) {
        String action = intent.getAction();
        // The decoded action name starts every log and toast message built below.
        String logPrefix = CellTracker.decodeAction(action);
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            tracker.batteryHealth = intent.getIntExtra(
                    BatteryManager.EXTRA_HEALTH, 0);
            tracker.batteryPlugged = intent.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED, 0);
            tracker.batteryChargeStatus = intent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, 0);

            tracker.batteryRawLevel = intent.getIntExtra(
                    BatteryManager.EXTRA_LEVEL, 0);
            tracker.batteryScale = intent.getIntExtra(
                    BatteryManager.EXTRA_SCALE, 0);
            // The level is a percentage of the scale, so a raw 45 with scale 200 gives 45*100/200
            // = 22 by integer division. Without a positive scale, a raw value in 0..100 is taken
            // as already a percentage, and anything else falls back to 50.
            if (tracker.batteryScale > 0) {
                tracker.batteryLevel = tracker.batteryRawLevel*100/tracker.batteryScale;
            } else if( tracker.batteryRawLevel >= 0 && tracker.batteryRawLevel <= 100 ) {
            	tracker.batteryLevel = tracker.batteryRawLevel;
            } else {
            	tracker.batteryLevel = 50;
            }
            // The voltage extra is read as millivolts and the temperature as tenths of a degree,
            // so 3850 becomes 3.85 V and 312 becomes 31.2 C. A missing extra gives 0.
            tracker.batteryVoltage = intent.getIntExtra(
                    BatteryManager.EXTRA_VOLTAGE, 0)/1000.0f;
            tracker.batteryTemp = intent.getIntExtra(
                    BatteryManager.EXTRA_TEMPERATURE, 0)/10.0f;
            tracker.batteryTechnology = intent
                    .getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            if (CellTracker.debugLog) 
            	Log.d("onReceive",logPrefix+" "+tracker.batteryLevel+"% "
                    +tracker.batteryVoltage+" V "+tracker.batteryTemp
                    +" C "+tracker.batteryTechnology);
            // Refreshes the battery display line once all battery fields are updated.
            tracker.updateLine9();
            if (CellTracker.debugLog) 
            	Log.d("onReceive",logPrefix+" health: "
                    +CellTracker.healthName(tracker.batteryHealth)
                    +" status: "
                    +CellTracker.chargeStatusName(tracker.batteryChargeStatus)
                    +" plugged: "
                    +CellTracker.pluggedName(tracker.batteryPlugged));

            // The three checks below are independent rather than else-if. Each stops the
            // listeners, shows a toast and shuts down with its own code: 7 for low charge and 9
            // for heat.
            if (tracker.batteryLevel <= 9) {
            	tracker.stopListeners();
                String message = "Battery low (" + tracker.batteryLevel + "% "
                        + tracker.batteryVoltage + " V)";
                tracker.showToast(message, Toast.LENGTH_SHORT);
                tracker.shutdown(message, 7);
            }
            if (tracker.batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                tracker.stopListeners();
                String message = "Battery overheat (" + tracker.batteryTemp
                        + " C)";
                tracker.showToast(message, Toast.LENGTH_SHORT);
                tracker.shutdown(message, 9);
            }
            // This check works on the decoded temperature, so 55.0 C or more also stops the app
            // even when the reported health is not overheat.
            if (tracker.batteryTemp >= 55) {
                tracker.stopListeners();
                String message = "Battery too hot (" + tracker.batteryTemp
                        + " C)";
                tracker.showToast(message, Toast.LENGTH_SHORT);
                tracker.shutdown(message, 9);
            }
        } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
            // The system low-battery broadcast shuts down with code 6 without looking at the
            // level.
            tracker.stopListeners();
            tracker.showToast("Battery low", Toast.LENGTH_SHORT);
            tracker.shutdown("Battery low", 6);
        } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
        	tracker.showToast("Battery OKAY", Toast.LENGTH_SHORT);
        	// Battery-okay shows a toast and restarts the listeners.
        	tracker.startListeners();
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean   isFailover     = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_IS_FAILOVER, false);
            boolean   noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String    reason         = intent.getStringExtra(
                    ConnectivityManager.EXTRA_REASON);
            String    network        = intent
                    .getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            String    message        = logPrefix+" FailOver: " + isFailover + " NoConnectivity: "
                    + noConnectivity;
                    message        = message + " ExtraReason: " + reason
                    + " ExtraExtra: "
                    + network;
            if (CellTracker.debugLog)
            	Log.e("onReceive", message);
            // Details about the other network are only logged, and only when the broadcast carries
            // them.
            NetworkInfo other = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            if (other != null) {
                message = CellTracker.decodeAction(action) + " Other network "
                + tracker.describeNetwork(other);
                if (CellTracker.debugLog)
                    Log.e("onReceive", message);
            }
            // The active network is queried from the connectivity service rather than taken from
            // the intent, and is only logged.
            NetworkInfo now = tracker.connectivityManager.getActiveNetworkInfo();
            message = CellTracker.decodeAction(action) + " " + tracker.describeNetwork(now);
            if (CellTracker.debugLog)
                Log.e("onReceive", message);
            int minor;
            // On API 17 and later the intent names the network type that caused the change, and
            // type 0 is used if that extra is missing.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                minor = intent.getIntExtra(
                        ConnectivityManager.EXTRA_NETWORK_TYPE,0);
                NetworkInfo causedBy = tracker.connectivityManager
                        .getNetworkInfo(minor);
                message = CellTracker.decodeAction(action)
                        + " Action caused by "
                        + tracker.describeNetwork(causedBy);
                if (CellTracker.debugLog)
                    Log.e("onReceive", message);
            }
            // After every connectivity change, networking is started and the cell location lookup
            // is repeated. GSM cells are identified by country code, network code, area code and
            // cell id. CDMA cells are identified by country code, system id, network id and base
            // station id.
            tracker.startNetworking();
            if (tracker.isGsm) {
                tracker.requestMmapLocation(tracker.mobileCountryCode, tracker.mobileNetworkCode, tracker.gsmLac, tracker.gsmCid,true);
            } else {
                tracker.requestMmapLocation(tracker.mobileCountryCode, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid,false);
            }
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)
                || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            // power changes are accepted but need no handling here
        } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // The airplane state comes from the "state" boolean extra and defaults to off.
            tracker.airplaneMode = intent.getBooleanExtra("state",false);
            String message = logPrefix;
            if (tracker.airplaneMode)
                message = message + " " + "ON";
            else
                message = message + " " + "OFF";
            tracker.showToast(message, Toast.LENGTH_LONG);
            if (CellTracker.debugLog)
                Log.i("onReceive", message);
            tracker.readPhoneInfo();
        } else
            Log.e("onReceive", "Unknown broadcast action " + action);
    }

}
