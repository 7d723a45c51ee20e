/*
 * Runs pending finalizers, then ends the whole process with exit status 0.
 */
package com.example.myandroid;

final class ExitTask implements Runnable {
	final CellTracker tracker;

	ExitTask(CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void run() {
		System.runFinalization();
		Runtime.getRuntime().exit(0);
	}
}
