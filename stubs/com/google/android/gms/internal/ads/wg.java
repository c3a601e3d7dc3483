// Stand-in for the OMID copy inside Google Mobile Ads: who reports impressions and video events
// (AdSessionConfiguration).
package com.google.android.gms.internal.ads;

public final class wg {
    private final zzaxg videoEventsOwner;

    private wg(zzaxg videoEventsOwner) {
        this.videoEventsOwner = videoEventsOwner;
    }

    /** AdSessionConfiguration.createAdSessionConfiguration(impressionOwner, videoEventsOwner, isolate). */
    public static wg a(zzaxg impressionOwner, zzaxg videoEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null || impressionOwner == zzaxg.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }
        return new wg(videoEventsOwner == null ? zzaxg.NONE : videoEventsOwner);
    }

    public zzaxg getVideoEventsOwner() {
        return videoEventsOwner;
    }
}
