// Stand-in for the HockeyApp SDK: what the app adds to its crash reports and how it hears of
// their sending.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public String getUserID() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    public void onCrashesSent() {
    }

    public void onCrashesNotSent() {
    }
}
