/*
 * Holds the metadata attached to a usage event, read from a UsageManager, the device's Build
 * values and the default Locale. The constructor first runs init for the per-event values, then
 * sets the fixed device fields and the china variant. Calling init alone refreshes only the
 * per-event values, which lets a reused UsageEvent keep its Properties object.
 */
package flipboard.toolbox.usage;

import android.os.Build;

import java.util.Locale;

public class Properties {
    public String app_version;
    public String unique_id;
    public long uid;
    public String session_id;
    public long time;
    public int time_offset;
    public String appmode;
    public String locale;
    public Boolean from_briefing;
    public String os;
    public String os_version;
    public String device_model;
    public String device_version;
    public String user_content_guide;
    public String variant;
    public String oem_preload;
    public String carrier;
    public String network;
    public String lang;
    public String ab_tests;
    public String referring_campaign;

    public Properties(UsageManager usageManager) {
        init(usageManager);
        this.os = "android";
        // Joins the release name and the SDK level with a slash.
        this.os_version = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT;
        this.device_model = Build.MANUFACTURER;
        this.device_version = Build.MODEL;
        // variant stays null unless isChina() is true, and init never changes it.
        if( usageManager.isChina() ) {
            variant = "china";
        }
    }

    /**
     * Overwrites only the per-event fields; os, device_model, device_version and variant keep
     * whatever the constructor set.
     */
    public void init(UsageManager usageManager) {
        this.app_version = usageManager.getVersion();
        this.unique_id = usageManager.getUdid();
        this.session_id = usageManager.getSessionId();
        this.uid = usageManager.getUserId();
        // Stamped on each init, so a reused event carries the time it was handed out again, not
        // the time it was first built.
        this.time = System.currentTimeMillis();
        this.time_offset = usageManager.getUtcOffsetMinutes();
        this.appmode = usageManager.getAppMode();
        // Both locale and lang come from one snapshot of the default Locale, so they always agree.
        Locale locale = Locale.getDefault();
        this.locale = locale.toString();
        this.lang = locale.getLanguage();
        this.ab_tests = usageManager.getRunningExperiments();
        this.oem_preload = usageManager.getActivatedVersion();

        this.user_content_guide = usageManager.getContentGuideEdition();
        this.from_briefing = usageManager.getFromBriefing();
        this.referring_campaign = usageManager.getReferringCampaign();
        this.carrier = usageManager.getNetworkOperatorName();
        this.network = usageManager.getNetwork();

    }

    /**
     * @deprecated fields needs to be set manually
     */
    @Deprecated
    private Properties() {
    }
}
