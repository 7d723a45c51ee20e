package com.example.myandroid;

/**
 * Runs on the handler thread to show the stored MMAP status.
 */
final class MmapResultTask implements Runnable {
    
    final MmapRequestTask request;
    
    private final boolean notifyFlag;
    
    MmapResultTask(MmapRequestTask rt, boolean ntfy) { 
    	request = rt;
    	notifyFlag = ntfy; 
    }
        
    public final void run() {
        request.tracker.updateMmapLine(request.tracker.mmapStatus, notifyFlag);
        // The overlay is shown only when the status is 0.
        request.tracker.showMmapOverlay(request.tracker.mmapStatus == 0 );
    }

}
