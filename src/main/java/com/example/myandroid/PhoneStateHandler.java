/*
 * Receives Android telephony callbacks and decodes each one into fields of a shared CellTracker,
 * then asks the tracker to refresh its display lines, status line, base-station overlay, map
 * centre and cell log. Cell location events parse the text form of GSM or CDMA locations and
 * resolve a base-station position, signal events parse the space-separated text form of
 * SignalStrength, and cell info events read LTE identity and signal values directly. The tracker's
 * last* fields carry state from one event to the next, so change checks such as re-reading
 * registered info or deriving a turn direction depend on earlier events. Data connection events
 * store the network type and data state that later signal and data activity events read.
 */
package com.example.myandroid;

import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

//////////////////////////////////////////////////////////////////////////////
//  class PhoneStateHandler
//

final class PhoneStateHandler extends PhoneStateListener
{
    /**
     * Shared target of every callback; set once by the constructor and never reassigned, so all
     * handlers read and write the same tracker fields.
     */
    final CellTracker tracker;

//////////////////////////////////////////////////////////////////////////////

     PhoneStateHandler(CellTracker t) { tracker = t; }

//////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCellLocationChanged(CellLocation location)
    {
       	// Lets the base listener handle the event before the tracker is updated.
       	super.onCellLocationChanged(location);

        // The same timestamp goes into both fields, so lastTowerMillis always equals the nowMillis
        // of this location event.
        tracker.lastTowerMillis = (tracker.nowMillis = System.currentTimeMillis());

        // Integer.MAX_VALUE acts as a "nothing parsed" marker; if the CDMA text yields fewer than
        // five fields, rawLatitude stays at this value and the base-station lookup branch is
        // chosen below.
        tracker.rawLongitude = tracker.rawLatitude = Integer.MAX_VALUE;

        tracker.hasBaseCoords = false;

        // A null location logs and returns before any display update, but the timestamps and the
        // resets above have already been applied.
        if (location == null)
        {
           Log.e("onCellLocationChanged", "ERROR cellLocation is NULL");
           return;
        }

        else if (location instanceof GsmCellLocation)
        {
            // The first and last characters are dropped and the rest is split on commas into LAC,
            // combined cell key and PSC; for "[1234,65539,7]" LAC is 1234, CID is 65539 & 0xFFFF =
            // 3 and RNC is 65539 >> 16 = 1.
            String cellLocGsm = ((GsmCellLocation)location).toString();

            if (CellTracker.debugLog) Log.w("onCellLocationChanged", "gsmLocationString "+cellLocGsm);

            try
            {
                int strl = cellLocGsm.length();
                // An empty string is skipped; a one-character string makes substring(1, 0) throw,
                // which is caught and logged below.
                if (strl != 0)
                {
                    String strs[] = cellLocGsm.substring(1, strl-1).split(",");

                    // With fewer than three fields every GSM value keeps its value from the
                    // previous event.
                    if (strs.length >= 3)
                    {
                        tracker.gsmLac = Integer.parseInt(strs[0]);
                        tracker.gsmCellKey = Integer.parseInt(strs[1]);

                        // low 16 bits are the CID, the rest is the RNC
                        tracker.gsmCid = tracker.gsmCellKey & 0xFFFF;
                        tracker.gsmRnc = tracker.gsmCellKey >> 16;

                        tracker.gsmPsc = Integer.parseInt(strs[2]);

                        if (CellTracker.debugLog) Log.w("decodeGsmLocationString", "RNC "+tracker.gsmRnc+" CID "+tracker.gsmCid+" LAC "+tracker.gsmLac+" PSC "+tracker.gsmPsc);
                    }
                }
            }
            catch (NumberFormatException nfe) { Log.e("GsmLocation", "FAILED PARSING "+nfe); }
            catch (StringIndexOutOfBoundsException sioob) { Log.e("GsmLocation", "StringIndexOutOfBounds "+sioob); }
            catch (IndexOutOfBoundsException ioob) { Log.e("GsmLocation", "ArrayIndexOutOfBounds "+ioob); }

            // Runs even when parsing failed, so the request then carries the previous LAC and CID;
            // the final true selects the GSM form of the lookup.
            tracker.requestMmapLocation(tracker.mobileCountryCode, tracker.mobileNetworkCode, tracker.gsmLac, tracker.gsmCid, true); // GSM_CELL

            // Registered info is re-read only when the network code differs from the one stored
            // last time or the LAC changed; storing both afterwards stops a repeat until the next
            // change.
            if (tracker.mobileNetworkCode != tracker.simNetworkCode || tracker.gsmLac != tracker.lastGsmLac)
            {
                tracker.readRegisteredInfo();

                tracker.simNetworkCode = tracker.mobileNetworkCode;
                tracker.lastGsmLac = tracker.gsmLac;
            }
            if (tracker.gsmCid != tracker.lastGsmCid)
            {
                tracker.lastGsmCid = tracker.gsmCid;
            }
        }

        else if (location instanceof CdmaCellLocation)
        {
            String cdmaLocationString = ((CdmaCellLocation)location).toString();

            if (CellTracker.debugLog) Log.w("onCellLocationChanged", "cdmaLocationString "+cdmaLocationString);

            try
            {
                // An empty string is skipped, and every CDMA field then keeps its earlier value,
                // except that rawLatitude and rawLongitude stay at the MAX_VALUE marker.
                if (cdmaLocationString.length() != 0)
                {
                    // Drops the enclosing brackets, then splits the inside on commas.
                    String strs[] = cdmaLocationString.substring(1, cdmaLocationString.length()-1).split(",");

                    int arrayLength = strs.length;

                    // The first five fields are base station ID, raw latitude, raw longitude, SID
                    // and NID, in that order.
                    if (arrayLength >= 5)
                    {
                        tracker.cdmaBid = Integer.parseInt(strs[0]);   // base station ID
                        tracker.rawLatitude = Integer.parseInt(strs[1]);   // base station latitude
                        tracker.rawLongitude = Integer.parseInt(strs[2]);   // base station longitude

                        tracker.cdmaSid = Integer.parseInt(strs[3]);   // system ID.
                        tracker.cdmaNid = Integer.parseInt(strs[4]);   // network ID.

                        if (CellTracker.debugLog) Log.w("decodeCdmaLocationString", "BID "+tracker.cdmaBid+" (0X"+Integer.toHexString(tracker.cdmaBid)+")  bsLatRaw "+tracker.rawLatitude+" bsLonRaw "+tracker.rawLongitude+" NID "+tracker.cdmaNid+" SID "+tracker.cdmaSid);

                        // Fields 7 and 8 are read only when at least nine fields are present;
                        // field 7 has its first character dropped before it is parsed as the TAC.
                        if (arrayLength >= 9)
                        {
                            if (strs[7].length() != 0)
                            {
                                tracker.lteTac = Integer.parseInt(strs[7].substring(1));

                                tracker.lteCi = Integer.parseInt(strs[8]);
                                if (CellTracker.debugLog) Log.w("decodeCdmaLocationString", "TAC "+tracker.lteTac+" (0X"+Integer.toHexString(tracker.lteTac)+") CI "+tracker.lteCi+" (0X"+Integer.toHexString(tracker.lteCi)+")");
                            }
                        }
                    }
                }
            }
            catch (NumberFormatException nfe) { Log.e("CdmaLocation", "FAILED PARSING "+nfe); }
            catch (StringIndexOutOfBoundsException sioob) { Log.e("CdmaLocation", "StringIndexOutOfBounds "+sioob); }
            catch (ArrayIndexOutOfBoundsException aioob) { Log.e("CdmaLocation", "ArrayIndexOutOfBounds "+aioob); }

            // raw coordinates within +-90 and +-180 degrees in quarter arc seconds; 0 means none known
            if (tracker.rawLatitude != 0 && tracker.rawLatitude >= -1296000 && tracker.rawLatitude <= 1296000 && tracker.rawLongitude >= -2592000 && tracker.rawLongitude <= 2592000)
            {
                // The range limits follow from quarter arc seconds: 90 degrees × 3600 × 4 =
                // 1296000 and 180 × 3600 × 4 = 2592000, so raw latitude 648000 passes and is
                // converted directly.
                tracker.baseLatitude = CellTracker.ticksToDegrees(tracker.rawLatitude);
                tracker.baseLongitude = CellTracker.ticksToDegrees(tracker.rawLongitude);
                tracker.hasBaseCoords = true;
            }
            else if (tracker.rawLatitude == 0 || tracker.rawLatitude == Integer.MAX_VALUE)
            {
                // Reached when no coordinates were reported (0) or none were parsed (MAX_VALUE);
                // the SID/NID/BID table lookup runs only when the tracker reports a nonzero
                // base-station count.
                if (tracker.baseStationCount != 0)
                {
                    Pair<Double, Double> baseStationLocation = tracker.lookupBaseStation(tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid);

                    tracker.baseLatitude = baseStationLocation.first;
                    tracker.baseLongitude = baseStationLocation.second;

                    // A zero latitude or longitude from the lookup counts as not found and leaves
                    // hasBaseCoords false.
                    if (tracker.baseLatitude != 0 && tracker.baseLongitude != 0) tracker.hasBaseCoords = true;
                }
            }
            else if (CellTracker.refLatitude != 0 && CellTracker.refLongitude != 0)
            {
                // Reached only when the raw latitude is nonzero and parsed but a coordinate lies
                // outside the valid range, and only when a reference position is known. Only the
                // raw latitude and the reference position are passed; the returned pair gives both
                // latitude and longitude in ticks.
                int bsLat, bsLon;
                Pair<Integer, Integer> baseStationLocation = CellTracker.correctBaseLocation(tracker.rawLatitude, CellTracker.refLatitude, CellTracker.refLongitude);
                bsLat = baseStationLocation.first;
                bsLon = baseStationLocation.second;

                if (CellTracker.debugLog) Log.i("onCellLocationChanged", "bsLat "+bsLat+" bsLon "+bsLon);

                tracker.baseLatitude = CellTracker.ticksToDegrees(bsLat);
                tracker.baseLongitude = CellTracker.ticksToDegrees(bsLon);
                tracker.hasBaseCoords = true;
            }

            if (CellTracker.debugLog) Log.w("onCellLocationChanged", "bBaseCoordinateFlag "+tracker.hasBaseCoords);

            // The operator name decides which hex digit of the BID is treated as the direction
            // digit: a match on the fixed carrier string selects digit 2, any other name selects
            // digit 4.
            tracker.decodeLteIndex = (tracker.networkOperatorName.indexOf("Verizon") >= 0);

            // position of the hex digit of the BID that is taken as direction
            int digitPos;
            if (tracker.decodeLteIndex) digitPos = 2;
            else digitPos = 4;

            // The digit is counted from the left of a four-hex-digit BID, so the shift is (4 -
            // digitPos) * 4 bits and then the low four bits are kept. For BID 0x1A32, digitPos 4
            // gives shift 0 and value 2, while digitPos 2 gives shift 8 and value 0xA.
            tracker.cellInfoSource = tracker.cdmaBid >> (4 - digitPos) * 4 & 0xF;

            // When SID and NID are unchanged and the BID is also unchanged, turnDirection keeps
            // its value from the previous event; a change of SID or NID resets it to 0.
            if (tracker.cdmaSid == tracker.lastCdmaSid && tracker.cdmaNid == tracker.lastCdmaNid)
            {
                if (tracker.cdmaBid != tracker.lastCdmaBid)
                {
                    // nonBidBits covers every bit except the selected digit; for digitPos 2 it is
                    // ~0xF00. When the two BIDs differ only inside that digit, the move counts as
                    // a sector change on the same base station.
                    int bidXor = tracker.cdmaBid ^ tracker.lastCdmaBid, nonBidBits = ~(15 << (4 - digitPos) * 4);

                    if ((bidXor & nonBidBits) == 0)
                    {
                        // Differences of ±2 wrap by 3 into -1 or +1: last digit 3 and new digit 1
                        // give -2 + 3 = 1, while last 1 and new 3 give 2 - 3 = -1.
                        tracker.turnDirection = tracker.cellInfoSource - tracker.lastCellInfoSource;
                        if (tracker.turnDirection < -1) tracker.turnDirection += 3;
                        else if (tracker.turnDirection > 1) tracker.turnDirection -= 3;
                    }
                    else
                    {
                        tracker.turnDirection = 0;
                    }
                }
            }
            else tracker.turnDirection = 0;

            // For CDMA the SID, NID and BID are passed in the MNC/LAC/CID slots of the shared
            // lookup call.
            tracker.requestMmapLocation(tracker.mobileCountryCode, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false); // CDMA_CELL

            // Registered info is re-read only when SID or NID changed; they are stored afterwards
            // so the next event compares against them.
            if (tracker.cdmaSid != tracker.lastCdmaSid || tracker.cdmaNid != tracker.lastCdmaNid)
            {
                tracker.readRegisteredInfo();

                tracker.lastCdmaSid = tracker.cdmaSid;
                tracker.lastCdmaNid = tracker.cdmaNid;
            }
            // These last-value updates must stay after the turn-direction comparison above, which
            // needs the previous BID and direction digit.
            if (tracker.cdmaBid != tracker.lastCdmaBid) tracker.lastCdmaBid = tracker.cdmaBid;
            if (tracker.cellInfoSource != tracker.lastCellInfoSource) tracker.lastCellInfoSource = tracker.cellInfoSource;
        }
        else { Log.e("OnCellLocationChange", "ERROR not GSM or CDMA class "+location.getClass()); return; }

        // Reached only for GSM and CDMA locations; the null and unknown-class paths returned
        // earlier.
        tracker.updateLine1(true);

        if (tracker.hasBaseCoords) tracker.updateStatusLine(2);
        else tracker.updateStatusLine(1);

        tracker.showBaseOverlay(tracker.hasBaseCoords);

        // Logs a row only while cell writing is enabled and a stream is open; each handler passes
        // its own code: 1 here, 2 for signal, 3 for data connection and 18 for LTE cell info.
        if (CellTracker.cellWriteEnabled && tracker.cellStream != null) tracker.writeCellRow(1);

        if (tracker.centerOnLocation) tracker.centerMap(false);
     }

//////////////////////////////////////////////////////////////////////////////

     @Override
     public final void onSignalStrengthsChanged(SignalStrength signalStrength)
     {
        // Lets the base listener handle the event before decoding starts.
        super.onSignalStrengthsChanged(signalStrength);

        tracker.nowMillis = System.currentTimeMillis();
        tracker.lastSignalMillis = tracker.nowMillis;

        // A first value from isGsm(); the text check further down replaces it whenever the text
        // has at least fourteen tokens.
        tracker.isGsmOrLte = signalStrength.isGsm();
        if (tracker.isGsmOrLte != tracker.isGsm && CellTracker.debugLog) Log.i("onSignalStrengthsChanged", "bIsGsmOrLte "+tracker.isGsmOrLte+" bPhoneGsmFlag "+tracker.isGsm);

        String signalStrengthString = signalStrength.toString();

        if (CellTracker.traceEnabled) Log.d("onSignalStrengthsChanged", signalStrengthString);

        if (CellTracker.debugLog) Log.w("decodeSignalStrength", signalStrengthString);

        // Token 0 is never read; tokens 1 to 7 hold GSM ASU, GSM BER, CDMA dBm, CDMA Ec/Io, EVDO
        // dBm, EVDO Ec/Io and EVDO SNR, tokens 8 to 12 hold the LTE values, and token 13 onward
        // holds timing advance or voice status.
        String strs[] = signalStrengthString.split(" ");

        int arrayLength = strs.length;
        // With fewer than eight tokens nothing is parsed and every signal field keeps its earlier
        // value, though the display lines are still refreshed below.
        if (arrayLength >= 8)
        {
            try
            {
                tracker.gsmAsu = Integer.parseInt(strs[1]);
                tracker.gsmBer = Integer.parseInt(strs[2]);
                tracker.cdmaDbm = Integer.parseInt(strs[3]);

                tracker.cdmaEcIo = Integer.parseInt(strs[4]);
                tracker.evdoDbm = Integer.parseInt(strs[5]);

                tracker.evdoEcIo = Integer.parseInt(strs[6]);
                tracker.evdoSnr = Integer.parseInt(strs[7]);

                if (arrayLength >= 13)
                {
                    tracker.lteSs = Integer.parseInt(strs[8]);
                    // Integer.MAX_VALUE means unavailable and is stored as -1, the same convention
                    // as the cell info handler uses.
                    if (tracker.lteSs == Integer.MAX_VALUE)
                        tracker.lteSs = -1;

                    tracker.lteRsrp = Integer.parseInt(strs[9]);
                    if (tracker.lteRsrp == Integer.MAX_VALUE) // 0x7FFFFFFF
                        tracker.lteRsrp = -1;

                    tracker.lteRsrq = Integer.parseInt(strs[10]);
                    if (tracker.lteRsrq == Integer.MAX_VALUE)
                        tracker.lteRsrq = -1;

                    tracker.lteRssnr = Integer.parseInt(strs[11]);
                    if (tracker.lteRssnr == Integer.MAX_VALUE)
                        tracker.lteRssnr = -1;

                    tracker.lteCqi = Integer.parseInt(strs[12]);
                    if (tracker.lteCqi == Integer.MAX_VALUE)
                        tracker.lteCqi = -1;

                    if (arrayLength >= 14)
                    {
                        tracker.voiceStatus = strs[13];

                        // A token 13 longer than eight characters, with a token 14 present, is
                        // parsed as the timing advance and the voice status is taken from token
                        // 14. If that parse fails, the exception ends decoding and voiceStatus
                        // keeps token 13.
                        if (tracker.voiceStatus.length() > 8 && arrayLength >= 15)
                        {
                            tracker.lteTimingAdvance = Integer.parseInt(strs[13]);
                            tracker.voiceStatus = strs[14]; // last
                        }

                        // Both flags come from a substring search over the whole signal text
                        // rather than from a single token.
                        tracker.cdmaSignalPresent = signalStrengthString.indexOf("cdma") != -1;

                        tracker.isGsmOrLte = signalStrengthString.indexOf("gsm|lte") != -1;

                        if (!tracker.isGsmOrLte && !tracker.cdmaSignalPresent)
                            Log.e("decodeSignalStrength", "Voice Type "+tracker.voiceStatus);
                    }
                }
            }
            catch (NumberFormatException nfe) { Log.e("decodeSignalStrength", "NumberFormatException " +nfe); }
            catch (StringIndexOutOfBoundsException sioob) { Log.e("decodeSignalStrength", "StringIndexOutOfBounds "+sioob); }
            catch (ArrayIndexOutOfBoundsException aioob) { Log.e("decodeSignalStrength", "ArrayIndexOutOfBoundsException "+aioob); }
        }

        // LTE presence comes from the network type stored by onDataConnectionStateChanged, not
        // from the signal text.
        tracker.lteSignalPresent = tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;

        // The lines are redrawn after decoding, so they show the values just parsed.
        tracker.updateLine2();
        tracker.updateLine3();

        tracker.updateLine1(false);

        // Logs the signal row only while cell writing is enabled and a stream is open.
        if (CellTracker.cellWriteEnabled && tracker.cellStream != null) tracker.writeCellRow(2);

        if (tracker.lteSignalPresent) tracker.updateStatusLine(3);
        else if (tracker.wasLteSignalPresent) tracker.updateStatusLine(1);

        // Must run after the status check above, which compares against the value from the
        // previous event.
        tracker.wasLteSignalPresent = tracker.lteSignalPresent;

        if (tracker.centerOnLocation) tracker.centerMap(false);
    }

//////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCellInfoChanged(List<CellInfo> cellInfo)
    {
        // Below API level 17, or for a null list, the handler does nothing.
        if (Build.VERSION.SDK_INT < 17 || cellInfo == null) return;

        int sz = cellInfo.size();
        // Lists that do not hold exactly one entry are logged but still processed in full. When
        // several LTE entries appear, each overwrites the same tracker fields and each writes its
        // own row.
        if (sz != 1) Log.e("onCellInfoChanged", "size "+sz);

        for (CellInfo ci : cellInfo)
        {
            if (ci == null) continue;

            long ts = ci.getTimeStamp();

            // The timestamp-type method is optional and its result is used only for debug logging;
            // a null method skips this step.
            if (tracker.timeStampTypeMethod != null)
            try 
            {
                int timeStampType = ((Integer)tracker.timeStampTypeMethod.invoke(ci)).intValue();

                if (CellTracker.debugLog) Log.i("onCellInfoChanged", "timeStamp "+ts+" TimeStampType "+
                (timeStampType == 1 ? "antenna" : timeStampType == 2 ? "modem" :
                timeStampType == 3 ? "oem_ril" : timeStampType == 4 ? "java_ril" : "unknown"));
            }
            catch (InvocationTargetException ite) { Log.e("onCellInfoChanged", "InvocatonTargetException "+ite); }
            catch (IllegalAccessException iae) { Log.e("onCellInfoChanged", "IllegalAccessException "+iae); }

            // Only LTE entries are decoded; any other CellInfo class is logged and skipped.
            if (ci instanceof CellInfoLte)
            {
                CellInfoLte cil = (CellInfoLte)ci;
                CellIdentityLte cid = cil.getCellIdentity();

                tracker.dataMcc = cid.getMcc();
                // Each identity field uses the MAX_VALUE → -1 convention, so the display shows -1
                // for unknown values.
                if (tracker.dataMcc == Integer.MAX_VALUE) tracker.dataMcc = -1;
                tracker.dataMnc = cid.getMnc();
                if (tracker.dataMnc == Integer.MAX_VALUE) tracker.dataMnc = -1;

                tracker.lteTac = cid.getTac();
                if (tracker.lteTac == Integer.MAX_VALUE) tracker.lteTac = -1;
                tracker.lteCi = cid.getCi();
                if (tracker.lteCi == Integer.MAX_VALUE) tracker.lteCi = -1;
                tracker.ltePci = cid.getPci();
                if (tracker.ltePci == Integer.MAX_VALUE) tracker.ltePci = -1;

                if (CellTracker.debugLog) Log.w("onCellInfoChanged", cid.toString());

                tracker.updateLine10();

                CellSignalStrengthLte css = cil.getCellSignalStrength();

                tracker.lteDbm = css.getDbm();
                if (tracker.lteDbm == Integer.MAX_VALUE) tracker.lteDbm = -1;

                tracker.lteAsu = css.getAsuLevel();
                tracker.lteLevel = css.getLevel();
                // parseSignalStrengthLte below can overwrite this timing advance with the value of
                // its "ta=" token, so the parsed text takes precedence.
                tracker.lteTimingAdvance = css.getTimingAdvance();
                if (tracker.lteTimingAdvance == Integer.MAX_VALUE) tracker.lteTimingAdvance = -1;

                String cssText = "dBm "+tracker.lteDbm+" ASU "+tracker.lteAsu+" Level "+tracker.lteLevel+" TA "+ tracker.lteTimingAdvance;

                if (CellTracker.debugLog) Log.i("onCellInfoChanged", "cellSignalStrength: "+cssText);

                parseSignalStrengthLte(css.toString());
                if (CellTracker.debugLog) Log.w("onCellInfoChanged", "cellSignalStrength: "+css.toString());

                tracker.updateLine11();

                // Logs one row for each LTE entry while cell writing is enabled and a stream is
                // open.
                if (CellTracker.cellWriteEnabled && tracker.cellStream != null) tracker.writeCellRow(18);
            }
            else Log.e("onCellInfoChanged", "CellInfo is class "+ci.getClass());
        } // END for cellInfo item loop
    }

//////////////////////////////////////////////////////////////////////////////

    private void parseSignalStrengthLte(String cssText)
    {
        if (CellTracker.debugLog) Log.w("decodeSignalStrengthLte", cssText);

        try
        {
            // Splits the text on spaces and matches each token by prefix; for "rsrp=-95" the first
            // five characters match and -95 is stored in lteRsrp.
            String stra[] = cssText.split(" ");

            for (String str : stra)
            {
                // A token shorter than the prefix being compared makes substring throw
                // StringIndexOutOfBoundsException. The catch below then ends the loop, and fields
                // parsed before that token keep their new values.
                if ( "ta=".equals(str.substring(0, 3)))
                {
                    tracker.lteTimingAdvance = Integer.parseInt(str.substring(3));
                    if (tracker.lteTimingAdvance == Integer.MAX_VALUE) tracker.lteTimingAdvance = -1;
                }
                else if ("ss=".equals(str.substring(0, 3)))
                {
                    tracker.lteSs = Integer.parseInt(str.substring(3));
                    if (tracker.lteSs == Integer.MAX_VALUE) tracker.lteSs = -1;
                }
                else if ("cqi=".equals(str.substring(0, 4)))
                {
                    tracker.lteCqi = Integer.parseInt(str.substring(4));
                    if (tracker.lteCqi == Integer.MAX_VALUE) tracker.lteCqi = -1;
                }
                else if ("rsrp=".equals(str.substring(0, 5)))
                {
                    tracker.lteRsrp = Integer.parseInt(str.substring(5));
                    if (tracker.lteRsrp == Integer.MAX_VALUE) tracker.lteRsrp = -1;
                }
                else if ("rsrq=".equals(str.substring(0, 5)))
                {
                    tracker.lteRsrq = Integer.parseInt(str.substring(5));
                    if (tracker.lteRsrq == Integer.MAX_VALUE) tracker.lteRsrq = -1;
                }
                else if ("rssnr=".equals(str.substring(0, 6)))
                {
                    tracker.lteRssnr = Integer.parseInt(str.substring(6));
                    if (tracker.lteRssnr == Integer.MAX_VALUE) tracker.lteRssnr = -1;
                }
            }
        }
        catch (NumberFormatException nfe) { Log.e("SignalStrengthLte", "NumberFormatException " +nfe); }
        catch (StringIndexOutOfBoundsException sioob) { Log.e("SignalStrengthLte", "StringIndexOutOfBounds "+sioob); }
        catch (ArrayIndexOutOfBoundsException aioob) { Log.e("SignalStrengthLte", "ArrayIndexOutOfBoundsException "+aioob); }

        // Logs the values after the loop, including any that kept their earlier values.
        if (CellTracker.debugLog) Log.i("decodeSignalStrengthLte", "ss "+tracker.lteSs+" rsrp "+tracker.lteRsrp+" rsrq "+tracker.lteRsrq+" rssnr "+tracker.lteRssnr+" cqi "+tracker.lteCqi+" ta "+tracker.lteTimingAdvance);
    }

//////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onDataActivity(int data)
    {
        String dataActivityText;

        // Values other than the four listed cases fall through the switch with no effect.
        switch (data)
        {
            case TelephonyManager.DATA_ACTIVITY_IN:
            {
                // The text carries the numeric data state stored by onDataConnectionStateChanged.
                dataActivityText = "DATA_ACTIVITY_IN "+tracker.dataState;

                // Logging happens only while the data state set in onDataConnectionStateChanged is
                // connected.
                if (tracker.dataState != TelephonyManager.DATA_CONNECTED) break;
                if (CellTracker.debugLog) Log.i("onDataActivity", dataActivityText);
                else if (CellTracker.debugLog) Log.e("onDataActivity", dataActivityText);
                break;
            }

            case TelephonyManager.DATA_ACTIVITY_OUT:
            {
                dataActivityText = "DATA_ACTIVITY_OUT "+tracker.dataState;

                if (tracker.dataState != TelephonyManager.DATA_CONNECTED) break;
                if (CellTracker.debugLog) Log.i("onDataActivity", dataActivityText);
                else if (CellTracker.debugLog) Log.e("onDataActivity", dataActivityText);
                break;
            }

            case TelephonyManager.DATA_ACTIVITY_INOUT:
            {
                dataActivityText = "DATA_ACTIVITY_INOUT "+tracker.dataState;

                if (tracker.dataState != TelephonyManager.DATA_CONNECTED) break;
                if (CellTracker.debugLog) Log.i("onDataActivity", dataActivityText);
                else if (CellTracker.debugLog) Log.e("onDataActivity", dataActivityText);
                break;
            }

            case TelephonyManager.DATA_ACTIVITY_NONE:
            {
                dataActivityText = "DATA_ACTIVITY_NONE "+tracker.dataState;
                if (tracker.dataState != TelephonyManager.DATA_CONNECTED) break;
                if (CellTracker.debugLog) Log.i("onDataActivity", dataActivityText);
                else if (CellTracker.debugLog) Log.e("onDataActivity", dataActivityText);
                break;
            }

        } // END switchDataActivity
    }

//////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onDataConnectionStateChanged(int dataState, int networkTypePro)
    {
       	// Lets the base listener handle the event before the tracker is updated.
       	super.onDataConnectionStateChanged(dataState, networkTypePro);

        tracker.nowMillis = System.currentTimeMillis();
        tracker.lastEvdoMillis = tracker.nowMillis;

        // onSignalStrengthsChanged reads this to decide whether LTE is present, and the reset
        // below uses it as well.
        tracker.networkType = networkTypePro;

        // onDataActivity reads this to decide whether activity is logged.
        tracker.dataState = dataState;

        String dataStateText = CellTracker.dataStateName(dataState), radioText = CellTracker.networkTypeName(networkTypePro);

        String dataStateInfo = "DATA "+dataStateText+" "+radioText;

        // Only the listed pairs of data state and network type set a nonzero value, which is
        // passed as-is to showToast; other pairs keep 0, and -1 is passed when sound is off.
        int chimeValue = 0;

        if (!CellTracker.soundEnabled) chimeValue = -1;
        else if (dataState == TelephonyManager.DATA_CONNECTED)
        {
            if (networkTypePro == TelephonyManager.NETWORK_TYPE_EVDO_A)
                chimeValue = 6;
            else if (networkTypePro == TelephonyManager.NETWORK_TYPE_1xRTT)
                chimeValue = 3;
            else if (networkTypePro == TelephonyManager.NETWORK_TYPE_LTE)
                chimeValue = 91;
            else if (networkTypePro == TelephonyManager.NETWORK_TYPE_EHRPD)
                chimeValue = 90;
        }
        else if (dataState == TelephonyManager.DATA_DISCONNECTED)
        {
            if (networkTypePro == TelephonyManager.NETWORK_TYPE_EVDO_A)
                chimeValue = 4;
            else if (networkTypePro == TelephonyManager.NETWORK_TYPE_1xRTT)
                chimeValue = 1;
            else if (networkTypePro == TelephonyManager.NETWORK_TYPE_LTE)
                chimeValue = 86;
            else if (networkTypePro == TelephonyManager.NETWORK_TYPE_EHRPD)
                chimeValue = 94;
        }

        // The toast text and value are shown for every data connection change, including pairs
        // with no chime value.
        tracker.showToast(dataStateInfo, chimeValue);

        if (CellTracker.debugLog) Log.e("onDataConnectionStateChanged", dataStateInfo);

        // Leaving LTE marks all LTE signal values unavailable before they are written and
        // displayed.
        if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) tracker.lteSs = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = tracker.lteCqi = -1;

        // Logs a row only while cell writing is enabled and a stream is open.
        if (CellTracker.cellWriteEnabled && tracker.cellStream != null) tracker.writeCellRow(3);

        if (tracker.centerOnLocation) tracker.centerMap(false);

        // The lines are redrawn last, after the LTE reset, so a non-LTE network shows -1 for the
        // LTE values.
        tracker.updateLine3();
        tracker.updateLine10();
        tracker.updateLine11();
    }

//////////////////////////////////////////////////////////////////////////////

} // END final class PhoneStateHandler
