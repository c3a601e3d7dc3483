// Stand-in for the HockeyApp SDK: saves crash reports (the exception, the thread, and the
// listener's user id and description) to the log, and counts them until CrashManager sends them.
package net.hockeyapp.android;

import android.util.Log;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static int savedReports;

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final CrashManagerListener listener;

    ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, CrashManagerListener listener) {
        this.defaultHandler = defaultHandler;
        this.listener = listener;
    }

    public static void saveException(Throwable exception, Thread thread, CrashManagerListener listener) {
        String userId = listener == null ? null : listener.getUserID();
        String description = listener == null ? null : listener.getDescription();
        synchronized (ExceptionHandler.class) {
            // Reports are only counted and logged here, whereas HockeyApp writes each one to a
            // file.
            savedReports++;
        }
        Log.w("HockeyApp", "crash report saved, thread " + (thread == null ? null : thread.getName())
                + ", user " + userId + "\n" + description, exception);
    }

    static synchronized boolean hasSavedReports() {
        return savedReports > 0;
    }

    /** Drops the saved reports, as a sending does. */
    static synchronized void clearSavedReports() {
        savedReports = 0;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        saveException(exception, thread, listener);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }
}
