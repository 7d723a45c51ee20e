/*
 * When the scheduled dim fires, this dims the tracker window to zero brightness while keeping the
 * screen on.
 */
package com.example.myandroid;

import android.util.Log;
import android.view.WindowManager;

final class ScreenDimTask implements Runnable {
        
    final CellTracker tracker;
    
    ScreenDimTask(CellTracker ct) {
    	tracker = ct;
    }
    
    public final void run() {
        WindowManager.LayoutParams lp = tracker.getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = 0f;
        tracker.getWindow().setAttributes(lp);
        // Resets screenDimTime to 0, whereas a long-press dim stores the current time.
        tracker.screenDimTime = 0;
        Log.w("mScreenDimTask", "Screen dimmed");
    }
        
}
