// Stand-in for the IAB Open Measurement SDK: who reports impressions and video events.
package com.iab.omid.library.flipboard.adsession;

public final class AdSessionConfiguration {
    private final Owner impressionOwner;
    private final Owner videoEventsOwner;
    private final boolean isolateVerificationScripts;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner,
                                                                      boolean isolateVerificationScripts) {
        if (impressionOwner == null || impressionOwner == Owner.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner == null ? Owner.NONE : videoEventsOwner,
                isolateVerificationScripts);
    }

    public Owner getImpressionOwner() {
        return impressionOwner;
    }

    public Owner getVideoEventsOwner() {
        return videoEventsOwner;
    }

    public boolean isIsolateVerificationScripts() {
        return isolateVerificationScripts;
    }
}
