package com.example.myandroid;

import android.util.Log;

/**
 * Writes the exception chain to a crash file, notes it in the cell log, then shuts the tracker
 * down.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    final CellTracker tracker;
    
    CrashHandler(CellTracker ct) {
    	tracker = ct;
    }
    
    public final void uncaughtException(Thread thread, Throwable ex) {
        try {
            CellTracker.openCrashFile(tracker, "crash");
            CellTracker.writeCrashString(tracker, "CellTracker "+tracker.versionInfo()+"\n\n");
            Throwable curEx = ex;
            // Walks the cause chain; the first entry is labelled as the unhandled exception and
            // each later one as a cause.
            while (curEx != null) {
                if (curEx == ex) {
                    CellTracker.writeCrashString(tracker, "Unhandled exception: ");
                } else {
                    CellTracker.writeCrashString(tracker, "Caused by: ");
                }
                CellTracker.writeCrashString(tracker, curEx+"\n\n");
                StackTraceElement trace[] = curEx.getStackTrace();
                for (StackTraceElement elem : trace) {
                    CellTracker.writeCrashString(tracker, elem.getFileName()
                            + ":" + elem.getLineNumber()
                            + ">> " + elem.getMethodName() + "()\n");
                }
                CellTracker.writeCrashString(tracker, "\n");
                curEx = curEx.getCause();
            }
            CellTracker.closeCrashFile(tracker);
        } catch (Exception exx) {
            Log.e("Unhandled exception", "Exception" + exx);
        }
        if (CellTracker.cellWriteEnabled) {
            if (tracker.cellStream != null) {
                CellTracker.writeCellString(tracker, "// Uncaught Exception "
                        + ex + " wrote to " + tracker.crashFileName
                        + "\n");
            }
        }
        // Shutdown runs on every path, even when the crash file could not be written.
        CellTracker.shutdown(tracker, null, 16);
    }

}
