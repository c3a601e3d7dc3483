// Stand-in for the OMID copy inside Google Mobile Ads: who reports impressions and video events
// (AdSessionConfiguration).
package com.google.android.gms.internal.ads;

public final class wg {
    private final zzaxg impressionOwner;
    private final zzaxg videoEventsOwner;
    private final boolean isolateVerificationScripts;

    private wg(zzaxg impressionOwner, zzaxg videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    /** AdSessionConfiguration.createAdSessionConfiguration(impressionOwner, videoEventsOwner, isolate). */
    public static wg a(zzaxg impressionOwner, zzaxg videoEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null || impressionOwner == zzaxg.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }
        return new wg(impressionOwner, videoEventsOwner == null ? zzaxg.NONE : videoEventsOwner, isolateVerificationScripts);
    }

    public zzaxg getImpressionOwner() {
        return impressionOwner;
    }

    public zzaxg getVideoEventsOwner() {
        return videoEventsOwner;
    }

    public boolean isIsolateVerificationScripts() {
        return isolateVerificationScripts;
    }
}
