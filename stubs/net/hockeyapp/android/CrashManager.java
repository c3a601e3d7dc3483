// Stand-in for the HockeyApp SDK: registers the crash handler of the app and sends the reports
// saved so far. There is no crash server: a sent report is dropped.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        if (ExceptionHandler.hasSavedReports()) {
            if (listener == null || listener.shouldAutoUploadCrashes()) {
                // Reports are dropped here, whereas HockeyApp uploads them to its server.
                ExceptionHandler.clearSavedReports();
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
}
