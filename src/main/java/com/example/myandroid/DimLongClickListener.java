/*
 * Long-pressing dims the tracker window to zero brightness at once, while keeping the screen on.
 */
package com.example.myandroid;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

final class DimLongClickListener implements View.OnLongClickListener {
        
    final CellTracker tracker;
    
    DimLongClickListener( CellTracker ct ) {
    	tracker = ct;
    }
    
    public boolean onLongClick(View v) {
        WindowManager.LayoutParams lp = tracker.getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = 0f;
        tracker.getWindow().setAttributes(lp);
        // Cancels any pending scheduled dim, since the screen is already dark, and records the
        // time of this dim in screenDimTime.
        tracker.handler.removeCallbacks(tracker.screenDimTask);
        tracker.screenDimTime = System.currentTimeMillis();
        Log.w("mLongClickLastListener", "Screen Dimmed");
        return true;
    }
};
