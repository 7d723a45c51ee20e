/*
 * Long-pressing the dialog view brings back the action bar on API level 11 and later.
 */
package com.example.myandroid;

import android.view.View;

final class DialogLongClickListener implements View.OnLongClickListener {
    
	final CellTracker tracker;
	
	DialogLongClickListener( CellTracker ct ) {
		tracker = ct;
	}

	public boolean onLongClick(View v) {
        // Before API 11 it returns false, which leaves the long click unconsumed because ActionBar
        // needs API 11.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            if (!tracker.actionBar.isShowing()) {
                tracker.actionBar.show();
            }
            return true;
        } else {
            return false;
        }
    }
};
