/*
 * Writes a crash report when a thread dies from an uncaught exception, then stops the tracker. It
 * calls CellTracker's crash-file methods in order: setupCrashFile, a run of writeCrashString, then
 * closeCrashFile. If cell logging is on and its stream is open, it also notes in the cell log
 * which crash file got the report. Shutdown with code 16 follows whether or not the report was
 * written.
 */
package com.example.myandroid;

import android.util.Log;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    final CellTracker tracker;
    
    CrashHandler(CellTracker ct) {
    	tracker = ct;
    }
    
    public final void uncaughtException(Thread thread, Throwable ex) {
        try {
            tracker.setupCrashFile("crash");
            tracker.writeCrashString("CellTracker "+tracker.versionInfo()+"\n\n");
            Throwable curEx = ex;
            // Walks the cause chain. The first entry is labelled as the unhandled exception and
            // each later one as a cause, and each is followed by its frames as file:line>>
            // method().
            while (curEx != null) {
                if (curEx == ex) {
                    tracker.writeCrashString("Unhandled exception: ");
                } else {
                    tracker.writeCrashString("Caused by: ");
                }
                tracker.writeCrashString(curEx+"\n\n");
                StackTraceElement trace[] = curEx.getStackTrace();
                for (StackTraceElement elem : trace) {
                    tracker.writeCrashString(elem.getFileName()
                            + ":" + elem.getLineNumber()
                            + ">> " + elem.getMethodName() + "()\n");
                }
                tracker.writeCrashString("\n");
                curEx = curEx.getCause();
            }
            tracker.closeCrashFile();
        } catch (Exception exx) {
            // A failure while writing the report is only logged, so the cell-log note and the
            // shutdown below still run.
            Log.e("Unhandled exception", "Exception" + exx);
        }
        if (CellTracker.cellWriteEnabled) {
            if (tracker.cellStream != null) {
                tracker.writeCellString("// Uncaught Exception "
                        + ex + " wrote to " + tracker.crashFileName
                        + "\n");
            }
        }
        tracker.shutdown(null, 16);
    }

}
