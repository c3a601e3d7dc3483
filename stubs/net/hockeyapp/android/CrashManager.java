// Stand-in for the HockeyApp SDK: registers the crash handler of the app and sends the reports
// saved so far. There is no crash server: sent reports are kept in memory, readable through
// getSentReports().
package net.hockeyapp.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CrashManager {
    private static final List<ExceptionHandler.Report> sent = new ArrayList<>();
    private static String appIdentifier;

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        CrashManager.appIdentifier = appIdentifier;
        if (!ExceptionHandler.getSavedReports().isEmpty()) {
            if (listener == null || listener.shouldAutoUploadCrashes()) {
                List<ExceptionHandler.Report> reports = ExceptionHandler.takeSavedReports();
                synchronized (sent) {
                    sent.addAll(reports);
                }
                if (listener != null) {
                    listener.onCrashesSent();
                }
            } else {
                listener.onCrashesNotSent();
            }
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current, listener));
        }
    }

    public static String getAppIdentifier() {
        return appIdentifier;
    }

    public static List<ExceptionHandler.Report> getSentReports() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
