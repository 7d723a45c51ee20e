/*
 * Posted when an external IP lookup finishes, it asks the tracker to refresh its IP display line.
 */
package com.example.myandroid;

final class ExternalIpDoneTask implements Runnable {
    
    final ExternalIpTask task;
    
    ExternalIpDoneTask( ExternalIpTask t ) { 
    	task = t;
    }
    
    public final void run() {
        task.tracker.updateIpLine();
    }
    
}
