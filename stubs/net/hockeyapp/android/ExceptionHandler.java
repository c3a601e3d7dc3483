// Stand-in for the HockeyApp SDK: saves crash reports (the exception, the thread, and the
// listener's user id and description) in memory, readable through getSavedReports().
package net.hockeyapp.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final List<Report> saved = new ArrayList<>();

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final CrashManagerListener listener;

    ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, CrashManagerListener listener) {
        this.defaultHandler = defaultHandler;
        this.listener = listener;
    }

    public static void saveException(Throwable exception, Thread thread, CrashManagerListener listener) {
        String userId = listener == null ? null : listener.getUserID();
        String description = listener == null ? null : listener.getDescription();
        synchronized (saved) {
            saved.add(new Report(exception, thread == null ? null : thread.getName(), userId, description));
        }
        Log.w("HockeyApp", "crash report saved", exception);
    }

    /** The saved reports, oldest first. */
    public static List<Report> getSavedReports() {
        synchronized (saved) {
            return new ArrayList<>(saved);
        }
    }

    /** Takes the saved reports out, as a sending does. */
    static List<Report> takeSavedReports() {
        synchronized (saved) {
            List<Report> reports = new ArrayList<>(saved);
            saved.clear();
            return reports;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        saveException(exception, thread, listener);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }

    public static final class Report {
        public final Throwable exception;
        public final String threadName;
        public final String userId;
        public final String description;

        Report(Throwable exception, String threadName, String userId, String description) {
            this.exception = exception;
            this.threadName = threadName;
            this.userId = userId;
            this.description = description;
        }
    }
}
