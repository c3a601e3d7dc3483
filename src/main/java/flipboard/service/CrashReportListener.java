/*
 * Supplies HockeyApp's crash manager with a user id and a multi-line description for each crash
 * report, and turns on automatic upload of found crashes. It also logs each upload outcome to the
 * main log. The description is built from FlipboardManager's state at the moment HockeyApp asks
 * for it.
 */
package flipboard.service;

import flipboard.model.CrashInfo;
import flipboard.toolbox.Format;
import flipboard.util.Log;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Supplies user and device details for HockeyApp crash reports.
 */
public class CrashReportListener extends CrashManagerListener {
    @Override
    public String getUserID() {
        return CrashInfo.getUserIdForCrash();
    }

    @Override
    public final String getDescription() {
        FlipboardManager fm = FlipboardManager.getInstance();
        String separator = System.getProperty("line.separator");
        // Each labelled value sits on its own line, split by the platform line separator. The user
        // dump is followed by two plain newlines and then getExtraInfo, so with the default empty
        // extra info the text ends in blank lines.
        return Format.format("flap ver: %s%sbuild ver: %s%ssystem: %s%sscreen: %s%sinfo: %s%suser: %s\n\n%s",
                FlipboardManager.getInstance().getFlapClient().getVersion(), separator,
                FlipboardManager.getInstance().getAppVersionName(), separator,
                fm.getSystemInfo(), separator,
                fm.getDisplayDescription(), separator,
                FlipboardManager.getInstance().getCrashInfo().toString(), separator,
                FlipboardManager.getInstance().getUser().toDebugString(), getExtraInfo());
    }

    @Override
    public boolean shouldAutoUploadCrashes() {
        Log.MAIN.warn("hockeyapp, crashes found");
        // Always true, so found crashes are uploaded without asking the user; the log line only
        // records that crashes were found.
        return true;
    }

    @Override
    public void onCrashesSent() {
        Log.MAIN.warn("hockeyapp, crashes sent");
    }

    @Override
    public void onCrashesNotSent() {
        Log.MAIN.warn("hockeyapp, crashes not sent");
    }

    /**
     * Returns empty by default. Because getDescription is final, overriding this method is the
     * only way a subclass can add text to the report.
     */
    public String getExtraInfo() {
        return "";
    }
}
