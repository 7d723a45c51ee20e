/*
 * Applies a finished cell lookup on the handler's thread. It refreshes the lookup line with the
 * status and shows the map overlay only when the status is 0.
 */
package com.example.myandroid;

final class MmapResultTask implements Runnable {
    
    final MmapRequestTask request;
    
    private final boolean gsm;
    
    MmapResultTask(MmapRequestTask rt, boolean gsm) { 
    	request = rt;
    	this.gsm = gsm; 
    }
        
    public final void run() {
        request.tracker.updateMmapLine(request.tracker.mmapStatus, gsm);
        request.tracker.showMmapOverlay(request.tracker.mmapStatus == 0 );
    }

}
