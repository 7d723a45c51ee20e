/*
 * Looks up the location of one cell by sending its identifiers in a POST to tracker.mmapUrl and
 * reading the reply through the tracker. The request uses the values captured at construction, so
 * later changes to the tracker's cell fields do not affect it. The outcome is left in
 * tracker.mmapStatus, and an MmapResultTask is posted to tracker.handler to show it.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

final class MmapRequestTask implements Runnable {
        
    final CellTracker tracker;
    
    /**
     * These are final copies taken at construction. For CDMA, EventReceiver passes the system,
     * network and base station ids in the last three identifier positions.
     */
    private final boolean gsm;
    private final int    mcc;
    private final int    mnc;
    private final int    lac;
    private final int    cid;
    
    MmapRequestTask(CellTracker ct, int mcc, int mnc, int lac, int cid, boolean gsm) {
        tracker = ct;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        this.gsm = gsm;
    }
    
    
    public final void run() {
        HttpURLConnection mmapHttp        = null;
        OutputStream      mmapOutput      = null;
        InputStream       mmapInput       = null;
        try {
            URL url = new URL(tracker.mmapUrl);
            mmapHttp = (HttpURLConnection) url.openConnection();
            // Allows 5 seconds to connect and 8 seconds per read, and a timeout ends in the -2
            // status below.
            mmapHttp.setConnectTimeout(5000);
            mmapHttp.setReadTimeout(8000);
            mmapHttp.setRequestMethod("POST");
            mmapHttp.setDoOutput(true);
            mmapHttp.setDoInput(true);
            mmapHttp.connect();
            mmapOutput    = mmapHttp.getOutputStream();
            tracker.writeMmapRequest(mmapOutput,
                    mcc, mnc, lac, cid, gsm );
            mmapInput     = mmapHttp.getInputStream();
            // Only a completed response sets the status from readMmapData; failures use the
            // negative codes below.
            tracker.mmapStatus = tracker.readMmapData(mmapInput );
        } catch( SocketTimeoutException ste ) {
            // The failure codes are -2 for a timeout, -3 for a bad URL, -4 for a protocol error
            // and -5 for other I/O errors. The three specific catches must stay ahead of
            // IOException, because all of them extend it.
            tracker.mmapStatus =  -2;
            Log.e("mmapRequest", "HTTP MMAP socket timeout exception " + ste );
        } catch( MalformedURLException mue ) {
            tracker.mmapStatus =  -3;
            Log.e("mmapRequest", "HTTP MMAP malformed URL exception " + mue );
        } catch( ProtocolException pre ) {
            tracker.mmapStatus =   -4;
            Log.e("mmapRequest", "HTTP MMAP protocol exception " + pre );
        } catch( IOException ioe ) {
            tracker.mmapStatus =   -5;
            Log.e("mmapRequest", "HTTP MMAP I/O exception " + ioe);
        } finally {
            try {
                if( mmapInput != null )  
                    mmapInput.close();
                if( mmapOutput != null ) 
                    mmapOutput.close();
                if( mmapHttp != null )
                    mmapHttp.disconnect();
            } catch( IOException ioe ) {
                Log.e("mmapRequest", "HTTP MMAP closing exception " + ioe);
            }
            // Posted after every attempt, success or failure, so the display shows the latest
            // status.
            tracker.handler.post(new MmapResultTask(this, gsm));
        }
    }
}
