/*
 * Fetches the device's public address as plain text from tracker.externalIpUrl with an HTTP GET
 * and stores it in tracker.externalIp. Whatever the outcome, the client is shut down and an
 * ExternalIpDoneTask is posted to tracker.handler so the IP line is redrawn there. On failure,
 * externalIp keeps its previous value.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

final class ExternalIpTask implements Runnable {
    
    final CellTracker tracker;
    
    ExternalIpTask(CellTracker ct) {
    	tracker = ct;
    }
    
    public final void run() {
        HttpClient client = null;
        try {
            HttpGet    get     = new HttpGet(tracker.externalIpUrl);
            HttpParams httpParams = new BasicHttpParams();
            // Allows 5 seconds to connect and 8 seconds between reads, so a stalled server cannot
            // hold the task without end.
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    5000);
            HttpConnectionParams.setSoTimeout(httpParams, 8000);
            client = new DefaultHttpClient(httpParams);
            HttpResponse response = client.execute(get);
            if ( CellTracker.traceEnabled )
            	Log.e("currentIP","Status Line "+response.getStatusLine().toString());
            
            HttpEntity entity = response.getEntity();
            if ( CellTracker.traceEnabled )
            	Log.e("currentIP","Entity "+entity);
            
            if (entity != null) {
                long len = entity.getContentLength();
                if ( CellTracker.traceEnabled )
                	Log.e("currentIP","Entity lenght "+len);
                // Only a body of known length under 1024 bytes is taken as the address. An unknown
                // length (-1) or a larger body is logged instead.
                if( len != -1 && len < 1024 ) {
                	tracker.externalIp = EntityUtils
                            .toString(entity);
                    if (CellTracker.debugLog)
                        Log.w("currentIP", "External IP " + tracker.externalIp);
                } else {
                    Log.e("currentIP", "Response too long or error: "
                            + EntityUtils.toString(entity));
                }
            } else {
                Log.e("currentIP", "Entity NULL "+response.getStatusLine().toString());
            }
        } catch (ClientProtocolException cpe) {
            Log.e("currentIP", "Client Protocol Exception in getting external IP "
                    + cpe);
        } catch (IOException ioe) {
            Log.e("currentIP", "I/O Exception in getting external IP " + ioe);
        } finally {
            // This runs even after an exception, so the connection manager is released and the
            // display update is always posted.
            if (client != null) client.getConnectionManager().shutdown();
        	tracker.handler.post( new ExternalIpDoneTask(this) );
        }
    }
}
